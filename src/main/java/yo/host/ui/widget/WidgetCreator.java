package yo.host.ui.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Build;

import yo.widget.clock.ClockSmallWidgetProvider;

/**
 * Asks the launcher to pin a widget of the kind the widget settings preview (the small clock);
 * from API 26, where the launcher supports it.
 */
public class WidgetCreator {
	private Activity activity;

	public WidgetCreator(Activity activity) {
		this.activity = activity;
	}

	public void create() {
		// requestPinAppWidget exists from API 26; below it nothing happens.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		// With null extras and callback, nothing reports back whether the widget was pinned.
		AppWidgetManager.getInstance(activity).requestPinAppWidget(new ComponentName(activity, ClockSmallWidgetProvider.class), null, null);
	}

	public void dispose() {
		activity = null;
	}
}
