/*
 * Detects device facts once and caches them in static fields for the rest of the program.
 * Initialize stores the context and then runs the evaluation steps in a fixed order: manufacturer,
 * model, API version, layered mode (which reads the API result), cameras, and finally the map,
 * which reads every earlier result. Until Initialize has run, the getters return their defaults
 * ("Unknown", 0, false, null). CheckExternalStorage can be called at any time and uses the stored
 * context only as a fallback. check_gpu separately inspects the renderer string of a live GL
 * instance.
 */
package ti.dfusionmobile.hwswinfo;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import ti.dfusionmobile.camera.tiCamera;

public class tiHwSwInfo {

	/**
	 * Overwritten by every Initialize call, even after the first one. It is read only by
	 * CheckExternalStorage, so that method always uses the most recently passed context.
	 */
	private static Context _ctx = null; // To remember actual context. Needed for "external storage" workaround.
	private static Context getContext() {return _ctx;}
	
	/**
	 * Set only after every evaluation step in Initialize has finished. It makes later Initialize
	 * calls skip the evaluation, and log_listing uses it to choose which branch to log.
	 */
	private static boolean _bIsInitialized = false; 
	public static boolean getIsInitialized() {return _bIsInitialized;}

	private static boolean _bIsWantedBackCompatibilityForExternalStorage = false;
	public  static boolean getIsWantedBackCompatibilityForExternalStorage() {return _bIsWantedBackCompatibilityForExternalStorage;}

	private static boolean _log_enabled = true; 
	private static final String LOGTAG = tiHwSwInfo.class.getName();
	
	private static int 			_iEvaluatedValue_Manufacturer = tiHwSwInfo.MANUFACTURER_UNKNOWN;			
	public  static int 			getEvaluatedValue_Manufacturer()  		{ return _iEvaluatedValue_Manufacturer;}
	/**
	 * Returns the first spelling in the row for the evaluated id. For example, id 4 gives
	 * "SAMSUNG" even when the raw value was "samsung". The catch keeps "Unknown" if the id does
	 * not index into MANUFACTURER_strings.
	 */
	public  static String 		getEvaluatedValue_Manufacturer_String()  	{ 
		String sResult = MANUFACTURER_UNKNOWN_string[0]; 
		try { 
			sResult = MANUFACTURER_strings[_iEvaluatedValue_Manufacturer][0];
		}
		
		catch(Exception ex){
			
		}
		return sResult;}
	
	public final static String [] MODEL_UNKNOWN_string = {"Unknown"};
	/**
	 * Holds the raw Build.MODEL after Initialize. Because the field is public and not final,
	 * callers can overwrite it directly.
	 */
	public static String 		_sEvaluatedValue_Model = tiHwSwInfo.MODEL_UNKNOWN_string[0];
	public static String   		getEvaluatedValue_Model_String()	{ return _sEvaluatedValue_Model;}
	
	/**
	 * Starts at APIVERSION_UNKNOWN, so before Initialize the string getter returns "15".
	 */
	private static int 			_iEvaluatedValue_APIVersion = tiHwSwInfo.APIVERSION_UNKNOWN;
	public static int 			getEvaluatedValue_APIVersion()	   { return _iEvaluatedValue_APIVersion;}
	public static String 	    getEvaluatedValue_APIVersion_String() { return String.valueOf(getEvaluatedValue_APIVersion());}			
	
	
	/***************************************************************************************************************************************
	* values to be evaluated later 
	***************************************************************************************************************************************/
	private static boolean 		_bSupportsLayeredMode = false;
	/**
	 * Stays false until CheckLayeredModeSupport runs during Initialize.
	 */
	public static boolean 		getSupportsLayeredMode()   { return _bSupportsLayeredMode;}

	private static boolean 	    _bHasFrontCamera = false;
	public static boolean 	    getHasFrontCamera()   { return _bHasFrontCamera;}
	public static String        getHasFrontCamera_String()   { return _bHasFrontCamera == true ? "true" : "false";}

	private static boolean      _bHasBackCamera = false;
	public static boolean       getHasBackCamera()   { return _bHasBackCamera;}
	public static String        getHasBackCamera_String()   { return _bHasBackCamera == true ? "true" : "false";}

