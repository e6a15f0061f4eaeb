package yo.lib.model.location.geo;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.util.RsUtil;
import yo.lib.model.location.LocationUtil;

/**
 * The geo-located home: its coordinates (NaN until known), the location id found for them, and
 * the user's landscape and providers for it. Written as {"locationId", "latitude",
 * "longitude", "landscape", "currentProviderId", "forecastProviderId"}.
 */
public class GeoLocationInfo {
	private String myLocationId;
	private double myLatitude = Double.NaN;
	private double myLongitude = Double.NaN;
	private String myLandscape;
	private String myCurrentProviderId;
	private String myForecastProviderId;
	private boolean myIsInvalid;

	/**
	 * Reads the geoLocation node, or when it is missing the older lastGeoLocation node.
	 */
	public void readJson(JSONObject geoLocation, JSONObject lastGeoLocation) {
		// The geoLocation node wins when both are given.
		JSONObject json = geoLocation != null ? geoLocation : lastGeoLocation;
		myLocationId = LocationUtil.normalizeId(JsonUtil.getString(json, "locationId"));
		myLatitude = readDouble(json, "latitude");
		myLongitude = readDouble(json, "longitude");
		myLandscape = JsonUtil.getString(json, "landscape");
		myCurrentProviderId = JsonUtil.getString(json, "currentProviderId");
		myForecastProviderId = JsonUtil.getString(json, "forecastProviderId");
		// Marked invalid after reading, so the next apply() reports a change.
		myIsInvalid = true;
	}

	private static double readDouble(JSONObject json, String key) {
		String s = JsonUtil.getString(json, key);
		// Coordinates are kept as strings; a malformed one throws NumberFormatException.
		return s == null ? Double.NaN : Double.parseDouble(s);
	}

	public void writeJson(JSONObject json) {
		JsonUtil.putString(json, "locationId", myLocationId);
		// NaN, meaning unknown, is left out and reads back as NaN.
		if (!Double.isNaN(myLatitude)) JsonUtil.putString(json, "latitude", Double.toString(myLatitude));
		if (!Double.isNaN(myLongitude)) JsonUtil.putString(json, "longitude", Double.toString(myLongitude));
		JsonUtil.putString(json, "landscape", myLandscape);
		JsonUtil.putString(json, "currentProviderId", myCurrentProviderId);
		JsonUtil.putString(json, "forecastProviderId", myForecastProviderId);
	}

	public String getLocationId() {
		return myLocationId;
	}

	public void setLocationId(String value) {
		if (RsUtil.equal(myLocationId, value)) return;
		myLocationId = value;
		myIsInvalid = true;
	}

	public double getLatitude() {
		return myLatitude;
	}

	public double getLongitude() {
		return myLongitude;
	}

	public void setCoordinates(double latitude, double longitude) {
		// Marks a change even for the same coordinates, as the other setters but setLocationId do.
		myLatitude = latitude;
		myLongitude = longitude;
		myIsInvalid = true;
	}

	public String getLandscape() {
		return myLandscape;
	}

	public void setLandscape(String value) {
		myLandscape = value;
		myIsInvalid = true;
	}

	public String getCurrentProviderId() {
		return myCurrentProviderId;
	}

	public void setCurrentProviderId(String value) {
		myCurrentProviderId = value;
		myIsInvalid = true;
	}

	public String getForecastProviderId() {
		return myForecastProviderId;
	}

	public void setForecastProviderId(String value) {
		myForecastProviderId = value;
		myIsInvalid = true;
	}

	/**
	 * Takes the changes made since the last apply() as the new state; false when there were
	 * none.
	 */
	public boolean apply() {
		// Reports and clears in one step; a second call without changes returns false.
		boolean changed = myIsInvalid;
		myIsInvalid = false;
		return changed;
	}
}
