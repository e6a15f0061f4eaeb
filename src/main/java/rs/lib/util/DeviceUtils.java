package rs.lib.util;

import android.content.Context;

public class DeviceUtils {

	/**
	 * A tablet: the screen's smaller side is at least 600 dp.
	 */
	public static boolean isTablet(Context context) {
		// smallestScreenWidthDp does not change with rotation, so the answer is the same in either
		// orientation.
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}
}
