package rs.lib;

import rs.lib.event.Signal;

/**
 * Build and debug switches of the library, set by the host at its start.
 */
public class LibConfig {
	/**
	 * These are plain non-volatile statics, so a write made on one thread after startup may not be
	 * seen on another.
	 */
	public static boolean debug;
	public static boolean beta;
	public static boolean verboseLogging;
	/**
	 * Fail at once on states that are only reported otherwise.
	 */
	public static boolean strictMode;
	public static boolean profiling;
	/**
	 * Skips the check that the device date is near the forecast's dates.
	 */
	public static boolean SKIP_DATE_CHECK;
	/**
	 * Multiplies the speed of animations in debug runs.
	 */
	public static float timeSpeed = 1;
	public static int runningDownloadCount;
	public static int totalDownloadCount;
	/**
	 * The app runs as a display in a shop: no games.
	 */
	public static boolean kioskMode;
	/**
	 * The HUD's bottom panel opens by itself after the start.
	 */
	public static boolean autoOpenPanel;
	/**
	 * The debug menu is shown over the app.
	 */
	public static boolean menuMode;
	/**
	 * The detailed report carries the log text.
	 */
	public static boolean recordLog;
	/**
	 * Size of the stage view in pixels for debug runs; -1: the full size.
	 */
	public static int forcedWidth = -1;
	/**
	 * -1 means the full height, as for forcedWidth.
	 */
	public static int forcedHeight = -1;
	public static boolean testMode;
	public static boolean demoMode;
	public static boolean networkLogging;
	public static boolean frameRateLog;
	/**
	 * A single final signal for the whole process. Listeners added to it stay until they are
	 * removed.
	 */
	private static final Signal mainLoop = new Signal();

	/**
	 * The signal of the app's main loop, where work that lives as long as the process listens.
	 */
	public static Signal getMainLoop() {
		return mainLoop;
	}
}
