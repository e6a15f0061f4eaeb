package yo.host.control;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import rs.lib.RsSystem;
import rs.lib.event.Signal;

/**
 * Detects the shake of the device with the accelerometer while enabled, and tells onShake. The
 * sensitivity (0: off, to 1) sets how hard the shake must be: the acceleration must pass
 * 3 g - 2 g * sensitivity; shakes closer than a second count as one.
 */
public class HostState {
	private static final long SHAKE_INTERVAL_MS = 1000;
	public final Signal onShake = new Signal();
	private float mySensitivity;
	private boolean myIsEnabled;
	private long myLastShakeMs;

	private final SensorEventListener mySensorListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			// A sensitivity of 0 or below turns detection off even while the listener is
			// registered.
			if (mySensitivity <= 0) return;
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			// This is the size of the acceleration in g; a device at rest reads about 1.
			double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
			// Sensitivity 0.5 needs 2 g; sensitivity 1 needs 1 g.
			if (g < 3 - 2 * mySensitivity) return;
			long now = System.currentTimeMillis();
			// The first shake always passes, since myLastShakeMs starts at 0.
			if (now - myLastShakeMs < SHAKE_INTERVAL_MS) return;
			myLastShakeMs = now;
			onShake.dispatch(null);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	public void setEnabled(boolean value) {
		// Repeating the same value never registers the listener twice.
		if (myIsEnabled == value) return;
		myIsEnabled = value;
		SensorManager manager = (SensorManager) RsSystem.getInstance().getContext().getSystemService(Context.SENSOR_SERVICE);
		// The flag is kept even when there is no sensor service, so nothing is detected.
		if (manager == null) return;
		if (value) {
			Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// On a device without an accelerometer, nothing is registered.
			if (sensor != null) manager.registerListener(mySensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
		} else {
			manager.unregisterListener(mySensorListener);
		}
	}

	public void setSensitivity(float value) {
		mySensitivity = value;
	}
}
