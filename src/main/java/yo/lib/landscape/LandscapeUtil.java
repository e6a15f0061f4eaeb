package yo.lib.landscape;

public class LandscapeUtil {

	/**
	 * Whether the landscape has to be downloaded, being on the web.
	 */
	public static boolean isDownloadable(String landscapeId) {
		// Throws on a null id; only http and https URLs count.
		return landscapeId.startsWith("http://") || landscapeId.startsWith("https://");
	}
}
