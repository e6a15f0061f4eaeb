/*
 * Lets the user configure a placed widget before the launcher shows it. onCreate marks the result
 * as cancelled, reads the widget id from the intent and posts the building of a WidgetConfigurator
 * to the host's dispatcher. OK applies the configurator, asks WidgetManager to redraw and returns
 * RESULT_OK with the id. Back restores the look, and colour picker results are handed to the
 * configurator.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.Host;

/**
 * The configuration screen the launcher opens when a widget of the kind is placed (and the
 * widget's own configuration button): the widget's location and look. OK keeps them and draws
 * the widget; leaving otherwise cancels the placing.
 */
public class WidgetConfigurationActivity extends AppCompatActivity implements ColorPickerDialogListener {
	/**
	 * Passed to the configurator as its layout type, so it becomes the type of a DisplaySettings
	 * made for a widget that has none yet.
	 */
	private final int kind;
	private boolean clockWidget;
	private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private WidgetConfigurator configurator;

	public WidgetConfigurationActivity(int kind) {
		this.kind = kind;
	}

	public void setClockWidget(boolean value) {
		clockWidget = value;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Marking the result as cancelled first means any exit before onOk, including the early
		// finish below or a back press, reports a failed placing to the launcher.
		setResult(RESULT_CANCELED);
		Bundle extras = getIntent().getExtras();
		if (extras != null) widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}
		setTitle(RsLocale.get(clockWidget ? "Clock widget" : "Forecast widget"));
		setContentView(R.layout.widget_configuration_activity);
		// The configurator is built in a later task; if the activity was destroyed by then,
		// start() is skipped and never touches dead views.
		Host.getInstance().dispatcher.post(new Runnable() {
			@Override
			public void run() {
				if (isDestroyed()) return;
				start();
			}
		});
	}

	private void start() {
		configurator = new WidgetConfigurator(this);
		configurator.setLayoutType(kind);
		configurator.setWidgetId(widgetId);
		configurator.start();
		findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOk();
			}
		});
	}

	private void onOk() {
		// apply() runs before update() so that WidgetManager's validation already finds the new
		// settings, makes the controller and draws it.
		configurator.apply();
		Host.getInstance().getWidgetManager().update();
		Intent result = new Intent();
		result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	public void onBackPressed() {
		// configurator is still null when back is pressed before the posted start() has run.
		if (configurator != null) configurator.cancel();
		super.onBackPressed();
	}

	@Override
	public void onColorSelected(int dialogId, int color) {
		if (configurator != null) configurator.onColorSelected(dialogId, color);
	}

	@Override
	public void onDialogDismissed(int dialogId) {
	}
}
