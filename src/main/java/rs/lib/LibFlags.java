package rs.lib;

/**
 * Feature switches of the library.
 */
public class LibFlags {
	/**
	 * The forecast is not shown anywhere.
	 */
	public static boolean forecastDisabled;
}
