package ti.dfusionmobile;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the D'Fusion Mobile native engine, which is not available here. It keeps what the
 * app registers and calls the app back the way the native engine calls Java, by reflection. It
 * has no licence key: at load it refuses the licence for the app, through the registered licence
 * notification, and loads nothing. Commands for the scenario are logged and dropped, and
 * rendering draws nothing.
 */
public class tiInterface {
	private static final String LOGTAG = "tiInterface";
	private static final String[] SCREEN_ORIENTATIONS = { "unknown", "landscape", "portrait", "reverse landscape", "reverse portrait" };
	private static final String[] CAMERA_ORIENTATIONS = { "unknown", "0 degrees", "90 degrees", "180 degrees", "270 degrees" };

	private static tiInterface _instance;

	private boolean _opened = false;
	private final Map<String, Object[]> _appFunctions = new HashMap<String, Object[]>();
	private Object[] _licenseNotification;
	private Object _inputManager;
	private final Map<String, String> _systemInfo = new HashMap<String, String>();
	private final Map<String, float[]> _inputEvents = new HashMap<String, float[]>();
	private String _custom;
	private String _userAppDataDirectory;
	private int _screenOrientation;
	private int _cameraOrientation;
	private byte[] _frame;

	public static synchronized tiInterface getInstance() {
		if (_instance == null) {
			_instance = new tiInterface();
		}
		return _instance;
	}

	/**
	 * The engine takes registrations and events only while an instance is open.
	 */
	public static boolean isReady() {
		return _instance != null && _instance._opened;
	}

	public static String getScreenOrientationAsString(int orientation) {
		return orientation >= 0 && orientation < SCREEN_ORIENTATIONS.length ? SCREEN_ORIENTATIONS[orientation] : "invalid";
	}

	public static String getCameraOrientationAsString(int orientation) {
		return orientation >= 0 && orientation < CAMERA_ORIENTATIONS.length ? CAMERA_ORIENTATIONS[orientation] : "invalid";
	}

	public String SDK_instanceGetVersion() {
		return tiVersion.getVersion();
	}

	public void SDK_instanceOpen() {
		_opened = true;
	}

	public boolean SDK_instanceIsOpened() {
		return _opened;
	}

	/**
	 * Closing drops the instance's registrations; the renderer registers them again.
	 */
	public void SDK_instanceClose() {
		_opened = false;
		_appFunctions.clear();
		_licenseNotification = null;
	}

	public void SDK_instanceSetCustom(String custom) {
		_custom = custom;
	}

	public void SDK_globalSetCustomUserAppDataDirectory(String directory) {
		_userAppDataDirectory = directory;
	}

	/**
	 * A null object removes the function.
	 */
	public void SDK_instanceRegisterAppFunction(String functionId, Object object, String methodName) {
		if (object == null) {
			_appFunctions.remove(functionId);
		} else {
			_appFunctions.put(functionId, new Object[] { object, methodName });
		}
	}

	public void SDK_instanceRegisterLicenseNotification(Object object, String className, String methodName) {
		_licenseNotification = new Object[] { object, methodName };
	}

	public void SDK_instanceRegisterInputManager(Object inputManager, String className) {
		_inputManager = inputManager;
	}

	public void SDK_instanceRegisterSystemInfo(String key, String value) {
		_systemInfo.put(key, value);
	}

	/**
	 * The licence check: there is no licence key for any app, so it is refused and nothing loads.
	 */
	public void SDK_instanceLoad(String appId, String scenario) {
		Log.i(LOGTAG, "load " + scenario + " for " + appId);
		if (_licenseNotification != null) {
			call(_licenseNotification, "No licence key was found for the application id " + appId + ".");
		}
	}

	public void SDK_instanceUnload() {
		Log.i(LOGTAG, "unload: no scenario is loaded");
	}

	public void SDK_instanceEnqueueCommand(String event, String[] args) {
		Log.i(LOGTAG, "no scenario loaded, command dropped: " + event + " " + Arrays.toString(args));
	}

	/**
	 * Calls the app function registered under this id, as the scenario does.
	 */
	public void callAppFunction(String functionId, String[] values) {
		Object[] function = _appFunctions.get(functionId);
		if (function == null) {
			Log.w(LOGTAG, "no app function registered for " + functionId);
		} else {
			call(function, values);
		}
	}

	public String getSystemInfo(String key) {
		return _systemInfo.get(key);
	}

	public float[] getInputEvent(String kind) {
		return _inputEvents.get(kind);
	}

	public int getScreenOrientation() {
		return _screenOrientation;
	}

	public int getCameraOrientation() {
		return _cameraOrientation;
	}

	public byte[] getFrame() {
		return _frame;
	}

	private void call(Object[] function, Object argument) {
		Object object = function[0];
		try {
			for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
				for (Method method : c.getDeclaredMethods()) {
					if (method.getName().equals(function[1]) && method.getParameterTypes().length == 1) {
						method.setAccessible(true);
						method.invoke(object, argument);
						return;
					}
				}
			}
			Log.e(LOGTAG, "no method " + function[1] + " in " + object.getClass().getName());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void SDK_instanceRenderingResize(int width, int height, int screenWidth, int screenHeight) {
	}

	public void SDK_instanceRenderingRender() {
	}

	public void SDK_instanceNotifyScreenOrientation(int orientation) {
		_screenOrientation = orientation;
	}

	public void SDK_instanceNotifyCameraOrientation(int orientation) {
		_cameraOrientation = orientation;
	}

	public void SDK_instanceVideocapturePushNewFrame(byte[] frame, int width, int height, int format, int roiX, int roiY, int roiWidth, int roiHeight) {
		_frame = frame;
	}

	public void SDK_instanceInputAccellAddEvent(float x, float y, float z) {
		_inputEvents.put("accelerometer", new float[] { x, y, z });
	}

	public void SDK_instanceInputCompassAddEvent(float x, float y, float z) {
		_inputEvents.put("compass", new float[] { x, y, z });
	}

	public void SDK_instanceInputLocationAddEvent(long time, float latitude, float longitude, float altitude, float bearing, float speed, float horizontalAccuracy, float verticalAccuracy) {
		_inputEvents.put("location", new float[] { latitude, longitude, altitude, bearing, speed, horizontalAccuracy, verticalAccuracy });
	}
}
