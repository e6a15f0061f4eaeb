package rs.lib.util;

/**
 * Switches of the caches.
 */
public class CacheSettings {
	/**
	 * Weather is read from the weather cache before it is downloaded.
	 */
	public static boolean useWeatherCache = true;
}
