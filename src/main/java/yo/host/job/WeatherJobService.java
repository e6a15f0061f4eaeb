package yo.host.job;

import android.app.job.JobParameters;
import android.os.PersistableBundle;

import yo.host.Host;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherTask;

/**
 * The scheduled weather download of a location (extras locationId, requestId "current" or
 * "forecast", clientItem): the weather goes into the weather cache, and the job ends once the
 * cache is saved.
 */
public class WeatherJobService extends TaskJobService<WeatherTask> {
	@Override
	protected WeatherTask createTask(JobParameters params) {
		PersistableBundle extras = params.getExtras();
		WeatherRequest request = Host.getInstance().getModel().getLocationManager().createWeatherRequest(extras.getString("locationId"), extras.getString("requestId"));
		request.clientItem = extras.getString("clientItem");
		request.background = true;
		// There is no onTaskFinish: the result goes into the weather cache, and an error makes the
		// job retry.
		return new WeatherTask(request);
	}
}
