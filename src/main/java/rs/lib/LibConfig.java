package rs.lib;

/**
 * Build and debug switches of the library, set by the host at its start.
 */
public class LibConfig {
	public static boolean debug;
	public static boolean beta;
	public static boolean verboseLogging;
	/**
	 * Multiplies the speed of animations in debug runs.
	 */
	public static float timeSpeed = 1;
	public static int runningDownloadCount;
	public static int totalDownloadCount;
}
