package yo.lib.model.location;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import rs.lib.RsError;
import rs.lib.json.JsonUtil;
import yo.lib.model.server.ServerRequestTask;
import yo.lib.model.server.YoServer;

/**
 * Downloads the server's info of a location ({"location": {...}}) into LocationInfoCollection:
 * a known location takes the new server info and announces it, a new one is added.
 */
public class LocationInfoDownloadTask extends ServerRequestTask {
	/**
	 * Started by the user, not in the background.
	 */
	public boolean manual;
	private final ServerLocationInfoRequest myRequest;
	/**
	 * The manager the location is for.
	 */
	private final LocationManager myLocationManager;
	private LocationInfo myInfo;

	public LocationInfoDownloadTask(ServerLocationInfoRequest request, LocationManager locationManager) {
		myRequest = request;
		myLocationManager = locationManager;
	}

	@Override
	protected String createUrl() {
		Map<String, String> query = new LinkedHashMap<>();
		query.put("id", myRequest.locationId);
		// Optional flags are sent only when set.
		if (myRequest.isForceUpdate()) query.put("forceUpdate", "true");
		query.put("clientItem", myRequest.clientItem);
		if (manual) query.put("manual", "true");
		return YoServer.geti().createUrl("location", query);
	}

	@Override
	protected void onAnswer(JSONObject json) throws RsError {
		JSONObject server = JsonUtil.getObject(json, "location");
		// Normalized so a bare number finds the "gn:" key in the collection.
		String id = LocationUtil.normalizeId(JsonUtil.getString(server, "id"));
		if (id == null) throw new RsError("parseError", "location id missing");
		LocationInfoCollection collection = LocationInfoCollection.geti();
		LocationInfo info = collection.get(id);
		if (info == null) {
			// A new info gets only the server node and is added without an announcement.
			info = new LocationInfo(null);
			JSONObject infoJson = new JSONObject();
			JsonUtil.put(infoJson, "server", server);
			info.readJson(infoJson);
			collection.put(info);
		} else {
			// A known info keeps the user's settings; only its server part is replaced and
			// announced.
			info.getServerInfo().readJson(server);
			info.requestDelta().server = true;
			info.apply();
		}
		myInfo = info;
	}

	/**
	 * The downloaded info; null before success.
	 */
	public LocationInfo getInfo() {
		return myInfo;
	}
}
