/*
 * Holds one weather record and moves it through JSON: reflectJson reads each part from its node,
 * and toJson writes the parts back. setContent copies another weather by writing it to JSON and
 * reading that back, then copies by hand the fields the JSON does not carry. apply() derives have
 * from the errors of the main parts, and isExpired judges the age of an observation.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.RsError;
import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtils;
import yo.lib.model.yodata.YoDate;
import yo.lib.model.yodata.YoNumber;

/**
 * The weather of one time: an observation ("current") or a forecast interval ("forecast").
 * Values are in the data units: Celsius, m/s, mbar, metres; humidity is a fraction.
 */
public class Weather {
	/**
	 * Age after which an observation is too old to show, as CurrentWeather's default.
	 */
	private static final long CURRENT_EXPIRATION_AGE_MS = 3 * 60 * 60 * 1000L;

	/**
	 * Not stored in the JSON; it is set by apply(), copied by setContent and reset by clear().
	 */
	public boolean have;
	public String providerId;
	public RsError error;
	public final YoDate updateTime = new YoDate();
	/**
	 * Not final, because each read puts a new WeatherLink here; a reference held from before a
	 * read no longer follows this weather.
	 */
	public WeatherLink link = new WeatherLink();
	public final YoNumber temperature = new YoNumber();
	public final YoNumber feelsLikeTemperature = new YoNumber();
	public final YoNumber dewPoint = new YoNumber();
	public final YoNumber humidity = new YoNumber();
	public final Sky sky = new Sky();
	public final Wind wind = new Wind();
	public final VisibilityInfo visibility = new VisibilityInfo();
	public final Pressure pressure = new Pressure();
	/**
	 * The no-argument constructor makes it "current", and only "current" can expire.
	 */
	private final String mySource;

	public static class VisibilityInfo {
		public final Visibility raw = new Visibility();
	}

	public Weather() {
		this("current");
	}

	public Weather(String source) {
		mySource = source;
	}

	/**
	 * "current" for an observation, "forecast" for a forecast interval.
	 */
	public String getSource() {
		return mySource;
	}

	public void clear() {
		reflectJson(new JSONObject());
		providerId = null;
		// The error and have fields are not part of the JSON, so the empty read leaves them and
		// they are reset here.
		error = null;
		have = false;
	}

	public void setContent(Weather weather) {
		JSONObject json = new JSONObject();
		// The copy goes through JSON, so only what toJson writes survives: the wind is dropped
		// when its error is set, and the link when it has no url.
		weather.toJson(json);
		reflectJson(json);
		providerId = weather.providerId;
		error = weather.error;
		have = weather.have;
	}

	public void setError(String id, String message) {
		error = new RsError(id, message);
	}

	/**
	 * Marks the weather as present when any of its main values is known.
	 */
	public void apply() {
		// Example: a known temperature with no sky description and no wind gives true; humidity,
		// pressure and visibility do not count.
		have = temperature.error == null || sky.description.error == null || wind.error == null;
	}

	/**
	 * An observation older than 3 hours is expired; a forecast interval never is.
	 */
	public boolean isExpired() {
		if (!"current".equals(mySource) || updateTime.value == null) return false;
		// Example: updated at 10:00, checked at 13:30, the age is 3.5 h, more than 3 h, so it is
		// expired; an age of exactly 3 h is not.
		return TimeUtils.getNow().getTime() - updateTime.value.getTime() > CURRENT_EXPIRATION_AGE_MS;
	}

	public void reflectJson(JSONObject json) {
		providerId = JsonUtil.getString(json, "provider/id");
		updateTime.reflectJson(JsonUtil.getObject(json, "updateTime"));
		link = new WeatherLink();
		link.readJson(JsonUtil.getObject(json, "link"));
		temperature.reflectJson(JsonUtil.getObject(json, "temperature"));
		feelsLikeTemperature.reflectJson(JsonUtil.getObject(json, "feelsLike"));
		dewPoint.reflectJson(JsonUtil.getObject(json, "dewPoint"));
		humidity.reflectJson(JsonUtil.getObject(json, "humidity"));
		sky.reflectJson(JsonUtil.getObject(json, "sky"));
		wind.reflectJson(JsonUtil.getObject(json, "wind"));
		visibility.raw.reflectJson(JsonUtil.getObject(json, "visibility"));
		pressure.reflectJson(JsonUtil.getObject(json, "pressure"));
	}

	public void toJson(JSONObject json) {
		if (providerId != null) JsonUtil.putString(JsonUtil.getObject(json, "provider", true), "id", providerId);
		if (updateTime.value != null) JsonUtil.put(json, "updateTime", updateTime.toJson());
		if (link.getUrl() != null) JsonUtil.put(json, "link", link.toJson());
		JsonUtil.put(json, "temperature", temperature.toJson());
		JsonUtil.put(json, "feelsLike", feelsLikeTemperature.toJson());
		JsonUtil.put(json, "dewPoint", dewPoint.toJson());
		JsonUtil.put(json, "humidity", humidity.toJson());
		JsonUtil.put(json, "sky", sky.toJson());
		// Wind is written only when known, while the other value parts are written even when
		// empty.
		if (wind.error == null) JsonUtil.put(json, "wind", wind.toJson());
		JsonUtil.put(json, "visibility", visibility.raw.toJson());
		JsonUtil.put(json, "pressure", pressure.toJson());
	}

	@Override
	public String toString() {
		return "Weather[" + mySource + ", have=" + have + ", t=" + temperature + ", provider=" + providerId + "]";
	}
}
