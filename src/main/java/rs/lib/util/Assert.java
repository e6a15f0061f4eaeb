package rs.lib.util;

import android.os.Looper;

import rs.lib.LibConfig;
import rs.lib.Logger;

/**
 * Assertions: a failed one throws in debug builds and is logged otherwise.
 */
public class Assert {

	/**
	 * The caller must run on the main thread.
	 */
	public static void checkThread() {
		isTrue(Looper.myLooper() == Looper.getMainLooper(), "not on the main thread");
	}

	public static void isTrue(boolean condition, String message) {
		if (condition) return;
		// Debug builds stop at the failure; other builds only log it and carry on.
		if (LibConfig.debug) throw new IllegalStateException(message);
		Logger.error(message);
	}
}
