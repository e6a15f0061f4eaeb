package rs.lib.geo;

/**
 * Latitude and longitude of a place, in degrees.
 */
public class GeoPoint {
	private final double latitude;
	private final double longitude;

	/**
	 * Both values are fixed here, so one GeoPoint can be shared.
	 */
	public GeoPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
