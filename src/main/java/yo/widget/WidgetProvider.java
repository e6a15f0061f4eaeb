package yo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import yo.host.Host;

/**
 * Provider of one widget kind (3 forecast, 5 clock, 6 small clock). Its broadcasts go to the
 * WidgetManager once the host is loaded; a widget's own taps (an update broadcast that names one
 * widget id) go to that widget's controller.
 */
public class WidgetProvider extends AppWidgetProvider {
	private final int kind;

	public WidgetProvider(int kind) {
		this.kind = kind;
	}

	@Override
	public void onReceive(Context context, final Intent intent) {
		// A broadcast named to another provider is not this kind's (a host may hand it to all).
		ComponentName target = intent.getComponent();
		if (target != null && !target.getClassName().equals(getClass().getName())) return;
		// An update that names a single id is a tap on that widget. It returns here so super never
		// handles it as a routine update.
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) && intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
			// The intent is held until the host has loaded and is handled afterwards.
			Host.getInstance().runAfterLoad(new Runnable() {
				@Override
				public void run() {
					Host.getInstance().getWidgetManager().handleIntent(intent);
				}
			});
			return;
		}
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		// The provider's own kind is passed on, so a new widget gets settings of this kind.
		Host.getInstance().runAfterLoad(new Runnable() {
			@Override
			public void run() {
				Host.getInstance().getWidgetManager().onUpdate(kind, appWidgetIds);
			}
		});
	}

	@Override
	public void onDeleted(Context context, final int[] appWidgetIds) {
		// The settings are removed only after load, together with any running controller.
		Host.getInstance().runAfterLoad(new Runnable() {
			@Override
			public void run() {
				Host.getInstance().getWidgetManager().onDeleted(appWidgetIds);
			}
		});
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, final int appWidgetId, final Bundle newOptions) {
		Host.getInstance().runAfterLoad(new Runnable() {
			@Override
			public void run() {
				Host.getInstance().getWidgetManager().onAppWidgetOptionsChanged(appWidgetId, newOptions);
			}
		});
	}
}
