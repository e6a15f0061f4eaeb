package yo.lib.stage.model;

import yo.lib.model.weather.model.Weather;

/**
 * Which weather the stage may show: the days of forecast the purchases allow (0: no limit), and
 * in debug runs a weather shown instead of the location's.
 */
public class WeatherController {
	/**
	 * Zero by default, so a new controller puts no limit on forecast days.
	 */
	private int limitedDaysCount;
	/**
	 * Null by default, so nothing replaces the location's weather until one is set.
	 */
	private Weather debugWeather;

	public void setLimitedDaysCount(int value) {
		limitedDaysCount = value;
	}

	public int getLimitedDaysCount() {
		return limitedDaysCount;
	}

	public void setDebugWeather(Weather value) {
		debugWeather = value;
	}

	public Weather getDebugWeather() {
		return debugWeather;
	}
}
