/*
 * Holds the location id the server detected for the device's IP address, read and written as a
 * "locationId" JSON field.
 */
package yo.lib.model.location;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * The home the server detected from the device's IP address.
 */
public class IpLocationInfo {
	private String myLocationId;

	public String getLocationId() {
		return myLocationId;
	}

	public void setLocationId(String value) {
		myLocationId = value;
	}

	public void readJson(JSONObject json) {
		// Bare numeric ids become "gn:NNN" on reading.
		myLocationId = LocationUtil.normalizeId(JsonUtil.getString(json, "locationId"));
	}

	public void writeJson(JSONObject json) {
		JsonUtil.putString(json, "locationId", myLocationId);
	}
}
