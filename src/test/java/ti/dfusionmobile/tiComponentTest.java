/*
 * Robolectric tests run tiComponent through its life cycle inside a plain activity and check what
 * reaches the engine singleton. The @Before step initializes the component into a FrameLayout,
 * loads and plays a scenario, and runs the main looper for 200 ms. Later steps are each followed
 * by idle so that the work they post can run. Engine state is read through tiInterface getters and
 * the "tiSoundManager" and "tiInterface" log tags. Forced orientations are static, so @After sets
 * them back to -1 for the next test.
 */
package ti.dfusionmobile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.widget.FrameLayout;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import ti.dfusionmobile.render.tiRenderer;
import ti.dfusionmobile.render.tiSurfaceView;

/**
 * The AR component and its renderer on the engine's stand-ins. Behind the licence check the test
 * calls the app functions as the engine would.
 */
@RunWith(RobolectricTestRunner.class)
public class tiComponentTest {
	private Activity activity;
	private tiComponent component;
	/**
	 * The container handed to initialize; the surface view must become its first child.
	 */
	private FrameLayout layout;

	@Before
	public void startComponent() {
		activity = Robolectric.setupActivity(Activity.class);
		FrameLayout content = new FrameLayout(activity);
		activity.setContentView(content);
		layout = new FrameLayout(activity);
		component = new tiComponent(activity);
		// initialize must succeed on a layout that is not yet attached to the window.
		assertTrue(component.initialize(layout));
		content.addView(layout);
		component.loadScenario("/assets/Scenario/test.dpd");
		component.onResume();
		component.playScenario();
		// Lets the posted surface setup and the first frames run.
		idle(200);
	}

	@After
	public void unforce() {
		// -1 means not forced; tiCameraHandler applies a forced angle only when it is 0 or more.
		tiComponent.setCameraForcedOrientation(-1);
		tiComponent.setDisplayForcedOrientation(-1);
	}

	private static void idle(long ms) {
		// Advances the main looper's clock by ms and runs what falls due, including delayed
		// frames; 0 runs only what is due now.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static tiInterface engine() {
		return tiInterface.getInstance();
	}

	private static List<ShadowLog.LogItem> logs(String tag) {
		return ShadowLog.getLogsForTag(tag);
	}

	@Test
	public void loadPushesSystemInfoAndTheLicenceIsRefused() {
		assertTrue(component.isInitialized());
		assertFalse(component.isScenarioPaused());
		assertTrue(layout.getChildAt(0) instanceof tiSurfaceView);
		assertEquals("android", engine().getSystemInfo("system-name"));
		assertEquals("15", engine().getSystemInfo("android-api-version"));
		assertEquals(Build.MODEL, engine().getSystemInfo("device-model"));
		// The licence check is refused and names the application id in its message.
		assertEquals("License problem: No licence key was found for the application id com.melnono.smartproject.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The dialog's neutral button closes the activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle(0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void attachedCameraFramesAndOrientationGoToTheEngine() {
		// Makes the call the engine would make to attach the camera handler.
		engine().callAppFunction("INTERNAL_attachCameraHandler", null);
		idle(100);
		// The frame is 640 * 480 * 3 / 2 = 460800 bytes, the NV21 size of the 640x480 preview.
		assertEquals(640 * 480 * 3 / 2, engine().getFrame().length);
		// With nothing forced the handler reports 90 degrees, which reaches the engine as 2.
		assertEquals(2, engine().getCameraOrientation());
		assertFalse(component.isUsingFrontCamera());

		engine().callAppFunction("INTERNAL_detachCameraHandler", null);
		idle(100);
		tiComponent.setCameraForcedOrientation(180);
		idle(100);
		// Forcing while detached leaves the engine at 2; only the next attach reads the forced
		// 180, which arrives as 3.
		assertEquals(2, engine().getCameraOrientation());
		engine().callAppFunction("INTERNAL_attachCameraHandler", null);
		idle(100);
		assertEquals(3, engine().getCameraOrientation());
	}

	@Test
	public void forcedDisplayOrientationIsNotified() {
		assertEquals(2, engine().getScreenOrientation());
		tiComponent.setDisplayForcedOrientation(90);
		idle(100);
		// Forced display angles reach the engine in this test as 90 → 1 and 270 → 3.
		assertEquals(1, engine().getScreenOrientation());
		tiComponent.setDisplayForcedOrientation(270);
		idle(100);
		assertEquals(3, engine().getScreenOrientation());
		tiComponent.setDisplayForcedOrientation(45);
		idle(100);
		// 45 is not a right angle and gives the same 2 as the start.
		assertEquals(2, engine().getScreenOrientation());
	}

	@Test
	public void pauseAndPlaySwitchTheSceneSounds() {
		component.pauseScenario();
		idle(100);
		assertTrue(component.isScenarioPaused());
		// The last sound log line tells the state after each switch.
		assertEquals("scene sounds paused", logs("tiSoundManager").get(logs("tiSoundManager").size() - 1).msg);
		component.playScenario();
		idle(100);
		assertEquals("scene sounds playing", logs("tiSoundManager").get(logs("tiSoundManager").size() - 1).msg);
	}

	@Test
	public void pausedSurfaceClosesTheEngineAndResumeRegistersAndLoadsAgain() {
		// Registers the test's own setARInfo under the same id, so the engine can call back into
		// this test.
		component.registerCommunicationCallback("setARInfo", this, "setARInfo");
		idle(100);
		component.onPause();
		idle(100);
		// Pausing the surface closes the engine.
		assertFalse(component.isInitialized());
		component.onResume();
		idle(200);
		assertTrue(component.isInitialized());
		// The registration survives the close and reopen, because the engine still reaches this
		// test.
		engine().callAppFunction("setARInfo", new String[] { "initAR" });
		assertEquals("initAR", received);
		int loads = 0;
		for (ShadowLog.LogItem item : logs("tiInterface")) {
			loads += item.msg.startsWith("load /assets/Scenario/test.dpd") ? 1 : 0;
		}
		// The scenario is loaded twice, once at startup and once on resume.
		assertEquals(2, loads);
	}

	private String received;

	/**
	 * Called by name through the registration; keeps the first value the engine passes.
	 */
	void setARInfo(String[] values) {
		received = values[0];
	}

	@Test
	public void terminateClosesTheEngineAndRemovesTheSurface() {
		assertTrue(component.terminate());
		assertFalse(component.isInitialized());
		// Terminating removes the surface from the layout.
		assertEquals(0, layout.getChildCount());
		// A new component refuses to initialize without a layout.
		assertFalse(new tiComponent(activity).initialize(null));
	}

	@Test
	public void aSoftwareRendererIsRefused() {
		// Every GL call returns null except glGetString, which names the software renderer.
		GL10 pixelFlinger = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> method.getName().equals("glGetString") ? "Android PixelFlinger 1.4" : null);
		// A renderer is built directly on the existing surface, so the refusal can be seen without
		// a GPU check elsewhere.
		tiRenderer renderer = new tiRenderer(activity, (tiSurfaceView) layout.getChildAt(0), activity, component);
		renderer.onSurfaceCreated(pixelFlinger, null);
		assertEquals("HW is not compatible : no GPU detected.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
