/*
 * Maps the sky part of a weather to and from its JSON node: the description under "description",
 * the clouds under "clouds/value" and the precipitation under "precipitation".
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * The sky of a weather: its description, clouds ("clear", "fair", "partlyCloudy",
 * "mostlyCloudy", "overcast") and precipitation.
 */
public class Sky {
	public final SkyDescription description = new SkyDescription();
	public final Precipitation precipitation = new Precipitation();
	public String clouds;

	void reflectJson(JSONObject node) {
		description.reflectJson(JsonUtil.getObject(node, "description"));
		clouds = JsonUtil.getString(node, "clouds/value");
		precipitation.reflectJson(JsonUtil.getObject(node, "precipitation"));
	}

	JSONObject toJson() {
		JSONObject json = new JSONObject();
		// The description node is always written, even with a null value, and reads back with
		// error "missing".
		JsonUtil.put(json, "description", description.toJson());
		if (clouds != null) JsonUtil.putString(JsonUtil.getObject(json, "clouds", true), "value", clouds);
		// Precipitation is left out when neither its intensity nor its rate is known.
		if (precipitation.intensity != null || !Float.isNaN(precipitation.rate)) JsonUtil.put(json, "precipitation", precipitation.toJson());
		return json;
	}
}
