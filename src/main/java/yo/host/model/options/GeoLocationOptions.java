package yo.host.model.options;

/**
 * The geo location id the landscape organizer saw last, in the options (node "geoLocation").
 */
public class GeoLocationOptions {
	private static final String NODE = "geoLocation";

	public static String getLastGeoLocationId() {
		return Prefs.getString(NODE, "lastId");
	}

	public static void setLastGeoLocationId(String id) {
		// A null id removes the key, and the getter then gives null.
		Prefs.put(NODE, "lastId", id);
	}
}
