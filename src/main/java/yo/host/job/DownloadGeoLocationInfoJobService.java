package yo.host.job;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import yo.host.Host;
import yo.host.location.ForegroundLocationInfoDownloader;
import yo.lib.model.location.LocationInfoDownloadTask;

/**
 * The scheduled download of the location info of a device fix (extras latitude, longitude),
 * handed to the geo location monitor; the job ends once the options are saved.
 */
public class DownloadGeoLocationInfoJobService extends JobService {
	private LocationInfoDownloadTask myTask;

	@Override
	public boolean onStartJob(final JobParameters params) {
		PersistableBundle extras = params.getExtras();
		final double latitude = extras.getDouble("latitude");
		final double longitude = extras.getDouble("longitude");
		Host.getInstance().runAfterLoad(new Runnable() {
			@Override
			public void run() {
				myTask = ForegroundLocationInfoDownloader.createTask(latitude, longitude, true);
				myTask.setName("DownloadGeoLocationInfoJobService");
				myTask.onFinishSignal.add(new EventListener() {
					@Override
					public void onEvent(Event e) {
						final boolean retry = myTask.getError() != null;
						if (myTask.isSuccess()) {
							Host.getInstance().getModel().getLocationManager().getGeoLocationMonitor().onLocationInfoKnown(latitude, longitude, myTask.getInfo());
						}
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
