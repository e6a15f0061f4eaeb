package yo.host.job;

import android.app.job.JobParameters;
import android.os.PersistableBundle;

import yo.host.Host;
import yo.host.location.ForegroundLocationInfoDownloader;
import yo.lib.model.location.LocationInfoDownloadTask;

/**
 * The scheduled download of the location info of a device fix (extras latitude, longitude),
 * handed to the geo location monitor; the job ends once the options are saved.
 */
public class DownloadGeoLocationInfoJobService extends TaskJobService<LocationInfoDownloadTask> {
	@Override
	protected LocationInfoDownloadTask createTask(JobParameters params) {
		PersistableBundle extras = params.getExtras();
		// A missing extra reads as 0.0. The download is forced (true).
		LocationInfoDownloadTask task = ForegroundLocationInfoDownloader.createTask(extras.getDouble("latitude"), extras.getDouble("longitude"), true);
		task.setName("DownloadGeoLocationInfoJobService");
		return task;
	}

	@Override
	protected void onTaskFinish(JobParameters params, LocationInfoDownloadTask task) {
		// Only a successful download reaches the monitor; an error makes the job retry. The
		// coordinates come from the same extras the task was made from.
		if (task.isSuccess()) {
			PersistableBundle extras = params.getExtras();
			Host.getInstance().getModel().getLocationManager().getGeoLocationMonitor().onLocationInfoKnown(extras.getDouble("latitude"), extras.getDouble("longitude"), task.getInfo());
		}
	}
}
