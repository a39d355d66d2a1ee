/*
 * Wraps the native AR engine reached through the tiInterface singleton. It owns a GL tiSurfaceView
 * placed in the caller's FrameLayout, plus a tiCameraHandler created and removed when the engine
 * asks. Calls follow an order: construct, optional postRequest, initialize, loadScenario, then
 * onResume and onPause with the activity, and finally terminate to release everything. initialize
 * registers two internal camera callbacks that move camera setup onto the UI thread, and terminate
 * unregisters them. A license callback, by default showDefaultLicenseMessage, is stored and
 * exposed through getters.
 */
package ti.dfusionmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ti.dfusionmobile.camera.tiCameraHandler;
import ti.dfusionmobile.hwswinfo.tiHwSwInfo;
import ti.dfusionmobile.render.tiRenderer;
import ti.dfusionmobile.render.tiSurfaceView;
import ti.dfusionmobile.sound.tiSoundManager;

public class tiComponent {
	/**
	 * Given to the frame layout in initialize only when the layout has no id of its own.
	 */
	private static final int FRAMELAYOUT_ID = 3;

	// Id given to the OpenGL SurfaceView
	private static final int SURFACEVIEW_ID = 2;

	private static final String LOGTAG = tiComponent.class.getName();

	private Activity _currentActivity;
	private Context _ctx;
	// Camera management
	private tiCameraHandler _cameraHandler;
	/**
	 * Antialiasing value handed to tiSurfaceView when it is created; 0 unless postRequest changed
	 * it.
	 */
	private int _fsaa;
	// app function requested
	public static final String REQ__SET_FSAA = "SET_FSAA";
	public static final String REQ__SET_SOUNDMANAGER_USES_FILEDESCRIPTORS = "B1B53B2655144C8E93E504CC55688B5B";

	// License
	private String _licenceNotificationCallBackMethod;
	private Object _licenceNotificationCallBackObject;
	/**
	 * Last license message shown; loadScenario sets it to empty, and it is non-empty once a dialog
	 * has been posted.
	 */
	private String _license_msg;

	// Additional GUI
	private FrameLayout _frameLayout;
	private tiSurfaceView _surfaceView;
	private boolean _continuousRendering;

	public tiComponent(Activity activity) {
		_currentActivity = activity;

		// Internal initializations
		_ctx = _currentActivity.getApplicationContext();
		_fsaa = 0;

		tiHwSwInfo.Initialize(_ctx);

		// Create the instance
		tiInterface.getInstance();

		// For the license
		this.registerNotificationLicense(this, "showDefaultLicenseMessage");

		// Reset the camera info
		tiCameraHandler.resetCameraForcedRawValues();
	}

	// HwSwInfo interface
	public int getAndroidAPIVersion() {
		return tiHwSwInfo.getEvaluatedValue_APIVersion();
	}

	public String getDeviceManufacturer() {
		return tiHwSwInfo.getEvaluatedValue_Manufacturer_String();
	}

	public String getDeviceModel() {
		return tiHwSwInfo.getEvaluatedValue_Model_String();
	}

	public boolean getHasFrontCamera() {
		return tiHwSwInfo.getHasFrontCamera();
	}

	public boolean getHasBackCamera() {
		return tiHwSwInfo.getHasBackCamera();
	}

	public int getNumberOfCameras() {
		return tiHwSwInfo.getNumberOfCameras();
	}

	/**
	 * False when no camera handler is attached, as before the engine requests one or after
	 * terminate.
	 */
	public boolean isUsingFrontCamera() {
		boolean ret = false;

		if (_cameraHandler != null) {
			ret = _cameraHandler.isUsingFrontCamera();
		}
		return ret;
	}

	public static void setCameraForcedOrientation(int cameraForcedOrientation) {
		tiCameraHandler.setCameraForcedOrientation(cameraForcedOrientation);
	}

	public static void setDisplayForcedOrientation(int displayForcedOrientation) {
		tiRenderer.setDisplayForcedOrientation(displayForcedOrientation);
	}

