/*
 * Drives a native rendering SDK through the tiInterface singleton from the GL thread. When the
 * surface is created it opens the instance and builds the input, sound and download managers. It
 * loads the pending scenario on the first initialized frame. Every later frame registers queued
 * app functions, applies sound changes after pause or play, reports screen and camera orientation
 * changes, pushes the latest camera frame and renders. Pause, play and surface-pause requests are
 * queued onto the GL thread. Scenario names move from _scenarioToLoad to _scenarioLoaded on load,
 * and back when the surface goes away, so the scenario reloads once the context returns.
 */
package ti.dfusionmobile.render;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.util.Map;
import java.util.Stack;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import ti.dfusionmobile.camera.tiCameraHandler;
import ti.dfusionmobile.download.tiDownloadManager;
import ti.dfusionmobile.hwswinfo.tiHwSwInfo;
import ti.dfusionmobile.input.tiInputManager;
import ti.dfusionmobile.sound.tiSoundManager;
import ti.dfusionmobile.tiComponent;
import ti.dfusionmobile.tiInterface;

/**
 * Our main OpenGL ES renderer. Handles all GL calls.
 * 
 * And also deal with initialization/termination of the various native D'fusion modules
 * Render the scenario
 * Calls the tiSoundManager and the tiCameraHandler
 *
 */
public class tiRenderer implements GLSurfaceView.Renderer
{
  private static final String LOGTAG = tiRenderer.class.getName();
  
  private Context     _ctx;
  private tiSurfaceView    _dfSurfaceView;
  private Activity    _activity;
  private tiComponent _component;

  /**
   * Sound manager; it is null until onSurfaceCreated passes the GPU check, and null again after
   * release_internal, hence the null checks in pause and play.
   */
  public tiSoundManager _sm;

  /**
   * onDrawFrame pops entries from this stack, registers them and pushes them onto
   * _functionsRegistered; onSurfacePause moves them back so they are registered again on the
   * reopened instance. With pushes A then B, the first drain registers B then A.
   */
  private Stack<FunctionToRegister> _functionsToRegister = new Stack<FunctionToRegister>();
  private Stack<FunctionToRegister>  _functionsRegistered  = new Stack<FunctionToRegister>();

  /**
   * An empty string means no scenario pending (or loaded).
   */
  private String _scenarioToLoad   = "";
  private String _scenarioLoaded   = "";
  private boolean _isInitialized   = false;
  private tiInputManager _inputManager;
  private tiDownloadManager _downloadManager;
  private tiCameraHandler _cam   = null;

  /**
   * Holds one app function registration (id, target object, method name) so it can be replayed
   * after the SDK instance is closed and reopened.
   */
  private class FunctionToRegister {
    private String _functionId;
    private Object _object;
    private String _methodName;
    
    FunctionToRegister(String functionId, Object object, String methodName) {
      _functionId = functionId;
      _object     = object;
      _methodName = methodName;
    }
    
    public void register() {
      // When the interface is not ready nothing is sent, but onDrawFrame still files the entry as
      // registered.
      if (tiInterface.isReady()) {
        tiInterface.getInstance().SDK_instanceRegisterAppFunction(_functionId, _object, _methodName);
      }
    }
  }

  /**
   * Starts true, so the camera frame push is skipped until playScenario runs.
   */
  private boolean _isPaused;
  private boolean _isFinishing;
  /**
   * One-shot flag set by pause or play and cleared by the next initialized frame after it calls
   * the sound manager.
   */
  private boolean _switchSoundsState;
  
  /**
   * Volatile because other threads poll it through isLoadingOrUnloading while the GL thread loads.
   */
  private volatile boolean _isLoadingOrUnloading;
  private boolean _loadNow;
  private boolean _firstFrame;
  /**
   * -1 never matches a real orientation value, so the first initialized frame after surface
   * creation always notifies the SDK.
   */
  private int _currentScreenOrientation;
  private int _currentCameraOrientation;
  /**
   * Static, so a forced orientation applies to every renderer instance; -1 with the flag off means
   * the real display rotation is used.
   */
  private static int _forcedOrientation_value = -1;
  private static boolean _forcedOrientation_isActive = false;
  
