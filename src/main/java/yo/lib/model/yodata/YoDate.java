package yo.lib.model.yodata;

import org.json.JSONObject;

import java.util.Date;

import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtils;

/**
 * A GMT date of the weather data, written {"value": "2020-01-02T03:04:05Z"}.
 */
public class YoDate {
	public Date value;

	public void reflectJson(JSONObject node) {
		// Weather.toJson writes the date only when value is non-null.
		value = TimeUtils.parseDateTime(JsonUtil.getString(node, "value"));
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		// The same ISO form reflectJson parses, e.g. "2020-01-02T03:04:05Z".
		JsonUtil.putString(json, "value", TimeUtils.formatIsoDateTime(value));
		return json;
	}
}