	private static int          _iNumberOfCameras = 0;
	public static int           getNumberOfCameras()   { return _iNumberOfCameras;}
	
	/**
	 * The getter returns this same map instance without copying it, and returns null before
	 * Initialize.
	 */
	private static Map<String, String> _mapSystemInfo = null;
	public  static Map<String, String> getSystemInfoMap()  		{ return _mapSystemInfo;}
	
		
	
	// ***********************************************************************************
	// * Access to raw values which came from os "build an version information"
	// ***********************************************************************************
	public static String 	    getRawInfo_android_os_Build_BOARD()   { return Build.BOARD;}
	public static String 	    getRawInfo_android_os_Build_BRAND()   { return Build.BRAND;}
	public static String 		getRawInfo_android_os_Build_CPU_ABI()   { return Build.CPU_ABI;}
	public static String 		getRawInfo_android_os_Build_DEVICE()   { return Build.DEVICE;}
	public static String 		getRawInfo_android_os_Build_DISPLAY()   { return Build.DISPLAY;}
	public static String 		getRawInfo_android_os_Build_FINGERPRINT()   { return Build.FINGERPRINT;}
	public static String 		getRawInfo_android_os_Build_HOST()   { return Build.HOST;}
	public static String 		getRawInfo_android_os_Build_ID()   { return Build.ID;}
	public static String 		getRawInfo_android_os_Build_MANUFACTURER()   { return Build.MANUFACTURER;}
	public static String 		getRawInfo_android_os_Build_MODEL()   { return Build.MODEL;}
	public static String 		getRawInfo_android_os_Build_PRODUCT()   { return Build.PRODUCT;}
	public static String 		getRawInfo_android_os_Build_TAGS()   { return Build.TAGS;}
	public static String 		getRawInfo_android_os_Build_TYPE()   { return Build.TYPE;}
	public static String 		getRawInfo_android_os_Build_USER()   { return Build.USER;}
	
	////////////////////////////////////////////////////////////////////////////////////////
	//
	// MANUFACTURERS
	//
	////////////////////////////////////////////////////////////////////////////////////////
	//
	public final static int MANUFACTURER_UNKNOWN = 0;
	/**
	 * In each manufacturer array, the first entry is the name that
	 * getEvaluatedValue_Manufacturer_String returns. Every entry is compared exactly against
	 * Build.MANUFACTURER.
	 */
	public final static String [] MANUFACTURER_UNKNOWN_string = {"Unknown"};
	//
	public final static int MANUFACTURER_SONYERICSSON = 1;
	public final static String [] MANUFACTURER_SONYERICSSON_string = {
		"SONYERICSSON",
		"Sony Ericsson" 
		};
	//
	public final static int MANUFACTURER_MOTOROLA = 2;
	public final static String [] MANUFACTURER_MOTOROLA_string = {
		"MOTOROLA",
		"Motorola" 
		};
	//
	public final static int MANUFACTURER_ACER = 3;
	public final static String [] MANUFACTURER_ACER_string = {
		"ACER",
		"Acer" 
		};
	//
	public final static int MANUFACTURER_SAMSUNG = 4;
	/**
	 * The comparison uses equals, which is case-sensitive, so every accepted capitalisation needs
	 * its own entry.
	 */
	public final static String [] MANUFACTURER_SAMSUNG_string = {
		"SAMSUNG",  
		"Samsung",
		"samsung"
		};
	//
	public final static int MANUFACTURER_LGE = 5;
	public final static String [] MANUFACTURER_LGE_string = {
		"LGE",  
		};
	//
	public final static int MANUFACTURER_TI = 6;
	public final static String [] MANUFACTURER_TI_string = {
		"TI",
		};
	//
	public final static int MANUFACTURER_HTC = 7;
	public final static String [] MANUFACTURER_HTC_string = {
		"HTC",  
		};
	//
	public final static int MANUFACTURER_SHARP = 8;
	public final static String [] MANUFACTURER_SHARP_string = {
		"SHARP",  
		};
	
