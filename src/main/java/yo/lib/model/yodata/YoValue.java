/*
 * Pairs one text value with the key it is written under, so toJson gives a single-entry object
 * {key: value}.
 */
package yo.lib.model.yodata;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * A text value written as {key: value}.
 */
public class YoValue {
	private final String value;
	private final String key;

	public YoValue(String value, String key) {
		this.value = value;
		this.key = key;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		JsonUtil.putString(json, key, value);
		return json;
	}
}