	public void setCameraForcedRawValues(int resetFrontCamDataRaw, int anglePreviewCameraWRTNaturalOrientation,
			int anglePictureCameraWRTNaturalOrientation, int anglePreviewCameraWRTPortraitOrientation,
			int anglePictureCameraWRTPortraitOrientation, int anglePreviewCameraWRTLandscapeOrientation,
			int anglePictureCameraWRTLandscapeOrientation, int cameraNaturalOrientation, boolean useCameraZoomFeature) {
		tiCameraHandler.setCameraForcedRawValues(resetFrontCamDataRaw, anglePreviewCameraWRTNaturalOrientation,
				anglePictureCameraWRTNaturalOrientation, anglePreviewCameraWRTPortraitOrientation,
				anglePictureCameraWRTPortraitOrientation, anglePreviewCameraWRTLandscapeOrientation,
				anglePictureCameraWRTLandscapeOrientation, cameraNaturalOrientation, useCameraZoomFeature);
	}

	// Additional Public methods

	public void setCustom(String custom) {
		tiInterface.getInstance().SDK_instanceSetCustom(custom);
	}

	// Handles app requests on the Java side (e.g. FSAA, which must be set
	// before the surface view is created).
	public void postRequest(String args, String[] values) {
		if (args.compareTo(REQ__SET_FSAA) == 0) {
			try {
				// Integer.decode accepts decimal, 0x hex and leading-0 octal: "4" gives 4, "0x8"
				// gives 8, and "-2" is clamped to 0. An unparsable value or an empty array leaves
				// _fsaa unchanged.
				int int_fsaa = Integer.decode(values[0]).intValue();
				_fsaa = int_fsaa < 0 ? 0 : int_fsaa;
			} catch (Exception e) {
			}
		} else if (args.compareTo(REQ__SET_SOUNDMANAGER_USES_FILEDESCRIPTORS) == 0) {
			// The other request only raises a static flag in tiSoundManager; its values are
			// ignored.
			tiSoundManager._bIsWantedUsingFileDescriptors = true;
		}
	}

	public boolean initialize(FrameLayout frameLayout) {
		return initialize(frameLayout, true);
	}

	/**
	 * Returns false and creates nothing when frameLayout is null; otherwise it adds the surface
	 * view and returns true.
	 */
	public boolean initialize(FrameLayout frameLayout, boolean continuousRendering) {
		Log.i(LOGTAG, "Open the component");
		Log.i(LOGTAG, getVersion());

		// Reset the camera info
		tiCameraHandler.resetCameraForcedRawValues();
		_frameLayout = frameLayout;
		_continuousRendering = continuousRendering;

		// 1/ Setup the framelayout before adding the view
		if (_frameLayout == null) {
			Log.e(LOGTAG, "Cannot open the component : frameLayout is not initialized");
			return false;
		}

		// setting an id on the mainlayout
		if (_frameLayout.getId() == View.NO_ID) {
			// An id is assigned only when the layout has none, so a caller's id is kept.
			_frameLayout.setId(FRAMELAYOUT_ID);
		}
		// The layout is made to fill its parent, replacing any layout params it had.
		_frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// Create the GL surface view and add it to the framelayout.
		_surfaceView = new tiSurfaceView(_ctx, _currentActivity, this, _fsaa, _continuousRendering);
		_surfaceView.setId(SURFACEVIEW_ID);
		_frameLayout.addView(_surfaceView);

		// setZOrderMediaOverlay puts the GL surface above the camera preview surface that
		// createCamera adds later, while keeping it below the window.
		_surfaceView.setZOrderMediaOverlay(true);

		// Registration goes through the surface view, so it has to come after the view is created;
		// called earlier, registerCommunicationCallback does nothing.
		this.registerCommunicationCallback("INTERNAL_attachCameraHandler", this, "attachCameraHandler");
		this.registerCommunicationCallback("INTERNAL_detachCameraHandler", this, "detachCameraHandler");

		return true;
	}

