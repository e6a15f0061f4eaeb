/*
 * Turns a stored server answer to and from JSON text. weatherResponseFromString reads the url and,
 * when present, the current and forecast objects into new models; toJsonString writes them back
 * the same way. A part that is null is left out when written, so it reads back as null.
 */
package yo.lib.model.weather.cache;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.json.JsonUtil;
import yo.lib.model.weather.model.Weather;

/**
 * A stored server answer: the current weather or the forecast, and the url it came from. Stored
 * as {"url", "current": {...}, "forecast": {...}}.
 */
public class WeatherResponse {
	public String url;
	public Weather current;
	public Forecast forecast;

	/**
	 * Null for null, empty or broken text.
	 */
	public static WeatherResponse weatherResponseFromString(String value) {
		if (TextUtils.isEmpty(value)) return null;
		JSONObject json;
		try {
			json = new JSONObject(value);
		} catch (JSONException e) {
			// Broken text is logged and read as no response; the exception is not passed on to the
			// caller.
			Logger.logException(e);
			return null;
		}
		WeatherResponse response = new WeatherResponse();
		response.url = JsonUtil.getString(json, "url");
		JSONObject currentJson = JsonUtil.getObject(json, "current");
		if (currentJson != null) {
			response.current = new Weather();
			response.current.reflectJson(currentJson);
			// Reading does not set the have flag, so apply() is needed to derive it from the
			// values just read; the forecast gets no such call here.
			response.current.apply();
		}
		JSONObject forecastJson = JsonUtil.getObject(json, "forecast");
		if (forecastJson != null) {
			response.forecast = new Forecast();
			response.forecast.reflectJson(forecastJson);
		}
		return response;
	}

	public String toJsonString() {
		JSONObject json = new JSONObject();
		JsonUtil.putString(json, "url", url);
		// Writing each part into its own new object keeps the layout {"url", "current",
		// "forecast"} that weatherResponseFromString reads.
		if (current != null) {
			JSONObject currentJson = new JSONObject();
			current.toJson(currentJson);
			JsonUtil.put(json, "current", currentJson);
		}
		if (forecast != null) {
			JSONObject forecastJson = new JSONObject();
			forecast.toJson(forecastJson);
			JsonUtil.put(json, "forecast", forecastJson);
		}
		return json.toString();
	}
}
