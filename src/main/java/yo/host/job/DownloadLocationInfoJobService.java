package yo.host.job;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import yo.host.Host;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.ServerLocationInfoRequest;

/**
 * The scheduled download of a location's info (extras resolvedId, clientItem), fresh from the
 * server, into LocationInfoCollection; the job ends once the options are saved.
 */
public class DownloadLocationInfoJobService extends JobService {
	private LocationInfoDownloadTask myTask;

	@Override
	public boolean onStartJob(final JobParameters params) {
		PersistableBundle extras = params.getExtras();
		final String resolvedId = extras.getString("resolvedId");
		final String clientItem = extras.getString("clientItem");
		Host.getInstance().runAfterLoad(new Runnable() {
			@Override
			public void run() {
				ServerLocationInfoRequest request = new ServerLocationInfoRequest(resolvedId);
				request.setForceUpdate(true);
				request.clientItem = clientItem;
				myTask = new LocationInfoDownloadTask(request, Host.getInstance().getModel().getLocationManager());
				myTask.setName("DownloadLocationInfoJobService");
				myTask.onFinishSignal.add(new EventListener() {
					@Override
					public void onEvent(Event e) {
						final boolean retry = myTask.getError() != null;
						Host.getInstance().runWhenWorkFinished(new Runnable() {
							@Override
							public void run() {
								jobFinished(params, retry);
							}
						});
					}
				});
				myTask.start();
			}
		});
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		if (myTask != null && !myTask.isFinished()) myTask.cancel();
		return true;
	}
}