	// Indexed by manufacturer id
	public final static String MANUFACTURER_strings [][] = {
		MANUFACTURER_UNKNOWN_string, 
		MANUFACTURER_SONYERICSSON_string, 
		MANUFACTURER_MOTOROLA_string, 
		MANUFACTURER_ACER_string, 
		MANUFACTURER_SAMSUNG_string, 
		MANUFACTURER_LGE_string,
		MANUFACTURER_TI_string,
		MANUFACTURER_HTC_string,
		MANUFACTURER_SHARP_string
		};

	/**
	 * Must stay in the same order as MANUFACTURER_strings, because EvaluateManufacturer maps row i
	 * to MANUFACTURER_ids[i]. Adding a manufacturer therefore needs a constant, a string array,
	 * and an entry at the same position in both tables.
	 */
	public final static int MANUFACTURER_ids [] = {
		MANUFACTURER_UNKNOWN, 
		MANUFACTURER_SONYERICSSON, 
		MANUFACTURER_MOTOROLA, 
		MANUFACTURER_ACER, 
		MANUFACTURER_SAMSUNG, 
		MANUFACTURER_LGE,
		MANUFACTURER_TI,
		MANUFACTURER_HTC,
		MANUFACTURER_SHARP
		};
	
	////////////////////////////////////////////////////////////////////////////////////////
	//
	// ANDROID VERSIONS
	//
	////////////////////////////////////////////////////////////////////////////////////////
	public final static int APIVERSION_1 = 1;
	public final static int APIVERSION_2 = 2;
	public final static int APIVERSION_3 = 3;
	public final static int APIVERSION_4 = 4;
	public final static int APIVERSION_5 = 5;
	public final static int APIVERSION_6 = 6;
	public final static int APIVERSION_7 = 7;
	public final static int APIVERSION_8 = 8;
	public final static int APIVERSION_9 = 9;
	public final static int APIVERSION_10 = 10;
	public final static int APIVERSION_11 = 11;
	public final static int APIVERSION_12 = 12;
	public final static int APIVERSION_13 = 13;
	public final static int APIVERSION_14 = 14;
	
	public final static int APIVERSION_LATEST_KNOWN = APIVERSION_14;
	/**
	 * Set one above the latest known level. Any ">=" test against a known level is therefore true
	 * for unknown versions too: for example, 15 >= APIVERSION_5 enables layered mode.
	 */
	public final static int APIVERSION_UNKNOWN = 15;
	
	
	
	
	/**
	 * Scans every row and every spelling without stopping early, so if a spelling appeared in two
	 * rows the later row would win. For example, raw "samsung" matches row 4, entry 2, which gives
	 * id 4. A raw value with no match leaves MANUFACTURER_UNKNOWN.
	 */
	private static void EvaluateManufacturer(){
		_iEvaluatedValue_Manufacturer = MANUFACTURER_UNKNOWN;
		
			String sManufacturer = getRawInfo_android_os_Build_MANUFACTURER();
		
		for (int i = 0; i < MANUFACTURER_strings.length;i++)
		{
			for (int ii = 0; ii < MANUFACTURER_strings[i].length;ii++){
				if (sManufacturer.equals(MANUFACTURER_strings[i][ii])){
						_iEvaluatedValue_Manufacturer = MANUFACTURER_ids[i];
					}
				}
			
		}
			
	}
	
	/**
	 * For example, SDK_INT 10 is stored as 10, while SDK_INT 21 is above APIVERSION_LATEST_KNOWN
	 * (14) and is stored as 15.
	 */
	private static void CheckAPIVersion(){
		
		int iAPIversion = Build.VERSION.SDK_INT;
		if ( (iAPIversion >= APIVERSION_1) && (iAPIversion <= APIVERSION_LATEST_KNOWN)) {
			_iEvaluatedValue_APIVersion = iAPIversion;
		}
		else {
			// API levels beyond the latest known one are reported as unknown
			_iEvaluatedValue_APIVersion = APIVERSION_UNKNOWN;
		}
	}
	
	/**
	 * Must run after CheckAPIVersion, because it reads the evaluated level. Level 4 leaves the
	 * flag false, while level 8 or the unknown value 15 sets it true. The flag is never reset to
	 * false here.
	 */
	private static void CheckLayeredModeSupport(){
	 
			if (_iEvaluatedValue_APIVersion >= APIVERSION_5){
				_bSupportsLayeredMode = true;
			}
			
		
	}
	
