package yo.host.model.options;

/**
 * The parts of the main screen that are shown, in the options (node "display").
 */
public class DisplayOptions {
	private static final String NODE = "display";

	/**
	 * Only the landscape is shown, without the HUD.
	 */
	public static boolean isStageOnly() {
		return Prefs.getBoolean(NODE, "stageOnly", false);
	}

	/**
	 * The HUD part ("header", "forecastPanel", "timeBar") is shown.
	 */
	public static boolean isEnabled(String key) {
		// Unlike stageOnly, a missing key means shown, so an empty options tree shows the whole
		// HUD.
		return Prefs.getBoolean(NODE, key, true);
	}
}