  /**
   * The renderer starts paused with _loadNow set, so the first initialized frame calls loadNow
   * even when no scenario name has been given.
   */
  public tiRenderer(Context ctx, tiSurfaceView surfaceView, Activity activity, tiComponent component) {
    _ctx         = ctx;
    _activity    = activity;
    _component   = component;
    _dfSurfaceView    = surfaceView;
    _functionsToRegister.clear();
    _functionsRegistered.clear();
    _isPaused          = true;
    _isFinishing       = false;
    _switchSoundsState = false;
    _isLoadingOrUnloading  = false;
    _loadNow            = true;
    _firstFrame        = false;
  }
  
  public void setCameraHandler(tiCameraHandler cameraHandler) {
    Log.i(LOGTAG, "setCameraHandler");
    _cam = cameraHandler;
  }

  /*
   * Called when the opengl context is (re)created (in particular when coming back from background/sleeping mode)
   */  
  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    Log.i(LOGTAG, "ON SURFACE CREATED");
    _firstFrame = true;

    // The dialog must be built on the UI thread because this callback runs on the GL thread.
    // _isFinishing then stops the per-frame work in onDrawFrame, and the OK button closes the
    // activity.
    if (!tiHwSwInfo.check_gpu(gl)) {
      _activity.runOnUiThread(new Runnable() {
        public void run() {
          AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
          builder.setTitle("HW is not compatible : no GPU detected.").setMessage("Your device does not have a dedicated Graphics Processor Unit (GPU), but it's required by this application to ensure the 3D rendering. Can not continue.").setCancelable(false).setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
              _activity.finish();
            }
          });
          AlertDialog alert = builder.create();
          alert.show();
        }
      });
      _isFinishing = true;
      _loadNow = false;
      _isLoadingOrUnloading = false;
    } else {
      _isFinishing = false;
      // Reset so the next frame reports both orientations to the newly opened instance.
      _currentScreenOrientation = -1;
      _currentCameraOrientation = -1;
      Log.i(LOGTAG,"Going to instantiate InputManager");
      _inputManager = new tiInputManager(_ctx);
      _inputManager.register(_dfSurfaceView);
      
      tiInterface.getInstance().SDK_instanceOpen();

      Log.i(LOGTAG, "Going to instantiate SoundManager");
      _sm = new tiSoundManager(_ctx);
      _sm.init();

      Log.i(LOGTAG, "Going to instantiate DownloadManager");

      _downloadManager = new tiDownloadManager();
      _downloadManager.register(_dfSurfaceView);
    }
  }
  
  /**
   * Polls every 500 ms until no load is in progress; interruptions are swallowed and the loop
   * keeps waiting. It clears both scenario names and _loadNow, so nothing is reloaded later.
   */
  public synchronized void unload() {
    //Testing if the instance is currently loading the scenario or not.
    while (this.isLoadingOrUnloading())
    {
      try {
        Log.i(LOGTAG, "Component still loading, waiting before unloading...");
        Thread.sleep(500);
      } catch (InterruptedException e) {}
    }
    Log.i(LOGTAG, "Scenario can be unloaded (not in a load phase)");
    
    _loadNow = false;
    _isLoadingOrUnloading = true;
    if(tiInterface.getInstance().SDK_instanceIsOpened()) {
      tiInterface.getInstance().SDK_instanceUnload();
    }
    
    _isLoadingOrUnloading = false;

    
    _scenarioToLoad    = "";
    _scenarioLoaded    = "";
    _isPaused          = true;
    _switchSoundsState = false;
  }
  

  /**
   * Closes the SDK instance but keeps the loaded scenario as the pending one (unless another is
   * already pending). Unlike onSurfacePause, it does not set _loadNow.
   */
  public synchronized void onSurfaceDestroyed() {
    //Testing if the instance is currently loading the scenario or not.
    while (this.isLoadingOrUnloading())
    {
      try {
        Log.i(LOGTAG, "Component still loading, waiting before terminating...");
        Thread.sleep(500);
      } catch (InterruptedException e) {}
    }
    Log.i(LOGTAG, "Component can be terminated (not in load phase)");
    
    _isFinishing = true;
    if (tiInterface.getInstance().SDK_instanceIsOpened()) {
      tiInterface.getInstance().SDK_instanceClose();
    }

    if("".equals(_scenarioToLoad)) {
      _scenarioToLoad = _scenarioLoaded;
    }
    
    _isInitialized     = false;
    _isPaused          = true;
    _switchSoundsState = false;
    
  }
   
  /**
   * Passes both the surface size and the full display size to the SDK. It then marks the renderer
   * initialized, which enables the per-frame branch of onDrawFrame.
   */
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    int swidth=_ctx.getResources().getDisplayMetrics().widthPixels;
    int sheight=_ctx.getResources().getDisplayMetrics().heightPixels;
    Log.i(LOGTAG, "ON SURFACE CHANGED "+width+" "+height+" (Display = "+swidth+" "+sheight+" )");
    
    /* Viewport */
    tiInterface.getInstance().SDK_instanceRenderingResize(width, height, swidth, sheight);

    if (!_isInitialized) {
      _isInitialized = true;
    }
  }
  
  /**
   * Runs on the GL thread from onDrawFrame and blocks that frame until the SDK load returns. The
   * app id is the package name. A lookup failure is rethrown unchecked on the GL thread.
   */
  public synchronized void loadNow() {
    String appId;
    //Getting appId of this scenario
	PackageManager pm = _ctx.getPackageManager();
    ApplicationInfo ai = null;
	try {
	  ai = pm.getApplicationInfo(_ctx.getPackageName(), 0);
	} catch (PackageManager.NameNotFoundException e) {
	  e.printStackTrace();
	  throw new RuntimeException("Can not get package info: ..." + e);
	}
	appId = ai.packageName;
    Log.e("DEBUG INFO","appId : " + appId);
    Log.e("DEBUG INFO","scenarioToLoad : " + _scenarioToLoad);

    // System info is re-registered before every load, so a reopened instance receives it again.
    Map<String, String> systemInfoMap = tiHwSwInfo.getSystemInfoMap();
    // Enumeration over the System Info MAP.
    for (Map.Entry<String, String> entry : systemInfoMap.entrySet()) {
      tiInterface.getInstance().SDK_instanceRegisterSystemInfo(entry.getKey(), entry.getValue());      
    }

    // The flag is up only while SDK_instanceLoad runs, so tiComponent.terminate() on another
    // thread polls every 500 ms until the load returns; unload() and onSurfaceDestroyed() share
    // this method's lock, so neither runs while a load does.
    _isLoadingOrUnloading = true;
    tiInterface.getInstance().SDK_instanceLoad(appId,_scenarioToLoad);
    _isLoadingOrUnloading = false;

    // An empty pending name is still loaded and recorded as loaded.
    _scenarioLoaded = _scenarioToLoad;
    _scenarioToLoad = "";
  }
  
  public int getDisplayOrientation()
  {
    // Returns the forced value when one is set, otherwise the display's rotation index (0 to 3);
    // it returns -1 only when nothing is forced and there is no activity.
    int orientation = -1;
    
    if (_forcedOrientation_isActive)
      orientation = _forcedOrientation_value;
    else if (_activity != null)
      orientation = _activity.getWindowManager().getDefaultDisplay().getOrientation();
      
    return orientation;
  }
  
  public void onDrawFrame(GL10 gl) {
    // The first frame after surface creation only clears to opaque black, registers the license
    // callback and enables multisampling when FSAA is used; loading and rendering start on the
    // next frame.
    if(_firstFrame) {
      gl.glClearColor(0,0,0,1.0f);
      gl.glClear(GL10.GL_DEPTH_BUFFER_BIT | GL10.GL_COLOR_BUFFER_BIT);
      _firstFrame = false;
      tiInterface.getInstance().SDK_instanceRegisterLicenseNotification(_component.getLicenceNotificationCallBackObject(),"ti/dfusionmobile/tiComponent",_component.getLicenceNotificationCallBackMethod());
        if(_dfSurfaceView.getFsaaUsed() != 0)
            gl.glEnable(GL10.GL_MULTISAMPLE);
    } else if (_isInitialized && !_isFinishing) {
      // Drained on the GL thread, where the SDK calls are made; functions pushed later are
      // registered on a later frame.
      while( ! _functionsToRegister.empty() ) {
        FunctionToRegister fctToRegister = _functionsToRegister.pop();
        fctToRegister.register();
        _functionsRegistered.push(fctToRegister);
      }

      // Loading managed here
      if(_loadNow) {
        // Renders one frame before the blocking load call.
        tiInterface.getInstance().SDK_instanceRenderingRender();
        loadNow();
        _loadNow = false;
      }
      if (_switchSoundsState) {
        if (_isPaused) {
          _sm.onScenePause();
        }
        else {
          _sm.onScenePlay();
        }
        _switchSoundsState = false;
      }
      
      // test for screen orientation evol..
      int nScreenOrientationRaw = this.getDisplayOrientation();
      if (nScreenOrientationRaw != _currentScreenOrientation) {
        _currentScreenOrientation = nScreenOrientationRaw;
        // Maps the display rotation index to the SDK's screen code: 0 becomes 2, 1 stays 1, 2
        // becomes 4, 3 becomes 3. Any other raw value, including -1, sends 0.
        int nNewScreenOrientation = 0;
        switch (_currentScreenOrientation) {
          case 0 :
            nNewScreenOrientation = 2;
            break;
          case 1 :
            nNewScreenOrientation = 1;
            break;
          case 2 :
            nNewScreenOrientation = 4;
            break;
          case 3 :
            nNewScreenOrientation = 3;
            break;
        }
        Log.i("D'Fusion orientation", "Detected new screen orientation : " + tiInterface.getScreenOrientationAsString(nNewScreenOrientation) + " (raw value = " + nScreenOrientationRaw + ")");
        tiInterface.getInstance().SDK_instanceNotifyScreenOrientation(nNewScreenOrientation);
      }
      
      //test for camera orientation evol...
      if (_cam != null) {
	      int nCameraOrientationRaw = _cam.getCameraOrientation();
	      if (nCameraOrientationRaw != _currentCameraOrientation) {
	        _currentCameraOrientation = nCameraOrientationRaw;
	        // Maps camera degrees to SDK codes 1 to 4, so 90 becomes 2; any angle not in 0, 90,
	        // 180 or 270 sends 0.
	        int nNewCameraOrientation = 0;
	        switch (_currentCameraOrientation) {
	          case 0 :
	            nNewCameraOrientation = 1;
	            break;
	          case 90 :
	            nNewCameraOrientation = 2;
	            break;
	          case 180 :
	            nNewCameraOrientation = 3;
	            break;
	          case 270 :
	            nNewCameraOrientation = 4;
	            break;
	        }
	        Log.i("D'Fusion orientation", "Detected new camera orientation : " + tiInterface.getCameraOrientationAsString(nNewCameraOrientation) + " (raw value = " + nCameraOrientationRaw + ")");
	        tiInterface.getInstance().SDK_instanceNotifyCameraOrientation(nNewCameraOrientation);
	      }
      }
      
      // Frames are pushed only while the scenario plays, matching pauseScenario stopping the
      // camera.
      if (_cam != null && !_isPaused) {
        int xRoi = _cam.getCameraROIx();
        int yRoi = _cam.getCameraROIy();
        int wRoi = _cam.getCameraROIwidth();
        int hRoi = _cam.getCameraROIheight();
        
        // No ROI set : use the whole preview frame
       	if (_cam.getCameraROIx()==0 && _cam.getCameraROIy()==0 && _cam.getCameraROIwidth()==0 &&  _cam.getCameraROIheight()==0) {
    			wRoi = _cam.getCameraPreviewWidth();
    			hRoi = _cam.getCameraPreviewHeight();
    		}
        
        tiInterface.getInstance().SDK_instanceVideocapturePushNewFrame(_cam.getFrame(),_cam.getCameraPreviewWidth(),_cam.getCameraPreviewHeight(),_cam.getCameraPreviewFormat(), xRoi, yRoi, wRoi, hRoi);
      }
      tiInterface.getInstance().SDK_instanceRenderingRender();
    }
  }
  
  /**
   * Only records the request, which can come from any thread; the next initialized, non-finishing
   * frame performs the load.
   */
  public void load(String scenario) {
    _scenarioToLoad = scenario;
    _loadNow = true;
  }
  
  public void pushAppFunctionToRegister(String functionId, Object object, String methodName) {
    _functionsToRegister.push(new FunctionToRegister(functionId, object, methodName));
  }
  
  /**
   * Queued so the flags change on the GL thread between frames. A second pause while paused does
   * nothing. The camera stops at once, but the sound pause waits for the next frame.
   */
  public void pauseScenario() {
    _dfSurfaceView.queueEvent(new Runnable() {
      public void run() {
        if( !_isPaused ) {
          _isPaused = true;
          if (_sm != null) {
            _switchSoundsState = true;
          }
          if (_cam != null) {
            _cam.stopCamera();
          }
        }
      }
    });
  }
  
  /**
   * Stops and drops the sound, download and input managers and forgets every app function
   * registration. It does not close the SDK instance. _isFinishing stops the per-frame work from
   * then on.
   */
  public void release_internal() {
    Log.i(LOGTAG, "release : beg");
    _isFinishing = true;
    
    _cam = null;

    if(_sm != null) {
      _sm.onSceneClose();
    }
    _sm = null;

    if(_downloadManager != null) {
      _downloadManager.stopAllTasks();
    }
    _downloadManager = null;

    if(_inputManager != null) {
      _inputManager.unacquireAllDevices();
    }
    _inputManager = null;
    
    _functionsToRegister.clear();
    _functionsRegistered.clear();
    _isInitialized = false;
    
    Log.i(LOGTAG, "release : end");
  }
  
  /**
   * The camera starts before _isPaused is cleared, so by the time a frame sees the scenario
   * playing the camera has been started.
   */
  public void playScenario() {
    _dfSurfaceView.queueEvent(new Runnable() {
      public void run() {
        if( _isPaused ) {
          if (_sm != null) {
            _switchSoundsState = true;
          }
          if (_cam != null) {
            _cam.startCamera();
          }
          _isPaused = false;
        }
       }
    });
  }
  
  public boolean scenarioIsPaused() {
    return _isPaused;
  }
  
  /**
   * Runs on the GL thread so the close happens on the thread that renders. Clearing _isInitialized
   * stops per-frame work until onSurfaceChanged runs again.
   */
  public void onSurfacePause() {
    _dfSurfaceView.queueEvent(new Runnable() {
      public void run() {
        _isInitialized = false;
        if(tiInterface.getInstance().SDK_instanceIsOpened()) {
          tiInterface.getInstance().SDK_instanceClose();
        }
        // The loaded scenario becomes pending again (unless a load is still pending) and _loadNow
        // is set, so once the surface is back the scenario loads on the first initialized frame.
        if("".equals(_scenarioToLoad)) {
          _scenarioToLoad = _scenarioLoaded;
        }
        _scenarioLoaded = "";
        
        // Moves every registered function back to the pending stack so it is registered again on
        // the next opened instance.
        while( ! _functionsRegistered.empty() ) {
          FunctionToRegister fctToRegister = _functionsRegistered.pop();
          _functionsToRegister.push(fctToRegister);
        }
        _loadNow = true;
      }
    });
  }
  
  public tiInputManager getInputManager() {
    return _inputManager;
  }
  
  /**
   * Read without the lock; the volatile field gives callers on other threads the current value.
   */
  public boolean isLoadingOrUnloading() {
    return _isLoadingOrUnloading;
  }

  /**
   * Converts degrees to the rotation index that getDisplayOrientation returns: 90 gives 1 and 270
   * gives 3. Any other value, such as 45 or -1, turns forcing off.
   */
  public static void setDisplayForcedOrientation(int nAngle) {
    switch (nAngle)
    {
      case 0 :
        _forcedOrientation_value = 0;
        _forcedOrientation_isActive = true;
        break;
      case 90 :
        _forcedOrientation_value = 1;
        _forcedOrientation_isActive = true;
        break;
      case 180 :
        _forcedOrientation_value = 2;
        _forcedOrientation_isActive = true;
        break;
      case 270 :
        _forcedOrientation_value = 3;
        _forcedOrientation_isActive = true;
        break;
      default :
        _forcedOrientation_value = -1;
        _forcedOrientation_isActive = false;
        break;
    }
    if (_forcedOrientation_isActive)
      Log.i("D'Fusion orientation", "Enabled  forced screen orientation, set to " + nAngle + " deg (raw value = " + _forcedOrientation_value + ")");
    else
      Log.i("D'Fusion orientation", "Disabled forced screen orientation");
  }
}
