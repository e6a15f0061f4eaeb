package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * Text of the sky: a phrase to translate, or with noTranslate a text shown as it is. A non-null
 * error means no description is known.
 */
public class SkyDescription {
	/**
	 * Stays "missing" until reflectJson finds a value.
	 */
	public String error = "missing";
	private String myValue;
	private boolean myNoTranslate;

	public String getValue() {
		return myValue;
	}

	public boolean isNoTranslate() {
		return myNoTranslate;
	}

	void reflectJson(JSONObject node) {
		myValue = JsonUtil.getString(node, "value");
		myNoTranslate = JsonUtil.getBoolean(node, "noTranslate", false);
		// The error follows the value, so a missing value sets "missing" again.
		error = myValue == null ? "missing" : null;
	}

	JSONObject toJson() {
		JSONObject json = new JSONObject();
		JsonUtil.putString(json, "value", myValue);
		if (myNoTranslate) JsonUtil.put(json, "noTranslate", true);
		return json;
	}
}
