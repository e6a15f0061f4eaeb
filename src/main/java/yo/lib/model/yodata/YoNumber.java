package yo.lib.model.yodata;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * A number of the weather data. A non-null error means the value is not known (the node was
 * missing or the server reported an error), and value is NaN then.
 */
public class YoNumber {
	public float value = Float.NaN;
	public String error = "missing";

	public float getValue() {
		return value;
	}

	public void setValue(float v) {
		value = v;
		// NaN marks the number missing, and any other value clears the error.
		error = Float.isNaN(v) ? "missing" : null;
	}

	/**
	 * Moves the value the fraction f of the way to the other number's value.
	 */
	public void interpolate(YoNumber other, float f) {
		if (other.error != null) return;
		// E.g. value 10, other 20, f 0.25 gives 12.5. A NaN value stays NaN and is marked missing.
		setValue(value + (other.value - value) * f);
	}

	/**
	 * Reads {value} or {error}; a null node reads as missing.
	 */
	public void reflectJson(JSONObject node) {
		setValue(JsonUtil.getFloat(node, "value"));
		String nodeError = JsonUtil.getString(node, "error");
		// An error in the node wins over a value in the same node, and the value is forced back to
		// NaN.
		if (nodeError != null) {
			value = Float.NaN;
			error = nodeError;
		}
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		if (error == null) JsonUtil.put(json, "value", Float.toString(value));
		else if (!"missing".equals(error)) JsonUtil.putString(json, "error", error);
		return json;
	}

	@Override
	public String toString() {
		return error == null ? Float.toString(value) : "error: " + error;
	}
}
