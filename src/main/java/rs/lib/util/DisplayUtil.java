package rs.lib.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtil {

	/**
	 * The screen's {width, height} in pixels.
	 */
	public static int[] getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Both values follow the current orientation, so they swap when the screen rotates.
		return new int[]{metrics.widthPixels, metrics.heightPixels};
	}

	/**
	 * The screen's width in dp.
	 */
	public static int getScreenWidthDp(Context context) {
		return context.getResources().getConfiguration().screenWidthDp;
	}
}