	private static void EvaluateModel(){
		
		_sEvaluatedValue_Model = getRawInfo_android_os_Build_MODEL();
		
	}
	
	
	/**
	 * Copies the tiCamera results into fields that CreateSystemInfoMap and log_listing read later,
	 * so it has to run before both of them.
	 */
	private static void CheckCamera(){
		_iNumberOfCameras = tiCamera.getNumberOfDisponibleCameras();
		_bHasFrontCamera = tiCamera.hasFrontCamera();
		_bHasBackCamera = tiCamera.hasBackCamera();
	}

    /**
     * Public and independent of the initialized flag. Before Initialize the context is null, so
     * only a mounted external storage directory can be returned.
     */
    public static String CheckExternalStorage(){

    	File writablePath = null;
		
		String state = android.os.Environment.getExternalStorageState();
		if (android.os.Environment.MEDIA_MOUNTED.equals(state))
		{
			// Public external storage is mounted
		 	writablePath = android.os.Environment.getExternalStorageDirectory ();
		}
		
		// Otherwise fall back to the application's private files directory
		if(writablePath == null && tiHwSwInfo.getContext() != null)
			writablePath = tiHwSwInfo.getContext().getFilesDir();
		
	    // Returns an empty string when storage is not mounted and no context is stored.
	    return writablePath != null ? writablePath.getAbsolutePath() : "";
    }
 
    
	

	/**
	 * Builds a new map on each call, with every value converted to a string, such as "false" for a
	 * missing front camera or "15" for an unknown API level. It must run after the other
	 * evaluation steps, or it records their defaults.
	 */
	private static void CreateSystemInfoMap(){
		 
		// create a map of system info, disponible via call to "getSystemInfoMap()"
		_mapSystemInfo = new HashMap<String, String>();
			
		// evaluated values
		_mapSystemInfo.put("system-name", "android" );
		_mapSystemInfo.put("android-api-version",  getEvaluatedValue_APIVersion_String());
		_mapSystemInfo.put("device-manufacturer", getEvaluatedValue_Manufacturer_String() );
		_mapSystemInfo.put("device-model", getEvaluatedValue_Model_String());
		
		_mapSystemInfo.put("number-of-cameras",  String.valueOf(getNumberOfCameras()) );
		_mapSystemInfo.put("has-front-camera",  getHasFrontCamera_String());
		_mapSystemInfo.put("has-back-camera",  getHasBackCamera_String());
		
		// raw build values
		_mapSystemInfo.put("android.os.Build.BOARD", getRawInfo_android_os_Build_BOARD());
		_mapSystemInfo.put("android.os.Build.BRAND", getRawInfo_android_os_Build_BRAND());
		_mapSystemInfo.put("android.os.Build.CPU_ABI", getRawInfo_android_os_Build_CPU_ABI());
		_mapSystemInfo.put("android.os.Build.DEVICE", getRawInfo_android_os_Build_DEVICE());
		_mapSystemInfo.put("android.os.Build.DISPLAY", getRawInfo_android_os_Build_DISPLAY());
		_mapSystemInfo.put("android.os.Build.FINGERPRINT", getRawInfo_android_os_Build_FINGERPRINT());
		_mapSystemInfo.put("android.os.Build.HOST", getRawInfo_android_os_Build_HOST());
		_mapSystemInfo.put("android.os.Build.ID", getRawInfo_android_os_Build_ID());
		_mapSystemInfo.put("android.os.Build.MANUFACTURER", getRawInfo_android_os_Build_MANUFACTURER());
		_mapSystemInfo.put("android.os.Build.MODEL", getRawInfo_android_os_Build_MODEL());
		_mapSystemInfo.put("android.os.Build.PRODUCT", getRawInfo_android_os_Build_PRODUCT());
		_mapSystemInfo.put("android.os.Build.TAGS", getRawInfo_android_os_Build_TAGS());
		_mapSystemInfo.put("android.os.Build.TYPE", getRawInfo_android_os_Build_TYPE());
		_mapSystemInfo.put("android.os.Build.USER", getRawInfo_android_os_Build_USER());
		
	}
	
	
	/**
	 * Only the context assignment happens on every call. The flag is set before log_listing so
	 * that the full listing is logged instead of the "not yet intialized" message.
	 */
	public static void Initialize(Context ctx) {

		_ctx = ctx; // remember context for sdcard evaluation
		
		// evaluate only once
		if (!_bIsInitialized) {

			// Evaluate the manufacturer to act with hardware-specific stuff later.
			EvaluateManufacturer();

			// Evaluate the "model" for the same reason, but more in detail.
			EvaluateModel();

			// Evaluate the API version to be able to branch on it later.
			CheckAPIVersion();

			// Check if the actual platform supports the "layered mode".
			CheckLayeredModeSupport();

			// Check the disponible camera(s).
			CheckCamera();

			// Make the information disponible as a map.
			CreateSystemInfoMap();

			_bIsInitialized = true;
			log_listing();
		}
	}
	

