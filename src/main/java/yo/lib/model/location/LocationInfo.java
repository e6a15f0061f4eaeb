package yo.lib.model.location;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import rs.lib.event.DataEvent;
import rs.lib.geo.GeoPoint;
import rs.lib.json.JsonUtil;
import rs.lib.util.RsUtil;

/**
 * A location as the app keeps it: the server's info plus the user's settings (landscape, name,
 * station, ICAO code, weather providers, auto-detected flag). Written as
 * {"landscape", "name", "isAutoDetected", "station", "icao", "currentProviderId",
 * "forecastProviderId", "server": {...}}. Changes gather in a delta that apply() sends on
 * LocationInfoCollection.onChange.
 */
public class LocationInfo {
	public static final String GLOBAL_LANDSCAPE_ID = "#global";
	private static final String USA_ID = "6252001";
	/**
	 * GeoNames ids of the CIS countries.
	 */
	private static final Set<String> CIS_IDS = new HashSet<>(Arrays.asList(
			"2017370", "690791", "630336", "1522867", "174982", "587116", "1527747", "617790", "1220409", "1512440"));

	private final ServerLocationInfo myServerInfo;
	private String myLandscapeId;
	private String myName;
	private boolean myIsAutoDetected;
	private StationInfo myStationInfo;
	private String myIcao;
	private String myCurrentProviderId;
	private String myForecastProviderId;
	private LocationInfoDelta myDelta;

	public LocationInfo(ServerLocationInfo serverInfo) {
		// A null server info gets an empty one, so the getters never meet null.
		myServerInfo = serverInfo != null ? serverInfo : new ServerLocationInfo();
	}

	/**
	 * False when the JSON has no server id; the info is then not usable.
	 */
	public boolean readJson(JSONObject json) {
		JSONObject server = JsonUtil.getObject(json, "server");
		// Checked before anything is read, so a rejected JSON leaves the info unchanged.
		if (JsonUtil.getString(server, "id") == null) return false;
		myServerInfo.readJson(server);
		myLandscapeId = JsonUtil.getString(json, "landscape");
		myName = JsonUtil.getString(json, "name");
		myIsAutoDetected = JsonUtil.getBoolean(json, "isAutoDetected", false);
		myStationInfo = StationInfo.fromJson(JsonUtil.getObject(json, "station"));
		myIcao = JsonUtil.getString(json, "icao");
		myCurrentProviderId = JsonUtil.getString(json, "currentProviderId");
		myForecastProviderId = JsonUtil.getString(json, "forecastProviderId");
		return true;
	}

	public void writeJson(JSONObject json) {
		JsonUtil.putString(json, "landscape", myLandscapeId);
		JsonUtil.putString(json, "name", myName);
		// Only true is written; readJson takes a missing flag as false.
		if (myIsAutoDetected) JsonUtil.put(json, "isAutoDetected", true);
		if (myStationInfo != null) JsonUtil.put(json, "station", myStationInfo.toJson());
		JsonUtil.putString(json, "icao", myIcao);
		JsonUtil.putString(json, "currentProviderId", myCurrentProviderId);
		JsonUtil.putString(json, "forecastProviderId", myForecastProviderId);
		JSONObject server = new JSONObject();
		myServerInfo.writeJson(server);
		JsonUtil.put(json, "server", server);
	}

	public String getId() {
		return myServerInfo.getId();
	}

	public ServerLocationInfo getServerInfo() {
		return myServerInfo;
	}

	/**
	 * The name the user gave, else the server's.
	 */
	public String getName() {
		return myName != null ? myName : myServerInfo.getName();
	}

	public boolean hasName() {
		return myName != null;
	}

	public String formatTitle() {
		return getName();
	}

	/**
	 * The name and the country, e.g. "Oxford, United Kingdom".
	 */
	public String formatTitleWithSubtitle() {
		// The server JSON is copied out to read a key that has no getter of its own.
		String country = JsonUtil.getString(getServerJson(), "country_name");
		return country == null ? getName() : getName() + ", " + country;
	}

