package rs.lib.util;

/**
 * Switches of features that are not on in every build.
 */
public class FeatureFlags {
	/**
	 * The location info of a device fix is downloaded by a scheduled job while the app is in the
	 * background.
	 */
	public static boolean backgroundLocationDownload;
}