	/**
	 * Requires both parts to match exactly. The evaluated manufacturer id must equal
	 * manufacturerID, and the raw model string must equal modelAsString, case included. For
	 * example, (MANUFACTURER_SAMSUNG, "X") is true only when Build.MANUFACTURER matched the
	 * Samsung row and Build.MODEL is exactly "X". Before Initialize the id is 0 and the model is
	 * "Unknown".
	 */
	public static boolean isActualDeviceOf(int manufacturerID, String modelAsString){
		boolean bResult = false;
		
		if ( getEvaluatedValue_Manufacturer() == manufacturerID ){
			if (getEvaluatedValue_Model_String().equals(modelAsString)){
						bResult = true;
					}
				}

		return bResult;
	}
	
	/**
	 * Does nothing when logging is disabled. Otherwise it logs either a warning or the evaluated
	 * values followed by the whole map.
	 */
	public static void log_listing(){
		if (_log_enabled) {
			
			if (!_bIsInitialized){
				
				Log.i(LOGTAG, "HW / SW info not yet intialized. Thus, can't make listing.");
				
			}
			else {
				
				Log.i(LOGTAG, "Lising system information:");
				Log.i(LOGTAG, "    Android API version  = " + getEvaluatedValue_APIVersion_String());
				// Appends the raw value in parentheses only when it differs from the evaluated
				// name. For example, raw "Samsung" is logged as "SAMSUNG(Samsung)".
				Log.i(LOGTAG, "    Device Manufacturer  = " + getEvaluatedValue_Manufacturer_String() +  (getEvaluatedValue_Manufacturer_String().equals(getRawInfo_android_os_Build_MANUFACTURER()) ? "" : "(" + getRawInfo_android_os_Build_MANUFACTURER() + ")" ));
				Log.i(LOGTAG, "    Device Model         = " + getEvaluatedValue_Model_String()        +  (getEvaluatedValue_Model_String().equals(getRawInfo_android_os_Build_MODEL()) ? "" : "(" + getRawInfo_android_os_Build_MODEL() + ")" ));								
				Log.i(LOGTAG, "    Number Of Cameras    = " + String.valueOf(getNumberOfCameras()));								
				Log.i(LOGTAG, "    Has Front Camera     = " + getHasFrontCamera_String());				
				Log.i(LOGTAG, "    Has Back Camera      = " + getHasBackCamera_String());				
				Log.i(LOGTAG, "Lising system information disponible via getSystemInfo():" );				
				// Entries come out in HashMap iteration order, not in the order they were put.
				for(Map.Entry<String, String> entry : getSystemInfoMap().entrySet()){
					Log.i(LOGTAG, "    "  +  entry.getKey() + "=" + entry.getValue()  );
				}
				Log.i(LOGTAG, "Lising system information: done.");
			}
		}
	}

	
	
	// A software renderer ("PixelFlinger") means no GPU is present
	public static boolean check_gpu(GL10 gl){
		// Defaults to true, so any renderer string that does not contain "PixelFlinger" counts as
		// having a GPU. The substring test is case-sensitive.
		boolean retorno = true;
		String renderer = gl.glGetString(GL10.GL_RENDERER);
	
		Log.e("INFO","tiHwSwInfo : GL10 : extensions " + renderer);
		if(renderer.contains("PixelFlinger")){
			Log.e("ERROR","tiHwSwInfo: no GPU detected (GL_RENDERER is PixelFlinger), can not be render fast 3D, leaving.");
			retorno=false;
		}
		return retorno;
	}
}
