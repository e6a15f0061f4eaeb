package yo.host.notification;

import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.ForecastWeather;

/**
 * What a weather notification shows: the location, its forecast and the moment (with its
 * weather) of the current weather section.
 */
public interface WeatherSource {
	/**
	 * NotificationHelper gives null here, and from getMomentModel(), until its start() has run.
	 */
	Location getLocation();

	ForecastWeather getForecastModel();

	MomentModel getMomentModel();
}
