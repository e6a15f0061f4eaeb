package yo.lib.utils;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

	/**
	 * Closes the stream, if any, ignoring a failure.
	 */
	public static void closeSilently(Closeable c) {
		if (c == null) return;
		try {
			// A failed close is swallowed; callers never see it.
			c.close();
		} catch (IOException e) {
			// nothing to do
		}
	}
}
