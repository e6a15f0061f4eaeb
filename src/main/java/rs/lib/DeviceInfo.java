package rs.lib;

import android.util.DisplayMetrics;

/**
 * Facts of the device. The display facts are read by update(); ready tells whether they are up
 * to date, and whoever clears it asks the stage view to read them again.
 */
public class DeviceInfo {
	public static final String[] dpiIds = {"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};
	private static final int[] dpiLevels = {DisplayMetrics.DENSITY_LOW, DisplayMetrics.DENSITY_MEDIUM, DisplayMetrics.DENSITY_HIGH,
			DisplayMetrics.DENSITY_XHIGH, DisplayMetrics.DENSITY_XXHIGH, DisplayMetrics.DENSITY_XXXHIGH};
	public static boolean ready;
	/**
	 * Pixels per dp.
	 */
	public static float density = 1;
	public static float dpScale = 1;
	public static int dpi = DisplayMetrics.DENSITY_MEDIUM;
	/**
	 * Index in dpiIds of the density bucket nearest above dpi.
	 */
	public static int dpiIndex = 1;
	/**
	 * The smallest side of the screen is under 600 dp.
	 */
	public static boolean isPhone = true;
	/**
	 * The stage runs as the live wallpaper, not in the app.
	 */
	public static boolean isLiveWallpaper;
	/**
	 * Debug switch: landscapes are always loaded anew.
	 */
	public static boolean forceLoad;

	/**
	 * Reads the display facts of the app's context.
	 */
	public static void update() {
		DisplayMetrics m = metrics();
		density = m.density;
		dpScale = m.density;
		dpi = m.densityDpi;
		// Dpi above every level keeps the last bucket. For example, 320 gives 3 (xhdpi), 400 gives
		// 4 (xxhdpi) and 700 gives 5 (xxxhdpi).
		dpiIndex = dpiLevels.length - 1;
		for (int i = 0; i < dpiLevels.length; i++) {
			if (dpi <= dpiLevels[i]) {
				dpiIndex = i;
				break;
			}
		}
		// Smallest side in dp: 1080x1920 pixels at density 3 is 360 dp, so the device counts as a
		// phone.
		isPhone = Math.min(m.widthPixels, m.heightPixels) / m.density < 600;
		// Set last, after every fact above is written.
		ready = true;
	}

	public static int getScreenWidth() {
		return metrics().widthPixels;
	}

	public static int getScreenHeight() {
		return metrics().heightPixels;
	}

	/**
	 * Needs RsSystem.init() first; without a context this throws NullPointerException.
	 */
	private static DisplayMetrics metrics() {
		return RsSystem.getInstance().getContext().getResources().getDisplayMetrics();
	}
}
