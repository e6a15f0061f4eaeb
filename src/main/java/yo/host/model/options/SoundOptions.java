package yo.host.model.options;

/**
 * The sound of the landscapes in the options (node "sound").
 */
public class SoundOptions {
	private static final String NODE = "sound";

	/**
	 * 0 (silent) to 1.
	 */
	public static float getVolume() {
		return Prefs.getFloat(NODE, "volume", 1);
	}
}
