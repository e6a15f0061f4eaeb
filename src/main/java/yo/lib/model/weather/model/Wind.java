/*
 * Reads and writes a wind node of one shape: speed with an optional calm flag, gusts, and
 * direction with an optional variable flag, plus an error text.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import yo.lib.model.yodata.YoNumber;

/**
 * Wind speed and gusts (m/s) and direction (degrees the wind comes from). A non-null error means
 * no wind is known.
 */
public class Wind {
	public String error = "missing";
	public final Speed speed = new Speed();
	public final YoNumber gustsSpeed = new YoNumber();
	public final Direction direction = new Direction();

	public static class Speed extends YoNumber {
		public boolean calm;
	}

	public static class Direction extends YoNumber {
		public boolean variable;
	}

	/**
	 * A null node leaves every number missing and sets error to "missing"; otherwise error takes
	 * the node's error text, and null there marks the wind as known.
	 */
	void reflectJson(JSONObject node) {
		speed.reflectJson(JsonUtil.getObject(node, "speed"));
		speed.calm = JsonUtil.getBoolean(node, "speed/calm", false);
		gustsSpeed.reflectJson(JsonUtil.getObject(node, "gusts"));
		direction.reflectJson(JsonUtil.getObject(node, "direction"));
		direction.variable = JsonUtil.getBoolean(node, "direction/variable", false);
		error = node == null ? "missing" : JsonUtil.getString(node, "error");
	}

	JSONObject toJson() {
		JSONObject json = new JSONObject();
		JSONObject speedJson = speed.toJson();
		// The calm and variable flags are written only when true, so a false flag and an absent
		// key both read back as false.
		if (speed.calm) JsonUtil.put(speedJson, "calm", true);
		JsonUtil.put(json, "speed", speedJson);
		JsonUtil.put(json, "gusts", gustsSpeed.toJson());
		JSONObject directionJson = direction.toJson();
		if (direction.variable) JsonUtil.put(directionJson, "variable", true);
		JsonUtil.put(json, "direction", directionJson);
		// Unlike YoNumber, this writes the "missing" error out as well.
		if (error != null) JsonUtil.putString(json, "error", error);
		return json;
	}
}
