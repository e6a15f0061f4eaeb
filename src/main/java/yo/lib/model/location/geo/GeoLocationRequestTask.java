package yo.lib.model.location.geo;

import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.util.Timer;
import yo.lib.model.location.LocationInfo;

/**
 * One request for the device's location and the location info found for it. It makes the
 * monitor watch until the info is known, an error comes, or timeoutMs (0: none) passes.
 */
public class GeoLocationRequestTask extends Task {
	public LocationInfo locationInfo;
	public long timeoutMs;
	private final GeoLocationMonitor myMonitor;
	/**
	 * The last device fix the task got.
	 */
	private android.location.Location myLastLocation;
	private Timer myTimeoutTimer;

	public GeoLocationRequestTask(GeoLocationMonitor monitor) {
		myMonitor = monitor;
	}

	@Override
	protected void doStart() {
		// A timeoutMs of 0 starts no timer, so the task can wait for ever.
		if (timeoutMs != 0) {
			myTimeoutTimer = new Timer(timeoutMs, 1);
			myTimeoutTimer.onTick.add(onTimeout);
			myTimeoutTimer.start();
		}
		// While the task is listed, the monitor keeps watching; doFinish takes it out again.
		myMonitor.addRequestTask(this);
	}

	private final EventListener onTimeout = new EventListener() {
		@Override
		public void onEvent(Event e) {
			errorFinish(new RsError("timeout", RsLocale.get("Location is not detected")));
		}
	};

	/**
	 * The info found for the device's location, or the error.
	 */
	public void onLocationDetectionFinish(android.location.Location location, LocationInfo info, RsError error) {
		// A result that arrives after a timeout or a cancel is dropped.
		if (isFinished()) return;
		// A null location keeps the fix from onLocationCoordinatesReceived.
		if (location != null) myLastLocation = location;
		// The info is stored even when the task finishes with an error.
		locationInfo = info;
		if (error != null) errorFinish(error);
		else done();
	}

	/**
	 * A device fix, before its location info is known.
	 */
	public void onLocationCoordinatesReceived(android.location.Location location) {
		myLastLocation = location;
	}

	@Override
	protected void doFinish(TaskEvent e) {
		// The timer is disposed on every finish, including the timeout's own, so it cannot end the
		// task twice.
		if (myTimeoutTimer != null) myTimeoutTimer.dispose();
		myMonitor.removeRequestTask(this);
	}
}
