package yo.host.model.options;

/**
 * Whether the ad hint was shown, in the options (node "adScheduler").
 */
public class AdScheduler {
	private static final String NODE = "adScheduler";

	/**
	 * Reads false until markShown() is first called.
	 */
	public static boolean wasShown() {
		return Prefs.getBoolean(NODE, "shown", false);
	}

	/**
	 * Each write also asks the options to save.
	 */
	public static void markShown() {
		Prefs.put(NODE, "shown", true);
	}
}
