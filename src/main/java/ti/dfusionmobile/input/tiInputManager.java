/*
 * Bridges Android input hardware to the tiInterface singleton: the constructor fetches the sensor
 * and location services and creates one listener per source, register hands this manager to
 * tiInterface and keeps the view, and the acquire methods switch each source on or off. While a
 * source is on, its listener turns each platform callback into an SDK_instance...AddEvent call,
 * dropping events until tiInterface.isReady(). Per-source flags record what is registered, so a
 * repeated acquire call with the same value does nothing and returns false. register must come
 * before acquireGps(true), which posts its registration to the stored view.
 */
package ti.dfusionmobile.input;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

import ti.dfusionmobile.tiInterface;

public class tiInputManager {
	
	private static final String LOGTAG = tiInputManager.class.getName();
	
	/* Private variables */
	private boolean _gpsIsActivated = false;
	/**
	 * The accelerometer and compass flags hold the return of registerListener, so they stay false
	 * on a device without that sensor.
	 */
	private boolean _accelerometerIsActivated = false;
	private boolean _compassIsActivated = false;
	private boolean _touchScreenIsActivated = false;	
	private Context _ctx;
	/**
	 * Null until register is called; acquireGps(true) posts to it, so register must run first.
	 */
	private View _view;
	private tiGpsStatusListener _gpsStatusListener;
	private tiLocationListener _locationListener;
	private tiAccelerometerListener _accelerometerListener;
	private tiCompassListener _compassListener;
	private SensorManager _sensorManager;
	private LocationManager _locationManager;

	public tiInputManager(Context ctx) {
		_ctx = ctx;
		// Each listener is created once and reused, so the later remove and unregister calls pass
		// the same objects that were registered.
		_gpsStatusListener = new tiGpsStatusListener();
		_locationListener = new tiLocationListener();
		_accelerometerListener = new tiAccelerometerListener();
		_compassListener = new tiCompassListener();
		
		_sensorManager = (SensorManager) _ctx.getSystemService(Context.SENSOR_SERVICE);
		_locationManager = (LocationManager)_ctx.getSystemService(Context.LOCATION_SERVICE);
		
	}
	
	public void register(View v) {
		tiInterface.getInstance().SDK_instanceRegisterInputManager(this, "ti/dfusionmobile/input/tiInputManager");
		_view = v;
	}
	
	public boolean keyboardAvailableOnDevice() {
		// Any keyboard type other than none counts; a 12-key keypad also gives true.
		return (_ctx.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS);
	}
	
	public boolean gpsAvailableOnDevice() {
		// getProviders(true) lists enabled providers of any kind, so an enabled network provider
		// alone makes this true.
		List<String> providers = _locationManager.getProviders(true);
		return (!providers.isEmpty());
	}

	public boolean compassAvailableOnDevice() {
		return !_sensorManager.getSensorList(Sensor.TYPE_ORIENTATION).isEmpty();
	}
	
	public boolean accelerometerAvailableOnDevice() {
		return !_sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty();
	}
	
	// Calling this method forces all TI based devices to unregister
	// User should re-acquire devices
	public void unacquireAllDevices() {
		// Each call below does nothing for a source that is already off, so this may be called at
		// any time, even twice in a row.
		acquireGps(false);
		acquireAccelerometer(false);
		acquireCompass(false);
		acquireTouchScreen(false);
	}
	
	// Returns true if there was a change of state
	public boolean acquireTouchScreen(boolean enable) {
		boolean result = false;
		
		// Touch input has no platform registration; only the flag changes, so
		// acquireTouchScreen(true) twice returns true, then false.
		if(enable != _touchScreenIsActivated) {
			_touchScreenIsActivated = enable;
			result = true;
		}
		
		return result;
	}
	
	public boolean isTouchScreenAcquired() {
		return _touchScreenIsActivated;
	}
	