	private JSONObject getServerJson() {
		JSONObject json = new JSONObject();
		myServerInfo.writeJson(json);
		return json;
	}

	public String getLandscapeId() {
		return myLandscapeId;
	}

	public void setLandscapeId(String value) {
		if (RsUtil.equal(myLandscapeId, value)) return;
		myLandscapeId = value;
		requestDelta().landscape = true;
	}

	/**
	 * The landscape of the location, else the one of its city, else the global default.
	 */
	public String resolveLandscapeId() {
		if (myLandscapeId != null) return myLandscapeId;
		// Only a district falls back, and only to a landscape the user set on its city; the city's
		// own fallbacks are not followed.
		if (myServerInfo.isDistrict()) {
			LocationInfo city = LocationInfoCollection.geti().get(myServerInfo.getCityId());
			if (city != null && city.myLandscapeId != null) return city.myLandscapeId;
		}
		return GLOBAL_LANDSCAPE_ID;
	}

	public boolean isAutoDetected() {
		return myIsAutoDetected;
	}

	public void setIsAutoDetected(boolean value) {
		if (myIsAutoDetected == value) return;
		myIsAutoDetected = value;
		// setName, setIsAutoDetected and setProviderId mark all; only setLandscapeId marks the
		// landscape alone.
		requestDelta().all = true;
	}

	/**
	 * The station the user chose for current weather; null when the server's is used.
	 */
	public StationInfo getStationInfo() {
		return myStationInfo;
	}

	/**
	 * The ICAO code the user chose; null when the server's is used.
	 */
	public String getIcao() {
		return myIcao;
	}

	public String getResolvedIcao() {
		return myIcao != null ? myIcao : myServerInfo.getIcao();
	}

	/**
	 * The provider the user chose for this location and request ("current" or "forecast");
	 * null means the app-wide choice.
	 */
	public String getProviderId(String requestId) {
		if ("current".equals(requestId)) return myCurrentProviderId;
		if ("forecast".equals(requestId)) return myForecastProviderId;
		return null;
	}

	public String getCurrentProviderId() {
		return myCurrentProviderId;
	}

	public GeoPoint getEarthPosition() {
		return new GeoPoint(myServerInfo.getLatitude(), myServerInfo.getLongitude());
	}

	/**
	 * Hours east of GMT.
	 */
	public float getTimeZone() {
		return myServerInfo.getTimeZone();
	}

	public String getCountryId() {
		return myServerInfo.getCountryId();
	}

	public boolean isUsa() {
		// Compares bare GeoNames country ids taken from the server path.
		return USA_ID.equals(getCountryId());
	}

	public boolean isCis() {
		return CIS_IDS.contains(getCountryId());
	}

	public LocationInfoDelta requestDelta() {
		// One delta gathers every change until apply(); it takes the id current when first
		// requested.
		if (myDelta == null) myDelta = new LocationInfoDelta(getId());
		return myDelta;
	}

	/**
	 * Sends the gathered changes, if any, on LocationInfoCollection.onChange.
	 */
	public void apply() {
		LocationInfoDelta delta = myDelta;
		if (delta == null) return;
		// Cleared before dispatch, so a listener that changes the info starts a new delta.
		myDelta = null;
		LocationInfoCollection.geti().onChange.dispatch(new DataEvent("change", delta));
	}

	@Override
	public String toString() {
		return "LocationInfo[" + getId() + ", " + getName() + "]";
	}

	/**
	 * The name the user gives the location; null goes back to the server's.
	 */
	public void setName(String value) {
		if (RsUtil.equal(myName, value)) return;
		myName = value;
		requestDelta().all = true;
	}

	/**
	 * The provider of the location for the request ("current" or "forecast"); null goes back to
	 * the app-wide choice.
	 */
	public void setProviderId(String requestId, String value) {
		// An unknown request id changes nothing and sends no delta.
		if (RsUtil.equal(getProviderId(requestId), value)) return;
		if ("current".equals(requestId)) myCurrentProviderId = value;
		else if ("forecast".equals(requestId)) myForecastProviderId = value;
		else return;
		requestDelta().all = true;
	}
}
