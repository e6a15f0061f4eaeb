package yo.lib.model.weather;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import rs.lib.json.JsonUtil;
import yo.lib.model.server.ServerRequestTask;
import yo.lib.model.server.YoServer;

/**
 * Downloads the weather of one request from the server. The answer is {"serverTime",
 * "location": {"id", "digest": {"value"}, "cityDigest": {"value"}}, "weather": {...}}; the
 * Cache-Control max-age of the answer is added as "httpHeaders": {"maxAge"}.
 */
public class WeatherDownloadTask extends ServerRequestTask {
	private final WeatherRequest myRequest;
	private JSONObject myJson;

	public WeatherDownloadTask(WeatherRequest request) {
		myRequest = request;
	}

	@Override
	protected String createUrl() {
		// A LinkedHashMap keeps this order in the url; null values are left out by createUrl.
		Map<String, String> query = new LinkedHashMap<>();
		query.put("location", myRequest.locationId);
		query.put("request", myRequest.requestId);
		query.put("provider", myRequest.getProviderId());
		query.put("station", myRequest.stationId);
		// The request's params come after the fixed ones, so a param of the same name replaces
		// e.g. "location".
		query.putAll(myRequest.params);
		if (myRequest.isManual()) query.put("manual", "true");
		if (myRequest.background) query.put("background", "true");
		query.put("clientItem", myRequest.clientItem);
		// Needs YoServer.init first; geti() is null before.
		return YoServer.geti().createUrl("weather", query);
	}

	@Override
	protected void onAnswer(JSONObject json) {
		// Example: "max-age=600" gives "httpHeaders": {"maxAge": "600"}, with the value as a
		// string.
		if (getMaxAgeSec() != -1) JsonUtil.putString(JsonUtil.getObject(json, "httpHeaders", true), "maxAge", Integer.toString(getMaxAgeSec()));
		myJson = json;
	}

	public WeatherRequest getRequest() {
		return myRequest;
	}

	/**
	 * The answer; null unless the download succeeded.
	 */
	public JSONObject getJson() {
		return myJson;
	}

	/**
	 * The answer's text as the server sent it.
	 */
	public String debugGetData() {
		return getText();
	}
}
