package yo.host.job;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import yo.host.Host;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherTask;

/**
 * The scheduled weather download of a location (extras locationId, requestId "current" or
 * "forecast", clientItem): the weather goes into the weather cache, and the job ends once the
 * cache is saved.
 */
public class WeatherJobService extends JobService {
	private WeatherTask myTask;

	@Override
	public boolean onStartJob(final JobParameters params) {
		PersistableBundle extras = params.getExtras();
		final String locationId = extras.getString("locationId");
		final String requestId = extras.getString("requestId");
		final String clientItem = extras.getString("clientItem");
		Host.getInstance().runAfterLoad(new Runnable() {
			@Override
			public void run() {
				WeatherRequest request = Host.getInstance().getModel().getLocationManager().createWeatherRequest(locationId, requestId);
				request.clientItem = clientItem;
				request.background = true;
				myTask = new WeatherTask(request);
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
