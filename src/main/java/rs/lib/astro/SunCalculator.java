package rs.lib.astro;

import java.util.Date;

import rs.lib.geo.GeoPoint;
import rs.lib.time.TimeUtils;

/**
 * Position of the sun in the sky of a place at a time, after the low-precision formulas of the
 * Astronomical Almanac (about 0.01 degree).
 */
public class SunCalculator {
	/**
	 * The sun's centre at sunrise and sunset, refraction included.
	 */
	public static final double RISE_SET_ELEVATION = -0.833;
	private long myUtcMs;
	private final SunPosition myPosition = new SunPosition();

	public static class SunPosition {
		/**
		 * Degrees above the horizon.
		 */
		public double elevation;
		/**
		 * Degrees from north, clockwise.
		 */
		public double azimuth;
	}

	/**
	 * The time, as a GMT date of TimeUtils (TimeUtils.getNow()).
	 */
	public void setDate(Date gmt) {
		myUtcMs = TimeUtils.shiftDate(TimeUtils.copyDate(gmt), Float.NaN).getTime();
	}

	/**
	 * The position at the set time; the same object is reused by the next call.
	 */
	public SunPosition getSunPosition(GeoPoint point) {
		// Days since J2000.0 (JD 2451545.0); 2440587.5 is the Julian date of the Unix epoch.
		// Without setDate() the time is 0.
		double d = myUtcMs / 86400000.0 + 2440587.5 - 2451545.0;
		// g is the mean anomaly, q the mean longitude, l the ecliptic longitude and e the
		// obliquity of the ecliptic.
		double g = Math.toRadians(357.529 + 0.98560028 * d);
		double q = 280.459 + 0.98564736 * d;
		double l = Math.toRadians(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
		double e = Math.toRadians(23.439 - 0.00000036 * d);
		double ra = Math.atan2(Math.cos(e) * Math.sin(l), Math.cos(l));
		double dec = Math.asin(Math.sin(e) * Math.sin(l));
		// Sidereal time in hours; times 15 gives degrees.
		double gmst = 18.697374558 + 24.06570982441908 * d;
		// The hour angle. % keeps the sign of a negative value, which the trigonometry below
		// handles.
		double h = Math.toRadians((gmst * 15 + point.getLongitude()) % 360) - ra;
		double lat = Math.toRadians(point.getLatitude());
		double sinElevation = Math.sin(lat) * Math.sin(dec) + Math.cos(lat) * Math.cos(dec) * Math.cos(h);
		myPosition.elevation = Math.toDegrees(Math.asin(sinElevation));
		double azimuth = Math.atan2(-Math.sin(h), Math.tan(dec) * Math.cos(lat) - Math.sin(lat) * Math.cos(h));
		// Moves atan2's -180..180 into 0..360.
		myPosition.azimuth = (Math.toDegrees(azimuth) + 360) % 360;
		return myPosition;
	}

	/**
	 * Sunrise and sunset of the local day that holds the given local date, in hours of that day
	 * (time zone timeZone hours east of GMT). Found by stepping through the day by 10 minutes.
	 */
	public SunRiseSetTime findRiseSet(Date localDay, float timeZone, GeoPoint point) {
		long dayStart = TimeUtils.getDayStartMillis(localDay);
		float rise = Float.NaN;
		float set = Float.NaN;
		double previous = Double.NaN;
		Date gmt = new Date();
		// 145 samples from 0 to 1440 minutes, so a crossing in the last ten minutes is still
		// found.
		for (int minute = 0; minute <= 24 * 60; minute += 10) {
			gmt.setTime(dayStart + minute * 60000L - (long) (timeZone * 3600000));
			setDate(gmt);
			double elevation = getSunPosition(point).elevation - RISE_SET_ELEVATION;
			if (!Double.isNaN(previous) && (previous < 0) != (elevation < 0)) {
				// Linear interpolation between the samples: previous -2 and elevation 3 at minute
				// 130 give 120 + 10 * 2 / 5 = 124 minutes, about 2.07 h.
				float hour = (float) ((minute - 10 + 10 * previous / (previous - elevation)) / 60);
				// A later crossing overwrites an earlier one; without a crossing the value stays
				// NaN.
				if (elevation >= 0) rise = hour;
				else set = hour;
			}
			previous = elevation;
		}
		return new SunRiseSetTime(rise, set);
	}
}
