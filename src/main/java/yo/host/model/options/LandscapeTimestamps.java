package yo.host.model.options;

/**
 * When downloaded landscapes were fetched, by url, in the options (node "landscapeTimestamps").
 */
public class LandscapeTimestamps {
	private static final String NODE = "landscapeTimestamps";

	/**
	 * The time in ms; 0 when not known.
	 */
	public static long getTimestamp(String url) {
		// The url itself is the key inside the node.
		return Prefs.getLong(NODE, url, 0);
	}
}
