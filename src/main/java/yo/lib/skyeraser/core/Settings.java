package yo.lib.skyeraser.core;

/**
 * Switches of the photo editor.
 */
public class Settings {
	/**
	 * The photo editor is on; the host sets it at its start.
	 */
	public static boolean enabled;
}