	// Returns true if there was a change of state
	public boolean acquireGps(boolean enable) {
		boolean result = false;
		
		if(enable && !_gpsIsActivated) {
			List<String> list = _locationManager.getAllProviders();
			for(String provider : list) {
				Log.i(LOGTAG,"Location provider: "+provider);
			}
			
			// get the best provider
			Criteria c = new Criteria();
			// An empty Criteria sets no requirements, and false lets getBestProvider choose a
			// disabled provider as well.
			final String bestProvider = _locationManager.getBestProvider(c, false);
														    
			Log.i(LOGTAG, "BEST Provider:" + bestProvider );
			// The cached fix is sent at once, before any update arrives; latitude, longitude and
			// altitude are narrowed to float and getAccuracy fills both final arguments.
			Location l = _locationManager.getLastKnownLocation(bestProvider);
			if(null != l) {
				Log.e(LOGTAG,"GPS got : latitude:"+l.getLatitude()+" longitude:"+l.getLongitude());
				if (tiInterface.isReady()){
		        	tiInterface.getInstance().SDK_instanceInputLocationAddEvent(
		        			l.getTime(), 
		        			(float)l.getLatitude(),
		        			(float)l.getLongitude(), 
		        			(float)l.getAltitude(), 
		        			l.getBearing(), 
		        			l.getSpeed(), 
		        			l.getAccuracy(),
		        			l.getAccuracy());
				}
			}
            
			// register for location updates on the view's thread
			_view.post(new Runnable() {
				
				public void run() {
					_locationManager.addGpsStatusListener(_gpsStatusListener);
		            try {
		            	// Updates come at most every 500 ms and only after a move of at least 1
		            	// metre.
		            	_locationManager.requestLocationUpdates(
		            		bestProvider, 
		            		500, 1,
		            		_locationListener);
		            	// The flag is set only here, after registration succeeds, so it can still
		            	// be false after acquireGps has already returned true.
		            	_gpsIsActivated = true;
		            } catch (Exception e) {
		            	Log.e(LOGTAG, "requestLocationUpdates: exception: " + e);
		            	// On failure the flag stays false, so acquireGps(false) skips removal and
		            	// a later acquireGps(true) tries again.
		            	_gpsIsActivated = false;
		            }
				}
			});
			
			// Reports the requested change, not its outcome, since the posted registration has not
			// run yet.
			result = true;
		} else if(!enable && _gpsIsActivated) {
			// Unregistering is skipped when the flag is false, that is when nothing was registered.
			_locationManager.removeGpsStatusListener(_gpsStatusListener);
            _locationManager.removeUpdates(_locationListener);
			_gpsIsActivated = false;
			
			result = true;
		}
		
		return result;
	}
	
	// Returns true if there was a change of state
	public boolean acquireAccelerometer(boolean enable) {
		boolean result = false;
		
		if(enable && !_accelerometerIsActivated) {
			// registerListener returns false when no accelerometer exists; flag and result then
			// stay false, so enabling reports no change.
			_accelerometerIsActivated = _sensorManager.registerListener(
	    			_accelerometerListener, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_NORMAL);
			result = _accelerometerIsActivated;
		} else if(!enable && _accelerometerIsActivated) {
			_sensorManager.unregisterListener(_accelerometerListener);
			_accelerometerIsActivated = false;
			
			result = true;
		}
		
		return result;
	}
	
	// Returns true if there was a change of state
	public boolean acquireCompass(boolean enable) {
		// Starts true so the disable branch reports a change without setting it; the enable branch
		// and the else branch overwrite it.
		boolean result = true;
		
		if(enable && !_compassIsActivated) { 
			_compassIsActivated = _sensorManager.registerListener(
	    			_compassListener, SensorManager.SENSOR_ORIENTATION, SensorManager.SENSOR_DELAY_NORMAL);
			result = _compassIsActivated;
		} else if (!enable && _compassIsActivated) {
			_sensorManager.unregisterListener(_compassListener);
			_compassIsActivated = false;
		} else {
			result = false;
		}
		
		return result;
	}
	 
