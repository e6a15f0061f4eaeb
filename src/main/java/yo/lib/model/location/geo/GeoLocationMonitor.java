package yo.lib.model.location.geo;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import rs.lib.event.Signal;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;

/**
 * Watches the device's location while someone needs it: a watcher (requestWatching /
 * releaseWatching) or a pending GeoLocationRequestTask. The platform part (updateWatching,
 * doLocationInfoKnown) is the subclass's; it dispatches onLastGeoLocationChange when the geo home
 * changed.
 */
public abstract class GeoLocationMonitor {
	/**
	 * At most this many previous location ids are kept; once there are more, the oldest is
	 * dropped.
	 */
	private static final int MAX_LAST_LOCATION_IDS = 10;
	public static boolean TRACE = false;
	public static boolean DEBUG_MOCK_LOCATIONS = false;
	public static boolean DEBUG_LOCATION = false;
	public static double debugLatitude = Double.NaN;
	public static double debugLongitude = Double.NaN;

	public final Signal onLastGeoLocationChange = new Signal();
	protected Context myContext;
	protected LocationManager myLocationManager;
	protected android.location.Location myAndroidLocation;
	protected LocationInfo myLocationInfo;
	protected int myWatchingRequestCount;
	protected List<GeoLocationRequestTask> myLocationRequestTasks = new ArrayList<>();
	private final ArrayList<String> myLastLocationIds = new ArrayList<>();

	public GeoLocationMonitor(LocationManager locationManager, Context context) {
		myLocationManager = locationManager;
		myContext = context;
	}

	/**
	 * Each requestWatching needs one releaseWatching, because updateWatching decides from the
	 * count.
	 */
	public void requestWatching() {
		myWatchingRequestCount++;
		updateWatching();
	}

	public void releaseWatching() {
		myWatchingRequestCount--;
		updateWatching();
	}

	/**
	 * The ids the geo home had before, the newest last.
	 */
	public ArrayList<String> getLastLocationIds() {
		// This is the list itself, so changes the caller makes change the monitor's own list.
		return myLastLocationIds;
	}

	/**
	 * Where the location info found for a device fix arrives (null when none was found). The id
	 * the geo home had so far joins the last location ids.
	 */
	public void onLocationInfoKnown(double latitude, double longitude, LocationInfo info) {
		String previousId = myLocationManager.getGeoLocationInfo().getLocationId();
		// Nothing is recorded when no info was found, when the geo home had no id, or when the
		// home stays the same.
		if (info != null && previousId != null && !previousId.equals(info.getId())) {
			// Removing the id before adding it keeps each id once and moves it to the end.
			// Example: [A, B, C] with A leaving gives [B, C, A].
			myLastLocationIds.remove(previousId);
			myLastLocationIds.add(previousId);
			// With 11 ids, the one at index 0 (the oldest) goes.
			if (myLastLocationIds.size() > MAX_LAST_LOCATION_IDS) myLastLocationIds.remove(0);
		}
		// This runs after the list is updated, so the subclass already sees the old id there.
		doLocationInfoKnown(latitude, longitude, info);
	}

	/**
	 * Cancels the pending request tasks.
	 */
	public void dispose() {
		// The loop runs over a copy because a finishing task takes itself out of
		// myLocationRequestTasks.
		for (GeoLocationRequestTask task : new ArrayList<>(myLocationRequestTasks)) {
			task.cancel();
		}
		onLastGeoLocationChange.removeAll();
	}

	void addRequestTask(GeoLocationRequestTask task) {
		myLocationRequestTasks.add(task);
		updateWatching();
	}

	void removeRequestTask(GeoLocationRequestTask task) {
		// updateWatching runs only when the task was listed, so removing it a second time does
		// nothing.
		if (myLocationRequestTasks.remove(task)) updateWatching();
	}

	/**
	 * Starts or stops the device's location updates as the watchers and tasks need.
	 */
	protected abstract void updateWatching();

	/**
	 * Takes the info found for a fix: sets the geo home and tells the waiting tasks.
	 */
	protected abstract void doLocationInfoKnown(double latitude, double longitude, LocationInfo info);
}
