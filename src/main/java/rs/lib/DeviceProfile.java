package rs.lib;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The profile of the device the app runs on: tablet or not, its dpi level for resources
 * (1 mdpi, 2 hdpi, 3 xhdpi, 4 xxhdpi, 5 xxxhdpi) and the display scale. The facts come from the
 * app's context when the class loads and again on computeScale(). restricted (no purchases and
 * tutorials) and isRestoreDisabled (no restore of landscapes from the gallery) are switches a
 * build or test sets.
 */
public class DeviceProfile {
	private static final float[] DPI_SCALES = {1, 1, 1.5f, 2, 3, 4};
	public static boolean isTablet;
	public static boolean isLargeTablet;
	public static int dpiId = 1;
	public static float scale = 1;
	public static boolean restricted;
	public static boolean isRestoreDisabled;

	static {
		// Without a context at class load, the fields keep their defaults until computeScale() is
		// called.
		Context context = RsSystem.getInstance().getContext();
		if (context != null) computeScale(context);
	}

	/**
	 * The density of the level relative to mdpi.
	 */
	public static float getDpiScale(int dpiId) {
		// Levels are clamped to 1..5, so 0 reads as mdpi and 9 as xxxhdpi.
		return DPI_SCALES[Math.max(1, Math.min(5, dpiId))];
	}

	/**
	 * Reads the device's facts from the context and returns its display scale (pixels per dp).
	 */
	public static float computeScale(Context context) {
		DisplayMetrics m = context.getResources().getDisplayMetrics();
		float smallestDp = Math.min(m.widthPixels, m.heightPixels) / m.density;
		isTablet = smallestDp >= 600;
		isLargeTablet = smallestDp >= 720;
		// A density above 3.5 stays at level 5.
		dpiId = 5;
		for (int i = 1; i < 5; i++) {
			// Levels split at the midpoints of neighbouring scales: density 2.625 is above 2.5 and
			// at most 3.5, so it gives 4.
			if (m.density <= (DPI_SCALES[i] + DPI_SCALES[i + 1]) / 2) {
				dpiId = i;
				break;
			}
		}
		return m.density;
	}
}
