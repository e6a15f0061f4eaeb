/*
 * Keeps at most one download task. download cancels the previous task, records the fix and starts
 * a new task. That task's finish listener passes a successful result to the geo location monitor.
 * The static createTask is also what the scheduled job uses.
 */
package yo.host.location;

import android.content.Context;
import android.location.Location;

import java.util.LinkedHashMap;
import java.util.Map;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.TaskEvent;
import yo.host.Host;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.server.YoServer;

/**
 * Downloads the location info of a device fix in this process, and hands it to the geo location
 * monitor.
 */
public class ForegroundLocationInfoDownloader extends LocationInfoDownloader {
	/**
	 * The remote config's answer to RemoteConfigController.isAggressiveBackgroundDownloadAllowed(),
	 * set before each download.
	 */
	public boolean aggressiveBackgroundDownloadAllowed;
	private final Context myContext;
	private LocationInfoDownloadTask myTask;
	private Location myRequestLocation;

	private final EventListener onTaskFinish = new EventListener() {
		@Override
		public void onEvent(Event e) {
			LocationInfoDownloadTask task = (LocationInfoDownloadTask) ((TaskEvent) e).getTask();
			// Drops the finish event of a task that was replaced or cancelled, since cancel clears
			// myTask before cancelling.
			if (task != myTask) return;
			myTask = null;
			if (!task.isSuccess()) return;
			GeoLocationMonitor monitor = Host.getInstance().getModel().getLocationManager().getGeoLocationMonitor();
			// Here myRequestLocation is still the fix of this task, because download sets it
			// before starting the task.
			monitor.onLocationInfoKnown(myRequestLocation.getLatitude(), myRequestLocation.getLongitude(), task.getInfo());
		}
	};

	public ForegroundLocationInfoDownloader(Context context) {
		myContext = context;
	}

	/**
	 * A task that downloads the server's info of the place at the coordinates into
	 * LocationInfoCollection.
	 */
	public static LocationInfoDownloadTask createTask(final double latitude, final double longitude, boolean isForced) {
		// The request has no id: the place is given by the coordinates that the overridden
		// createUrl puts in the query.
		ServerLocationInfoRequest request = new ServerLocationInfoRequest(null);
		request.setForceUpdate(isForced);
		request.clientItem = "geoLocation";
		LocationManager lm = Host.getInstance().getModel().getLocationManager();
		return new LocationInfoDownloadTask(request, lm) {
			@Override
			protected String createUrl() {
				// A LinkedHashMap keeps the query in the order lat, lon, clientItem.
				Map<String, String> query = new LinkedHashMap<>();
				query.put("lat", LocationManager.formatEarthCoordinate(latitude));
				query.put("lon", LocationManager.formatEarthCoordinate(longitude));
				query.put("clientItem", "geoLocation");
				return YoServer.geti().createUrl("location", query);
			}
		};
	}

	@Override
	public Location getRequestLocation() {
		return myRequestLocation;
	}

	@Override
	public void download(Location location, boolean isForced) {
		cancel();
		myRequestLocation = location;
		myTask = createTask(location.getLatitude(), location.getLongitude(), isForced);
		myTask.setName("ForegroundLocationInfoDownloader");
		myTask.onFinishSignal.add(onTaskFinish);
		myTask.start();
	}

	@Override
	public void cancel() {
		if (myTask == null) return;
		LocationInfoDownloadTask task = myTask;
		// myTask is cleared before task.cancel(), so the finish event that the cancel raises fails
		// the task != myTask check and reports nothing.
		myTask = null;
		task.cancel();
	}

	@Override
	public boolean isInProgress() {
		// True from the start of a download until its task finishes (onTaskFinish clears myTask)
		// or is cancelled.
		return myTask != null;
	}

	/**
	 * The location the running or last download gives the info of: the request's.
	 */
	@Override
	public Location getResultLocation() {
		return myRequestLocation;
	}

	public void dispose() {
		cancel();
	}
}
