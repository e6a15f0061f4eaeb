package yo.widget;

import android.view.View;
import android.widget.RemoteViews;

import yo.app.R;

/**
 * The widgets' icon sets. The ten icons of a set (yo.lib.ui.weather.WeatherIcon) are drawables
 * weather_icons_SET_0 .. weather_icons_SET_9, whose ids follow each other, so an icon is the
 * set's base id plus the icon picker's offset.
 */
public class WeatherIconUtils {
	public static final String[] ICON_SETS = {"color", "mono"};
	/**
	 * Parallel to ICON_SETS: same order and length.
	 */
	private static final int[] BASE_IDS = {R.drawable.weather_icons_color_0, R.drawable.weather_icons_mono_0};
	/**
	 * The range check below relies on the ten ids of a set following each other.
	 */
	private static final int ICON_COUNT = 10;

	/**
	 * The base id of the named set; an unknown name gives the first set.
	 */
	public static int getIconBaseId(String iconSet) {
		for (int i = 0; i < ICON_SETS.length; i++) {
			if (ICON_SETS[i].equals(iconSet)) return BASE_IDS[i];
		}
		return BASE_IDS[0];
	}

	public static int getIconResId(String iconSet) {
		return getIconBaseId(iconSet);
	}

	public static int getIconResource(String iconSet) {
		return getIconBaseId(iconSet);
	}

	/**
	 * Shows the icon resId of the set; an id outside the set (an unsupported weather) hides the
	 * view.
	 */
	public static void setWeatherIcon(RemoteViews views, int viewId, String iconSet, int resId) {
		int baseId = getIconBaseId(iconSet);
		// Offsets 0..9 from the base show; a resId below the base or 10 or more above it hides the
		// view.
		boolean inSet = resId >= baseId && resId < baseId + ICON_COUNT;
		// INVISIBLE keeps the icon's space in the layout.
		views.setViewVisibility(viewId, inSet ? View.VISIBLE : View.INVISIBLE);
		if (inSet) views.setImageViewResource(viewId, resId);
	}

	public static void setIcon(RemoteViews views, int viewId, String iconSet, int resId) {
		setWeatherIcon(views, viewId, iconSet, resId);
	}
}
