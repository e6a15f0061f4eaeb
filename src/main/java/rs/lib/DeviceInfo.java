package rs.lib;

import android.util.DisplayMetrics;

/**
 * Facts of the device.
 */
public class DeviceInfo {

	public static int getScreenWidth() {
		return metrics().widthPixels;
	}

	public static int getScreenHeight() {
		return metrics().heightPixels;
	}

	private static DisplayMetrics metrics() {
		return RsSystem.getInstance().getContext().getResources().getDisplayMetrics();
	}
}
