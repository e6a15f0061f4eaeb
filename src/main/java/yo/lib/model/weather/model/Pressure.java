package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * Air pressure in mbar at the station, and valueSea reduced to sea level.
 */
public class Pressure {
	private float myValue = Float.NaN;
	public float valueSea = Float.NaN;

	public float getValue() {
		return myValue;
	}

	void reflectJson(JSONObject node) {
		myValue = JsonUtil.getFloat(node, "value");
		valueSea = JsonUtil.getFloat(node, "sea");
	}

	JSONObject toJson() {
		JSONObject json = new JSONObject();
		// Unknown (NaN) values are left out of the JSON.
		if (!Float.isNaN(myValue)) JsonUtil.put(json, "value", Float.toString(myValue));
		if (!Float.isNaN(valueSea)) JsonUtil.put(json, "sea", Float.toString(valueSea));
		return json;
	}
}
