package rs.lib;

/**
 * Flags of the device the app is set up on.
 */
public class DeviceFlags {
	/**
	 * The screen is large: guides are drawn bigger.
	 */
	public static boolean largeScreen;
	/**
	 * No guides or hints come up by themselves (a demo device).
	 */
	public static boolean quietMode;
}
