/*
 * Matches the running controllers to the widgets the launcher reports and to the settings in
 * DayInfo. validate() does this work and runs only after start(). It is called again from
 * update(), which also redraws every widget, and from the providers' onUpdate. Deletions dispose
 * the controller and drop its settings, and widget intents are routed to the controller whose id
 * they carry. Screen on and off broadcasts switch every controller's visibility.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import rs.lib.Logger;

import yo.host.Host;
import yo.widget.clock.ClockSmallWidgetProvider;
import yo.widget.clock.ClockWidgetController;
import yo.widget.clock.ClockWidgetProvider;
import yo.widget.forecast.ForecastWidgetController;
import yo.widget.forecast.ForecastWidgetProvider;

/**
 * Keeps one running controller for each placed widget. The widgets the launcher has bound to the
 * three providers are the placed ones; each gets DisplaySettings in DayInfo (the home location
 * until it is configured). The providers hand their broadcasts on here once the host is loaded.
 */
public class WidgetManager {
	private static final int[] KINDS = {3, 5, 6};
	private final Host host;
	private final Context context;
	private final HashMap<Integer, WidgetController> controllers = new HashMap<>();
	private boolean started;

	public WidgetManager(Host host) {
		this.host = host;
		context = host.getApplicationContext();
	}

	public static Class getProviderClass(int kind) {
		if (kind == 3) return ForecastWidgetProvider.class;
		if (kind == 6) return ClockSmallWidgetProvider.class;
		// Any other kind, 5 included, maps to the clock provider.
		return ClockWidgetProvider.class;
	}

	public void start() {
		if (started) return;
		started = true;
		// Screen off pauses each controller's timed redraws, and screen on redraws them at once.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		context.registerReceiver(screenReceiver, filter);
		validate();
	}

	/**
	 * Brings the controllers in line with the settings (a new widget, another location, another
	 * look) and draws every widget anew.
	 */
	public void update() {
		validate();
		for (WidgetController controller : new ArrayList<>(controllers.values())) {
			// With the controller's own settings, this returns false when the location is
			// unchanged; otherwise it moves the model to the newly configured location.
			controller.handleLocationChange(controller.displaySettings.locationId);
			controller.update();
		}
	}

	public WidgetController getController(int widgetId) {
		return controllers.get(widgetId);
	}

	/**
	 * Widgets of the kind that have no settings yet get them.
	 */
	void onUpdate(int kind, int[] widgetIds) {
		DayInfo items = host.getModel().getWidgetItems();
		for (int id : widgetIds) {
			// Settings made here take the provider's kind as their type, so validate() can pick
			// the matching controller.
			if (items.getDisplaySettings(id) == null) items.add(new DisplaySettings(id, kind));
		}
		validate();
		for (int id : widgetIds) {
			WidgetController controller = controllers.get(id);
			if (controller != null) controller.update();
		}
	}

	void onDeleted(int[] widgetIds) {
		DayInfo items = host.getModel().getWidgetItems();
		for (int id : widgetIds) {
			WidgetController controller = controllers.remove(id);
			if (controller != null) controller.dispose();
			// The settings are removed even when no controller was running.
			items.remove(id);
		}
	}

	void onAppWidgetOptionsChanged(int widgetId, Bundle newOptions) {
		WidgetController controller = controllers.get(widgetId);
		if (controller != null) controller.onAppWidgetOptionsChanged(newOptions);
	}

	void handleIntent(Intent intent) {
		int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		WidgetController controller = controllers.get(id);
		// An intent without a widget id looks up INVALID_APPWIDGET_ID, finds nothing and is only
		// logged.
		if (controller == null) {
			Logger.log("WidgetManager.handleIntent(), no widget " + id);
			return;
		}
		controller.handleIntent(intent);
	}

	private void validate() {
		// Before start(), no provider is queried and no controller is made.
		if (!started) return;
		DayInfo items = host.getModel().getWidgetItems();
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		Set<Integer> placed = new HashSet<>();
		for (int kind : KINDS) {
			int[] ids = manager.getAppWidgetIds(new ComponentName(context, getProviderClass(kind)));
			if (ids == null) continue;
			for (int id : ids) {
				placed.add(id);
				if (items.getDisplaySettings(id) == null) items.add(new DisplaySettings(id, kind));
			}
		}
		// For example, if the launcher reports 7 and 9 while DayInfo holds 7 and 4 and 4 has a
		// controller: 9 gets settings, 4's settings are dropped, 7 and 9 get controllers, and the
		// last pass disposes 4's controller.
		for (DisplaySettings settings : items.getAll()) {
			if (!placed.contains(settings.widgetId)) {
				items.remove(settings.widgetId);
				continue;
			}
			if (controllers.containsKey(settings.widgetId)) continue;
			// Type 3 gets a forecast controller; every other type gets a clock controller.
			WidgetController controller = settings.type == 3 ? new ForecastWidgetController(context, settings) : new ClockWidgetController(context, settings);
			controllers.put(settings.widgetId, controller);
			controller.start();
		}
		for (Integer id : new ArrayList<>(controllers.keySet())) {
			if (items.getDisplaySettings(id) == null) controllers.remove(id).dispose();
		}
	}

	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean on = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
			// A copy of the controllers is iterated, leaving the map itself untouched during the
			// loop.
			for (WidgetController controller : new ArrayList<>(controllers.values())) {
				controller.onVisibilityChanged(on);
			}
		}
	};
}
