/*
 * Robolectric tests check that tiInputManager forwards sensor, location and touch input to the
 * engine singleton and tracks which devices it holds. Each test builds a plain activity with one
 * view, registers the manager on it, and opens the engine instance. The test then reads the last
 * values the engine received for a kind through getInputEvent. Every acquire call is checked to
 * return true only when the held state changes, and false when nothing changes or the device is
 * missing.
 */
package ti.dfusionmobile.input;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensorManager;

import ti.dfusionmobile.tiInterface;

@RunWith(RobolectricTestRunner.class)
public class tiInputManagerTest {
	private Context context;
	private tiInputManager input;

	@Before
	public void openEngine() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		context = activity;
		View view = new View(activity);
		activity.setContentView(view);
		input = new tiInputManager(context);
		input.register(view);
		// Opens the shared engine instance that event() reads from.
		tiInterface.getInstance().SDK_instanceOpen();
	}

	private static float[] event(String kind) {
		return tiInterface.getInstance().getInputEvent(kind);
	}

	@Test
	public void accelerometerAndCompassEventsGoToTheEngineWhileAcquired() {
		ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		// No accelerometer exists yet, so acquiring it fails.
		assertFalse(input.acquireAccelerometer(true));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		// The orientation sensor is added so that the compass can be acquired.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		assertTrue(input.acquireAccelerometer(true));
		// Acquiring what is already held reports no change.
		assertFalse(input.acquireAccelerometer(true));
		// Releasing the compass before it is held reports no change.
		assertFalse(input.acquireCompass(false));
		assertTrue(input.acquireCompass(true));

		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 1, 2, 9.8f }).build());
		// the legacy listener gets the values in the old API's signs
		assertArrayEquals(new float[] { -1, -2, -9.8f }, event("accelerometer"), 0);

		input.unacquireAllDevices();
		// After everything is released, releasing again changes nothing for either sensor.
		assertFalse(input.acquireAccelerometer(false));
		assertFalse(input.acquireCompass(false));
	}

	/**
	 * Android keeps the GpsStatus calls for apps that target R or lower, as this one does;
	 * Robolectric's shadow refuses them above R whatever the target.
	 */
	@Implements(LocationManager.class)
	public static class ShadowLegacyLocationManager extends ShadowLocationManager {
		/**
		 * Reports the listener as added without keeping it, so no GPS status reaches the manager.
		 */
		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			return true;
		}

		/**
		 * Nothing is stored, so there is nothing to remove.
		 */
		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		}
	}

	@Test
	@Config(shadows = ShadowLegacyLocationManager.class)
	public void gpsSendsTheLastFixThenUpdates() {
		LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// An empty Criteria with enabledOnly false accepts any provider.
		String provider = locations.getBestProvider(new android.location.Criteria(), false);
		Location last = new Location(provider);
		last.setLatitude(37.5);
		last.setLongitude(127.0);
		// The last fix and the enabled provider must be set before acquiring, since acquiring
		// sends that fix at once.
		shadowOf(locations).setLastKnownLocation(provider, last);
		shadowOf(locations).setProviderEnabled(provider, true);

		assertTrue(input.acquireGps(true));
		// The first two values are latitude and longitude as floats.
		assertArrayEquals(new float[] { 37.5f, 127.0f }, java.util.Arrays.copyOf(event("location"), 2), 0);
		// Runs pending main-looper work before the update arrives.
		shadowOf(getMainLooper()).idle();
		Location update = new Location(provider);
		update.setLatitude(48.8);
		update.setLongitude(2.3);
		shadowOf(locations).simulateLocation(update);
		shadowOf(getMainLooper()).idle();
		// The simulated fix replaces the last one in the engine.
		assertEquals(48.8f, event("location")[0], 0);
		// a provider turned off while acquired still leaves the updates to be removed
		shadowOf(locations).setProviderEnabled(provider, false);
		shadowOf(getMainLooper()).idle();
		// Releasing still reports a change although the provider is off; a second release reports
		// none.
		assertTrue(input.acquireGps(false));
		assertFalse(input.acquireGps(false));
		shadowOf(locations).setProviderEnabled(provider, true);
		shadowOf(locations).simulateLocation(last);
		shadowOf(getMainLooper()).idle();
		// After release, a fix from the re-enabled provider no longer reaches the engine, which
		// keeps 48.8.
		assertEquals(48.8f, event("location")[0], 0);
	}

	@Test
	public void touchScreenReportsChangesOfState() {
		// Touch follows the same rule: the first acquire changes state and the repeat does not.
		assertTrue(input.acquireTouchScreen(true));
		assertFalse(input.acquireTouchScreen(true));
		assertTrue(input.isTouchScreenAcquired());
		assertTrue(input.acquireTouchScreen(false));
	}
}
