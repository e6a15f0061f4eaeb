package rs.lib.ui;

import android.app.Activity;
import android.view.View;

import rs.lib.locale.RsLocale;

public class UiUtil {

	/**
	 * Lays the activity's view out in the writing direction of the app's language.
	 */
	public static void prepareLayout(Activity activity, View view) {
		// Follows RsLocale.isRtl rather than whatever direction the view would take by default.
		view.setLayoutDirection(RsLocale.isRtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
	}
}
