package yo.host.job;

import android.app.job.JobParameters;
import android.os.PersistableBundle;

import yo.host.Host;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.ServerLocationInfoRequest;

/**
 * The scheduled download of a location's info (extras resolvedId, clientItem), fresh from the
 * server, into LocationInfoCollection; the job ends once the options are saved.
 */
public class DownloadLocationInfoJobService extends TaskJobService<LocationInfoDownloadTask> {
	@Override
	protected LocationInfoDownloadTask createTask(JobParameters params) {
		PersistableBundle extras = params.getExtras();
		// A missing "resolvedId" or "clientItem" extra reads as null.
		ServerLocationInfoRequest request = new ServerLocationInfoRequest(extras.getString("resolvedId"));
		// The info is asked of the server even when it is already known.
		request.setForceUpdate(true);
		request.clientItem = extras.getString("clientItem");
		LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, Host.getInstance().getModel().getLocationManager());
		task.setName("DownloadLocationInfoJobService");
		return task;
	}
}
