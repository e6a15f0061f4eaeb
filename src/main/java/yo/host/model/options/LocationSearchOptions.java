package yo.host.model.options;

/**
 * The switches of the location search in the options (node "locationSearch").
 */
public class LocationSearchOptions {
	private static final String NODE = "locationSearch";

	public static boolean isVoiceEnabled() {
		// Voice search stays on unless false was stored.
		return Prefs.getBoolean(NODE, "voice", true);
	}

	public static void setVoiceEnabled(boolean value) {
		Prefs.put(NODE, "voice", value);
	}
}
