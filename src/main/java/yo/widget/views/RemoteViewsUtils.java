/*
 * Static helpers that set view properties on RemoteViews by method name. Two of them branch on the
 * SDK level.
 */
package yo.widget.views;

import android.os.Build;
import android.util.TypedValue;
import android.widget.RemoteViews;

public class RemoteViewsUtils {
	public static void setBackgroundColor(RemoteViews views, int id, int color) {
		setViewInt(views, id, "setBackgroundColor", color);
	}
	public static void setBackgroundResource(RemoteViews views, int id, int v) {
		setViewInt(views, id, "setBackgroundResource", v);
	}
	/**
	 * Below JELLY_BEAN the alpha goes through setAlpha. Newer devices use setImageAlpha, so the id
	 * should be an image view.
	 */
	public static void setAlpha(RemoteViews views, int id, int alpha) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			//noinspection deprecation
			views.setInt(id, "setAlpha", alpha);
		} else {
			views.setInt(id, "setImageAlpha", alpha);
		}
	}
	public static void setColorFilter(RemoteViews views, int id, int color) {
		setViewInt(views, id, "setColorFilter", color);
	}
	private static void setViewInt(RemoteViews views, int id, String methodName, int v) {
		views.setInt(id, methodName, v);
	}
	public static void setTextSize(RemoteViews views, int id, int v) {
		// At ICE_CREAM_SANDWICH_MR1 and below this does nothing, so the layout's own text size
		// stays. Otherwise the size is set in dip.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			views.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_DIP, v);
		}
	}
}
