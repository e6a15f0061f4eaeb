package rs.lib;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

/**
 * Flags of the platform the app runs on.
 */
public class Platform {
	/**
	 * The device is a TV (leanback UI): lists take focus instead of touch.
	 */
	public static boolean isTv = detectTv();
	/**
	 * The platform shows the HUD widgets in portrait only.
	 */
	public static boolean portraitWidgetsOnly;
	/**
	 * JobScheduler is there (API 21).
	 */
	public static boolean jobsSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

	/**
	 * Runs once when the class loads. If RsSystem has no context yet, isTv is false unless it is
	 * set later.
	 */
	private static boolean detectTv() {
		Context context = RsSystem.getInstance().getContext();
		if (context == null) return false;
		UiModeManager manager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		// A missing service reads as not a TV.
		return manager != null && manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	}
}