	/**
	 * Creates the camera handler, adds its preview to the frame layout and hands it to the surface
	 * view. When rendering is not continuous, the handler also gets the surface view as its
	 * render-request notifier. If createCamera fails, each link made is undone and the handler is
	 * destroyed and released, leaving _cameraHandler null.
	 */
	private void attachCameraHandler_toBeRunOnUiThread() {
		Log.i(LOGTAG, "Java-side attachCameraHandler");

		boolean ret = true;

		_cameraHandler = new tiCameraHandler();

		if (_cameraHandler == null)
			ret = false;

		if (ret) {
			_cameraHandler.intialize(_ctx);
			// Create a second view for the camera and add it to our
			// mainframelayout
			ret = _cameraHandler.createCamera(_frameLayout);
		}

		// Give the camera handler to the surfaceview
		if (ret && _surfaceView != null) {
			_surfaceView.setCameraHandler(_cameraHandler);
			if (!_continuousRendering) {
				_cameraHandler.setNotificatorForRenderRequest(_surfaceView);
			}
		}

		if (!ret) {
			if (_surfaceView != null) {
				if (!_continuousRendering) {
					_cameraHandler.setNotificatorForRenderRequest(null);
				}
				_surfaceView.setCameraHandler(null);
			}

			if (_cameraHandler != null) {
				_cameraHandler.destroyCamera();
				_cameraHandler.release();
				_cameraHandler = null;
			}
		}

	}

