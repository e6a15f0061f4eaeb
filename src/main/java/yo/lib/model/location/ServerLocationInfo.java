package yo.lib.model.location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.util.RsUtil;
import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtils;

/**
 * What the server knows of a location, kept as its JSON node: id, name, path (GeoNames ids from
 * the country down), latitude, longitude, e_time_zone ("2:00"), icao (or icao_id), e_digest,
 * city_id (for a district), currentProviderId/forecastProviderId (the server's suggestion),
 * station and landscapes {l: [{id, name}]}. Setters mark it invalid until apply().
 */
public class ServerLocationInfo {
	private JSONObject myJson = new JSONObject();
	private boolean myIsInvalid;

	public static class LandscapeItem {
		public String shortId;
		public String name;
	}

	public void readJson(JSONObject json) {
		try {
			// A copy by string, so later changes to the caller's node do not reach this info.
			myJson = new JSONObject(json.toString());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		// The stored id is always in "gn:" form, whatever the server sent.
		JsonUtil.putString(myJson, "id", LocationUtil.normalizeId(JsonUtil.getString(myJson, "id")));
	}

	public void writeJson(JSONObject json) {
		// Copies the keys into the given node; its other keys remain.
		for (java.util.Iterator<String> it = myJson.keys(); it.hasNext(); ) {
			String key = it.next();
			JsonUtil.put(json, key, myJson.opt(key));
		}
	}

	public String getId() {
		return JsonUtil.getString(myJson, "id");
	}

	public String getName() {
		return JsonUtil.getString(myJson, "name");
	}

	/**
	 * A district is a part of a city that has its own id; its city_id names the city.
	 */
	public boolean isDistrict() {
		String cityId = JsonUtil.getString(myJson, "city_id");
		// A city_id equal to the own id, bare or with "gn:", is the city itself.
		return cityId != null && !LocationUtil.normalizeId(cityId).equals(getId());
	}

	public String getCityId() {
		String cityId = JsonUtil.getString(myJson, "city_id");
		// A location without city_id is its own city.
		return cityId != null ? LocationUtil.normalizeId(cityId) : getId();
	}

	/**
	 * The GeoNames id of the country, the first id of the path.
	 */
	String getCountryId() {
		String path = JsonUtil.getString(myJson, "path");
		// For a path "2635167/…" this is "2635167", without the "gn:" prefix.
		return path == null ? null : path.split("/")[0];
	}

	double getLatitude() {
		return JsonUtil.getFloat(myJson, "latitude");
	}

	double getLongitude() {
		return JsonUtil.getFloat(myJson, "longitude");
	}

	/**
	 * Hours east of GMT; NaN when not known.
	 */
	float getTimeZone() {
		return TimeUtils.parseTimeOffset(JsonUtil.getString(myJson, "e_time_zone"));
	}

	public String getIcao() {
		String icao = JsonUtil.getString(myJson, "icao");
		// The key icao wins over icao_id.
		return icao != null ? icao : JsonUtil.getString(myJson, "icao_id");
	}

	public String getDigest() {
		return JsonUtil.getString(myJson, "e_digest");
	}

	/**
	 * Forgets the digest, so the next digest the server sends differs and the info is
	 * downloaded again.
	 */
	public void discardDigest() {
		set("e_digest", "");
	}

	public String getProviderId(String requestId) {
		// A requestId "current" reads currentProviderId, "forecast" reads forecastProviderId.
		return JsonUtil.getString(myJson, requestId + "ProviderId");
	}

	public void setCurrentProviderId(String value) {
		set("currentProviderId", value);
	}

	public void setForecastProviderId(String value) {
		set("forecastProviderId", value);
	}

	public StationInfo getStationInfo() {
		return StationInfo.fromJson(JsonUtil.getObject(myJson, "station"));
	}

	public void setStationInfo(StationInfo value) {
		// StationInfo.equals compares id and pws flag only, so a new name alone is not stored.
		if (RsUtil.equal(getStationInfo(), value)) return;
		JsonUtil.put(myJson, "station", value == null ? null : value.toJson());
		myIsInvalid = true;
	}

	public LandscapeItem[] getLandscapeItems() {
		JSONArray array = JsonUtil.findJsonArray(myJson, "landscapes/l");
		// Null when the node is missing.
		if (array == null) return null;
		LandscapeItem[] items = new LandscapeItem[array.length()];
		for (int i = 0; i < items.length; i++) {
			JSONObject json = array.optJSONObject(i);
			items[i] = new LandscapeItem();
			items[i].shortId = JsonUtil.getString(json, "id");
			items[i].name = JsonUtil.getString(json, "name");
		}
		return items;
	}

	public boolean isInvalid() {
		return myIsInvalid;
	}

	/**
	 * Takes the changes made by the setters as the new state.
	 */
	public void apply() {
		// Only clears the flag; the setters already wrote into the JSON.
		myIsInvalid = false;
	}

	private void set(String key, String value) {
		// Setting the same value does not mark the info invalid.
		if (RsUtil.equal(JsonUtil.getString(myJson, key), value)) return;
		JsonUtil.putString(myJson, key, value);
		myIsInvalid = true;
	}

	@Override
	public String toString() {
		return myJson.toString();
	}
}
