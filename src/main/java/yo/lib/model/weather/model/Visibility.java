/*
 * Reads and writes the visibility node: "unlimited" true, or a "value" distance. Each read also
 * sets error, so error always follows the last node read.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * Visibility distance in metres, or unlimited. A non-null error means it is not known.
 */
public class Visibility {
	public String error = "missing";
	private boolean myIsUnlimited;
	private float myDistance = Float.NaN;

	public boolean isUnlimited() {
		return myIsUnlimited;
	}

	public float getDistance() {
		return myDistance;
	}

	void reflectJson(JSONObject node) {
		myIsUnlimited = JsonUtil.getBoolean(node, "unlimited", false);
		myDistance = JsonUtil.getFloat(node, "value");
		// Example: {"value": "8000"} gives distance 8000 and error null; a node with neither key
		// gives NaN and "missing".
		error = myIsUnlimited || !Float.isNaN(myDistance) ? null : "missing";
	}

	JSONObject toJson() {
		JSONObject json = new JSONObject();
		// Unlimited wins over a distance, so a read node with both writes back only "unlimited".
		if (myIsUnlimited) JsonUtil.put(json, "unlimited", true);
		else if (!Float.isNaN(myDistance)) JsonUtil.put(json, "value", Float.toString(myDistance));
		return json;
	}
}
