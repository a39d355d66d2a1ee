package ti.dfusionmobile.render;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.DisplayMetrics;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import ti.dfusionmobile.camera.tiCameraHandler;
import ti.dfusionmobile.tiComponent;

/**
 * Stand-in for the D'Fusion Mobile engine's GL surface view; there is no GL thread or GPU here.
 * onResume runs the renderer's frame loop on this view's looper, about 30 frames a second, with
 * a GL10 stand-in that draws nothing.
 */
public class tiSurfaceView extends GLSurfaceView {
	private static final long FRAME_MS = 33;

	private final tiRenderer _renderer;
	private final int _fsaa;
	private final Handler _handler = new Handler();
	private boolean _autoFocusOnDownEvent = false;

	private final GL10 _gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args) {
					return method.getName().equals("glGetString") ? "Stand-in renderer" : null;
				}
			});

	/**
	 * Unlike GLSurfaceView, which calls its renderer on its own GL thread, here setup and each
	 * frame run through _handler on the looper of the thread that built the view, reposting every
	 * 33 ms.
	 */
	private final Runnable _frame = new Runnable() {
		public void run() {
			_renderer.onDrawFrame(_gl);
			_handler.postDelayed(this, FRAME_MS);
		}
	};

	private final Runnable _surfaceCreated = new Runnable() {
		public void run() {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			_renderer.onSurfaceCreated(_gl, null);
			_renderer.onSurfaceChanged(_gl, metrics.widthPixels, metrics.heightPixels);
			_frame.run();
		}
	};

	public tiSurfaceView(Context ctx, Activity activity, tiComponent component, int fsaa, boolean continuousRendering) {
		super(ctx);
		_fsaa = fsaa;
		_renderer = new tiRenderer(ctx, this, activity, component);
	}

	private void stopFrames() {
		_handler.removeCallbacks(_surfaceCreated);
		_handler.removeCallbacks(_frame);
	}

	@Override
	public void onResume() {
		super.onResume();
		stopFrames();
		_handler.post(_surfaceCreated);
	}

	@Override
	public void onPause() {
		stopFrames();
		_renderer.onSurfacePause();
		super.onPause();
	}

	public void release() {
		stopFrames();
		_renderer.release_internal();
	}

	/**
	 * Runs before the next frame, paused or not, as on the GL thread.
	 */
	@Override
	public void queueEvent(Runnable r) {
		// GLSurfaceView runs queued events on its GL thread; here they go to the same handler as
		// the frames, so they run in order with them.
		_handler.post(r);
	}

	public void load(String scenario) {
		_renderer.load(scenario);
	}

	public void unload() {
		_renderer.unload();
	}

	public void pauseScenario() {
		_renderer.pauseScenario();
	}

	public void playScenario() {
		_renderer.playScenario();
	}

	public boolean scenarioIsPaused() {
		return _renderer.scenarioIsPaused();
	}

	public boolean isLoadingOrUnloading() {
		return _renderer.isLoadingOrUnloading();
	}

	public void pushAppFunctionToRegister(String functionId, Object object, String methodName) {
		_renderer.pushAppFunctionToRegister(functionId, object, methodName);
	}

	public void setCameraHandler(tiCameraHandler cameraHandler) {
		_renderer.setCameraHandler(cameraHandler);
	}

	public int getFsaaUsed() {
		return _fsaa;
	}

	public void activateAutoFocusOnDownEvent(boolean value) {
		_autoFocusOnDownEvent = value;
	}
}
