package rs.lib.util;

public class UrlUtil {

	/**
	 * Whether the url is a file: url, e.g. "file:///data/landscape.yla".
	 */
	public static boolean isFileUrl(String url) {
		// The prefix check is case-sensitive, and a null url gives false.
		return url != null && url.startsWith("file:");
	}
}