	private class tiCompassListener implements SensorListener
	{
		public void onAccuracyChanged(int sensor, int accuracy) 
		{
		}
		public void onSensorChanged(int sensor, float[] values) 
		{
			// The sensor id is checked before use; the three orientation values go out in X, Y, Z
			// order and are dropped while tiInterface is not ready.
			if (sensor == SensorManager.SENSOR_ORIENTATION) 
			{
				if (tiInterface.isReady())			
					tiInterface.getInstance().SDK_instanceInputCompassAddEvent(
						values[SensorManager.DATA_X], 
						values[SensorManager.DATA_Y], 
						values[SensorManager.DATA_Z]);			
			}
		}
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
		public void onSensorChanged(SensorEvent event) {
		}
	}

	private class tiAccelerometerListener implements SensorListener
	{
		@Override
		public void onAccuracyChanged(int sensor, int accuracy) 
		{
		}
		@Override
		public void onSensorChanged(int sensor, float[] values) 
		{
			// Same filtering as the compass listener; the three axis readings go to
			// SDK_instanceInputAccellAddEvent unchanged.
			if (sensor == SensorManager.SENSOR_ACCELEROMETER) 
			{
				if (tiInterface.isReady())
				    tiInterface.getInstance().SDK_instanceInputAccellAddEvent(
						values[SensorManager.DATA_X], 
						values[SensorManager.DATA_Y], 
						values[SensorManager.DATA_Z]);			  
			}
		}
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
		public void onSensorChanged(SensorEvent event) {
		}
	}
	
	// Passes each location update on to tiInterface via SDK_instanceInputLocationAddEvent
	private class tiLocationListener implements LocationListener {
		
		/**
		 * These fields keep only the latest fix and are read just by the log line below.
		 */
		private double longitude;
		private double latitude;
		private String provider;
		
		public void onLocationChanged(Location location) {
			updateWithNewLocation(location);
		}

		private void updateWithNewLocation(Location location) {
			this.longitude = location.getLongitude();
			this.latitude = location.getLatitude();
			this.provider = location.getProvider();			
			Log.d(LOGTAG, "sensorChanged [GPS] longitude=" + this.longitude + " latitude=" +this. latitude + " from provider:" + this.provider);
			// Same conversion as the cached fix in acquireGps: doubles narrowed to float, accuracy
			// sent twice.
			if (tiInterface.isReady()){
	        	tiInterface.getInstance().SDK_instanceInputLocationAddEvent(
	        			location.getTime(), 
	        			(float)location.getLatitude(),
	        			(float)location.getLongitude(), 
	        			(float)location.getAltitude(), 
	        			location.getBearing(), 
	        			location.getSpeed(), 
	        			location.getAccuracy(),
	        			location.getAccuracy());
			}
		}
		
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}

		public void onProviderEnabled(String provider) {
			// The flag tells that the listeners are registered, which they are while this listener
			// is called; a disabled provider leaves it set, so acquireGps(false) still unregisters.
			Toast.makeText(_ctx, "Gps Enabled", Toast.LENGTH_SHORT).show();
			_gpsIsActivated = true;

		}
		
		public void onProviderDisabled(String provider) {
			// Only a Toast; the flag and the registration stay as they are.
			Toast.makeText(_ctx, "Gps Disabled", Toast.LENGTH_SHORT).show();
		}
	}
	
	private class tiGpsStatusListener implements GpsStatus.Listener {
		public void onGpsStatusChanged(int event) {
			if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS){
	            // A new GpsStatus is fetched on every satellite event.
	            GpsStatus status = _locationManager.getGpsStatus(null);
	            Iterable<GpsSatellite> satellites = status.getSatellites();
	            Iterator<GpsSatellite> satelliteIterator = satellites.iterator();

	            // An if rather than a loop, so only the first satellite's signal-to-noise ratio is
	            // logged, and nothing when none are listed.
	            if(satelliteIterator.hasNext()) {
	            	GpsSatellite satellite = satelliteIterator.next();
					Log.v(LOGTAG, 
							"Location - onGpsStatusChange: Satellites:" + satellite.getSnr());
	            }
			}

			if (event == GpsStatus.GPS_EVENT_STARTED) {
				Log.v(LOGTAG,
						"Location - onGpsStatusChange Event GPS Started!");
			}
		}
	}
}
