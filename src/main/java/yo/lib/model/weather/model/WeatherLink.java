/*
 * Holds one link URL that is read from and written back to a JSON object under the key url; getUrl
 * hands it to other code.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * The provider's page for the data, written {"url": ...}.
 */
public class WeatherLink {
	private String myUrl;

	public void readJson(JSONObject json) {
		myUrl = JsonUtil.getString(json, "url");
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		JsonUtil.putString(json, "url", myUrl);
		return json;
	}

	public String getUrl() {
		return myUrl;
	}
}
