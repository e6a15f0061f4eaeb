package yo.widget;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;

/**
 * Sizes of a widget in dip as the launcher reports them: in portrait the width is the minimum and
 * the height the maximum, in landscape the reverse.
 */
public class WidgetSizeOptions {
	public int minWidth;
	public int minHeight;
	public int maxWidth;
	public int maxHeight;

	/**
	 * The arguments come in the same order as the fields: min width, min height, max width, max
	 * height.
	 */
	public WidgetSizeOptions(int minWidth, int minHeight, int maxWidth, int maxHeight) {
		this.minWidth = minWidth;
		this.minHeight = minHeight;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	/**
	 * Sizes missing from the options are 0.
	 */
	public WidgetSizeOptions(Bundle appWidgetOptions) {
		// With no options, all four sizes stay 0.
		if (appWidgetOptions == null) return;
		minWidth = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		minHeight = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
		maxWidth = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
		maxHeight = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
	}

	/**
	 * The copy is a separate object, so changing either one leaves the other as it is.
	 */
	public WidgetSizeOptions copy() {
		return new WidgetSizeOptions(minWidth, minHeight, maxWidth, maxHeight);
	}

	@Override
	public String toString() {
		return "minWidth=" + minWidth + ", minHeight=" + minHeight + ", maxWidth=" + maxWidth + ", maxHeight=" + maxHeight;
	}
}