	/**
	 * Called by the engine under the name registered in initialize; params is unused. The work is
	 * posted to the UI thread, so this returns before the camera exists.
	 */
	private void attachCameraHandler(String[] params) {
		_currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				attachCameraHandler_toBeRunOnUiThread();
			}
		});
	}

	private void detachCameraHandler_toBeRunOnUiThread() {
		Log.i(LOGTAG, "Java-side detachCameraHandler");

		if (_surfaceView != null) {
			_surfaceView.setCameraHandler(null);
		}

		if (_cameraHandler != null) {
			_cameraHandler.destroyCamera();
			_cameraHandler.release();
			_cameraHandler = null;
		}
	}

	/**
	 * Posted to the UI thread like attach; terminate calls the inner method directly instead, so
	 * the camera is released before terminate goes on.
	 */
	private void detachCameraHandler(String[] params) {
		_currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				detachCameraHandler_toBeRunOnUiThread();
			}
		});
	}

	public boolean pauseScenario() {
		if (_surfaceView != null) {
			_surfaceView.pauseScenario();
		}
		return true;
	}

	public boolean playScenario() {
		if (_surfaceView != null) {
			_surfaceView.playScenario();
		}

		return true;
	}

	public boolean isScenarioPaused() {
		boolean ret = false;

		if (_surfaceView != null) {
			ret = _surfaceView.scenarioIsPaused();
		}

		return ret;
	}

	public boolean isInitialized() {
		return (tiInterface.getInstance().SDK_instanceIsOpened() ? true : false);
	}

	public boolean terminate() {
		Log.i(LOGTAG, "terminate : beg");

		// never terminate while still loading...
		if (_surfaceView != null) {
			// Polls every 500 ms until loading or unloading ends; an interrupt is ignored and the
			// wait continues.
			while (_surfaceView.isLoadingOrUnloading()) {
				try {
					Log.i(LOGTAG, "Component still loading, waiting before terminating...");
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
			Log.i(LOGTAG, "Component can be terminated (not in load phase)");
		}

		// always release the camera, synchronously
		detachCameraHandler_toBeRunOnUiThread();

		// make sure to unregister the callback linked to this Interface
		tiInterface.getInstance().SDK_instanceRegisterAppFunction("INTERNAL_attachCameraHandler", null, "");
		tiInterface.getInstance().SDK_instanceRegisterAppFunction("INTERNAL_detachCameraHandler", null, "");

		// Now close all
		if (tiInterface.getInstance().SDK_instanceIsOpened()) {
			tiInterface.getInstance().SDK_instanceClose();
		}

		if (_surfaceView != null) {
			// removing the gl view from framelayout
			if (_frameLayout != null) {
				// The view is removed only if the layout still holds a view with its id; it is
				// released either way.
				if (_frameLayout.findViewById(_surfaceView.getId()) != null) {
					_frameLayout.removeView(_surfaceView);
				}
			}
			_surfaceView.release();
		}

		// deletes glView
		_surfaceView = null;

		Log.i(LOGTAG, "terminate : end");

		return true;
	}

	/**
	 * Resumes the camera before the renderer, while onPause stops them in the reverse order.
	 */
	public void onResume() {
		// Resume the camera
		if (_cameraHandler != null) {
			_cameraHandler.onResume();
		}

		// Resume the renderer
		if (_surfaceView != null) {
			_surfaceView.onResume();
		}
	}

	public void onPause() {
		// Pause the renderer
		if (_surfaceView != null) {
			_surfaceView.onPause();
		}

		// Pause the camera
		if (_cameraHandler != null) {
			_cameraHandler.onPause();
		}
	}

	public void unloadScenario() {
		if (_surfaceView != null) {
			_surfaceView.unload();
		}
	}

	public void loadScenario(String pScenePath) {
		// Clearing the message lets a license dialog appear again for this scenario; without a
		// surface view, as before initialize or after terminate, nothing is loaded.
		_license_msg = "";
		// Init the SurfaceView with the arguments
		if (_surfaceView != null) {
			_surfaceView.load(pScenePath);
		}
	}

	// Additional Public methods
	public void enqueueCommand(String aEvent, String[] aArgs) {
		tiInterface.getInstance().SDK_instanceEnqueueCommand(aEvent, aArgs);
	}

	public void registerCommunicationCallback(String aEvent, Object aCallbackInterface, String aCallbackMethod) {
		if (_surfaceView != null) {
			_surfaceView.pushAppFunctionToRegister(aEvent, aCallbackInterface, aCallbackMethod);
		}
	}

	public void activateAutoFocusOnDownEvent(boolean value) {
		if (_surfaceView != null) {
			_surfaceView.activateAutoFocusOnDownEvent(value);
		}
	}

	// Triggers a camera focus now
	public void doCameraFocusNow() {
		if (_cameraHandler != null) {
			_cameraHandler.doCameraFocusNow();
		}
	}

	/**
	 * Combines the native and Java version strings; when they differ, a warning banner is
	 * appended, and initialize writes the result to the log.
	 */
	public String getVersion() {
		String libVersion = tiInterface.getInstance().SDK_instanceGetVersion();

		String Version = tiVersion.getVersion();
		String Message = new String();

		Message += "Native library version : " + libVersion + "\n";
		Message += "Java   library version : " + Version;
		if (!libVersion.equals(Version)) {
			Message += "\n=========================================================================================";
			Message += "\n=========================================================================================";
			Message += "\n===== INTERNAL INCOHERENCY : Java and native library are not of same version number =====";
			Message += "\n=========================================================================================";
			Message += "\n=========================================================================================";
		}

		return Message;
	}

	// the license notification management
	public boolean registerNotificationLicense(Object callBackObject, String callBackMethod) {
		this._licenceNotificationCallBackObject = callBackObject;
		this._licenceNotificationCallBackMethod = callBackMethod;

		// True only when both object and method are non-null; both are stored either way, so
		// passing null clears the handler.
		return ((_licenceNotificationCallBackObject != null && _licenceNotificationCallBackMethod != null) ? true
				: false);
	}

	public void setCustomUserAppDataDirectory(String value) {
		tiInterface.getInstance().SDK_globalSetCustomUserAppDataDirectory(value);
	}

	public Object getLicenceNotificationCallBackObject() {
		return _licenceNotificationCallBackObject;
	}

	public String getLicenceNotificationCallBackMethod() {
		return _licenceNotificationCallBackMethod;
	}

	// default notification license
	public void showDefaultLicenseMessage(String validateResult) {
		Log.e(LOGTAG, "notifyLicenseMessage: " + validateResult);

		// Only the first message after loadScenario opens a dialog, and later calls are only
		// logged. The dialog cannot be cancelled, and its OK button finishes the activity.
		if (_license_msg.length() == 0) {
			this._license_msg = validateResult;

			this._currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					// The warning to display !
					AlertDialog.Builder builder = new AlertDialog.Builder(_currentActivity);

					builder.setTitle("Invalid License issue (please see below for details)!")
							.setMessage("License problem: " + _license_msg).setCancelable(false)
							.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									_currentActivity.finish();
								}
							});
					AlertDialog dialog_license = builder.create();
					dialog_license.show();

					Log.i("LOGTAG", "some problem detected");
				}
			});
		}
	}

}
