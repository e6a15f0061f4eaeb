package rs.lib;

/**
 * Switches of the running process.
 */
public class RuntimeFlags {
	/**
	 * The process runs under an instrumentation test: no ongoing notification, no rate dialog.
	 */
	public static boolean underTest;
}
