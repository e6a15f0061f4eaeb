package yo.lib.radar.utils;

import android.content.Context;

/**
 * Converts between dp and pixels with the screen density.
 */
public class LayoutUtils {

	public static int convertDipToPixels(Context context, float dip) {
		// Rounded, e.g. 10 dp at density 1.5 gives 15 px.
		return Math.round(dip * context.getResources().getDisplayMetrics().density);
	}

	public static int convertPixelsToDip(Context context, float pixels) {
		return Math.round(pixels / context.getResources().getDisplayMetrics().density);
	}

	/**
	 * A dimension resource in dp.
	 */
	public static int getDimen(Context context, int id) {
		// getDimension gives pixels, so they are turned back into dp, e.g. 24 dp at density 3 is
		// 72 px, then 24.
		return convertPixelsToDip(context, context.getResources().getDimension(id));
	}
}
