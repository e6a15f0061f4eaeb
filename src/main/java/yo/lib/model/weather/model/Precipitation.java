package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * Precipitation: its intensity ("light", "regular", "heavy"; null when none) and its rate
 * (mm/h, NaN when not given).
 */
public class Precipitation {
	public String intensity;
	public float rate = Float.NaN;

	public boolean have() {
		// An intensity of "unknown" counts as no precipitation.
		return intensity != null && !"unknown".equals(intensity);
	}

	void reflectJson(JSONObject node) {
		intensity = JsonUtil.getString(node, "intensity");
		rate = JsonUtil.getFloat(node, "amount/value");
	}

	JSONObject toJson() {
		JSONObject json = new JSONObject();
		JsonUtil.putString(json, "intensity", intensity);
		// The rate is written as a string under amount/value, where reflectJson reads it.
		if (!Float.isNaN(rate)) JsonUtil.put(JsonUtil.getObject(json, "amount", true), "value", Float.toString(rate));
		return json;
	}
}
