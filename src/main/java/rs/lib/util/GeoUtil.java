/*
 * Computes great-circle distance with the haversine formula on a sphere of mean Earth radius.
 */
package rs.lib.util;

public class GeoUtil {
	private static final double EARTH_RADIUS_M = 6371000;

	/**
	 * Great-circle distance in metres between two points given in degrees.
	 */
	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// min(1, ...) keeps rounding from pushing asin's argument above 1, which would give NaN
		// for nearly opposite points.
		return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
	}
}
