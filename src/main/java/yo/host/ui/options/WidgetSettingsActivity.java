/*
 * Widget settings screen that shows the widget configuration in preview mode and, where the
 * launcher allows it, offers a button to pin a new widget. doCreate inflates the configuration
 * views into the config section, then creates and starts a WidgetConfigurator on this activity.
 * Every time the screen stops, the configurator's changes are applied and all widgets are updated.
 * Color picker results are passed on to the configurator.
 */
package yo.host.ui.options;

import android.appwidget.AppWidgetManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.widget.WidgetCreator;
import yo.lib.activity.FragmentHostActivity;
import yo.widget.WidgetConfigurator;

public class WidgetSettingsActivity extends FragmentHostActivity implements ColorPickerDialogListener {
    private WidgetConfigurator configurator;
    private WidgetCreator widgetCreator;

    public WidgetSettingsActivity() {
        super(Host.getInstance().dispatcher);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setTitle(RsLocale.get("Widgets"));
        setContentView(R.layout.widget_settings_layout);
        ViewGroup configBox = (ViewGroup) findViewById(R.id.config_section);
        Button createWidgetButton = (Button) findViewById(R.id.create_widget_button);
        createWidgetButton.setText(RsLocale.get("Create Widget"));
        createWidgetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Assigned at the end of doCreate; clicks can only arrive after doCreate returns,
                // so it is set by then.
                WidgetSettingsActivity.this.widgetCreator.create();
            }
        });
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // Pin requests need API 26 and launcher support. Otherwise the button keeps its layout
        // visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && appWidgetManager.isRequestPinAppWidgetSupported()) {
            createWidgetButton.setVisibility(View.VISIBLE);
        }
        // Attached straight into the config section, before the configurator is created from this
        // activity.
        LayoutInflater.from(this).inflate(R.layout.widget_configuration_layout, configBox, true);
        this.configurator = new WidgetConfigurator(this);
        this.configurator.setPreviewMode(true);
        this.configurator.setLayoutType(6);
        this.configurator.setWidgetId(-100);
        // Started only after preview mode, layout type and widget id are set.
        this.configurator.start();
        this.widgetCreator = new WidgetCreator(this);
    }

    @Override
    protected void onStop() {
        // Changes are saved and all widgets refreshed each time the screen stops, not only when it
        // finishes; a screen stopped before doCreate has built the configurator has none.
        if (this.configurator != null) {
            this.configurator.apply();
            // Runs after apply so that the updated widgets use the saved settings.
            Host.getInstance().getWidgetManager().update();
        }
        super.onStop();
    }

    @Override
    public void onDialogDismissed(int dialogId) {
    }

    @Override
    public void onColorSelected(int dialogId, int colorValue) {
        // A color result arriving before doCreate has built the configurator is ignored.
        if (this.configurator != null) {
            this.configurator.onColorSelected(dialogId, colorValue);
        }
    }
}
