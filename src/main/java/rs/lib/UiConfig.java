package rs.lib;

/**
 * Switches of the app's Android UI.
 */
public class UiConfig {
	/**
	 * Screens opened from the main screen show the "up" arrow in their action bar.
	 */
	public static boolean homeAsUpEnabled = true;
}
