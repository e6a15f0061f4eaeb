package yo.lib.ui.weather;

import yo.lib.model.weather.model.Weather;

/**
 * Picks the icon of a weather: precipitation first (snow at or below 0 C, else rain), then the
 * clouds; clear, fair and partly cloudy skies have a night icon of their own.
 */
public class WeatherIconPicker {

	/**
	 * The icon id ("rain", "snow" or the clouds value), or null when the weather tells neither.
	 */
	public String pickWeatherId(Weather weather) {
		if (weather == null || !weather.have) return null;
		if (weather.sky.precipitation.have()) {
			float t = weather.temperature.getValue();
			// An unknown (NaN) temperature counts as rain; exactly 0 C is snow.
			return !Float.isNaN(t) && t <= 0 ? "snow" : "rain";
		}
		// The clouds value passes through; null or a value convertForDayTime doesn't know ends as
		// UNSUPPORTED.
		return weather.sky.clouds;
	}

	/**
	 * The offset of the icon (WeatherIcon) of the id, by day or night; UNSUPPORTED for an unknown
	 * or null id.
	 */
	public int convertForDayTime(String id, boolean night) {
		// A switch on a null String throws NullPointerException, so null is handled first.
		if (id == null) return WeatherIcon.UNSUPPORTED;
		switch (id) {
			case "clear": return night ? WeatherIcon.CLEAR_NIGHT : WeatherIcon.CLEAR_DAY;
			case "fair": return night ? WeatherIcon.FAIR_NIGHT : WeatherIcon.FAIR_DAY;
			case "partlyCloudy": return night ? WeatherIcon.PARTLY_CLOUDY_NIGHT : WeatherIcon.PARTLY_CLOUDY_DAY;
			// These have no night icon.
			case "mostlyCloudy": return WeatherIcon.MOSTLY_CLOUDY;
			case "overcast": return WeatherIcon.OVERCAST;
			case "rain": return WeatherIcon.RAIN;
			case "snow": return WeatherIcon.SNOW;
			default: return WeatherIcon.UNSUPPORTED;
		}
	}

	public int pickForDayTime(Weather weather, boolean night) {
		return convertForDayTime(pickWeatherId(weather), night);
	}
}
