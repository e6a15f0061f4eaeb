/*
 * Weather settings screen with three provider rows (current, forecast, location), each opening a
 * sub-screen with request code 1, 2 or 3. A WeatherSettingsController created in doCreate holds
 * the location's settings and is read by every bind method. Its results reload the controller and
 * rebind the affected rows. Three switches stand for parameters that only Foreca supplies:
 * toggling any of them asks whether to switch to Foreca, then confirmProviders either applies the
 * Foreca providers directly or asks once more, and every path ends by redrawing the switches from
 * the actual provider state.
 */
package yo.host.ui.options;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import rs.lib.locale.RsLocale;
import rs.lib.util.RsUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.view.PropertyView;
import yo.host.ui.weather.CurrentWeatherSettingsActivity;
import yo.host.ui.weather.ForecastWeatherSettingsActivity;
import yo.host.ui.weather.WeatherSettingsController;
import yo.lib.activity.FragmentHostActivity;
import yo.lib.model.weather.WeatherManager;

public class WeatherSettingsActivity extends FragmentHostActivity {
    /**
     * Null until doCreate runs; every bind method except the two global provider rows reads from
     * it.
     */
    private WeatherSettingsController settings;
    // Request code received before the controller was created, replayed in doCreate
    private int pendingRequestCode = -1;

    public WeatherSettingsActivity() {
        super(Host.getInstance().dispatcher);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.weather_settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(RsLocale.get("Weather"));
        // Created and loaded before any row or switch is bound, because bindLocationProvider and
        // isForecaSelected read the location's provider ids from it.
        this.settings = new WeatherSettingsController();
        this.settings.load();
        ((TextView) findViewById(R.id.default_label)).setText(RsLocale.get("Default"));
        bindCurrentProvider();
        bindForecastProvider();
        bindLocationProvider();
        refreshSwitches();
        // Only the last code received before creation is kept, since each early result overwrites
        // the previous one.
        if (this.pendingRequestCode != -1) {
            onSettingsResult(this.pendingRequestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arriving while the activity is not ready are dropped, not queued.
        if (!isReady()) {
            return;
        }
        if (this.settings == null) {
            this.pendingRequestCode = requestCode;
        } else {
            onSettingsResult(requestCode);
        }
    }

    private void onSettingsResult(int requestCode) {
        // Code 1 reloads and rebinds both global rows, since a current-weather change can also
        // alter the forecast row's resolved provider.
        if (requestCode == 1) {
            this.settings.reload();
            bindCurrentProvider();
            bindForecastProvider();
            refreshSwitches();
        } else if (requestCode == 2) {
            this.settings.reload();
            bindForecastProvider();
            refreshSwitches();
        } else if (requestCode != 3) {
            return;
        } else {
            refreshSwitches();
        }
        // Marks the screen as changed for whoever started it, e.g. code 3 refreshes the switches,
        // then sets RESULT_OK and rebinds the location row.
        setResult(RESULT_OK, new Intent());
        bindLocationProvider();
    }

    private void bindCurrentProvider() {
        PropertyView current = (PropertyView) findViewById(R.id.current_provider_property);
        current.setTitle(RsLocale.get("Current weather"));
        // A null resolved id is shown as the localized "Default"; any other id is shown by its
        // provider name.
        current.setSummary(getProviderSummary("current", WeatherManager.geti().resolveCurrentProviderId()));
        current.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WeatherSettingsActivity.this.startActivityForResult(new Intent(WeatherSettingsActivity.this, CurrentWeatherSettingsActivity.class), 1);
            }
        });
    }

    private void bindForecastProvider() {
        PropertyView target = (PropertyView) findViewById(R.id.forecast_provider_property);
        target.setTitle(RsLocale.get("Weather forecast"));
        target.setSummary(getProviderSummary("forecast", WeatherManager.geti().resolveForecastProviderId()));
        target.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WeatherSettingsActivity.this.startActivityForResult(new Intent(WeatherSettingsActivity.this, ForecastWeatherSettingsActivity.class), 2);
            }
        });
    }

    private void bindLocationProvider() {
        PropertyView target = (PropertyView) findViewById(R.id.location_provider_property);
        target.setTitle(this.settings.getLocation().getName());
        target.setSummary(this.settings.getProviderSummary());
        // The location summary may be long, so it is capped at three lines.
        target.getSummary().setMaxLines(3);
        target.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WeatherSettingsActivity.this.startActivityForResult(new Intent(WeatherSettingsActivity.this, LocationWeatherSettingsActivity.class), 3);
            }
        });
    }

    private String getProviderSummary(String which, String id) {
        if (RsUtil.equal(id, null)) {
            return RsLocale.get("Default");
        }
        return WeatherManager.getProviderName(id);
    }

    private void confirmProviders() {
        // A null location id means the location has no own provider and follows the global one.
        String currentId = this.settings.getLocationCurrentProviderId();
        String forecastId = this.settings.getLocationForecastProviderId();
        // If the location forecast is null or "foreca" and its current provider is null or in the
        // Foreca family, no confirmation is needed. For example, forecast "foreca" with current
        // "foreca-nowcasting" applies directly, while any other forecast id shows the dialog.
        if ((forecastId == null || isForeca(forecastId)) && (currentId == null || isForecaFamily(currentId))) {
            applyForecaProviders(false);
        } else {
            showForecaConfirmDialog();
        }
    }

    private boolean isForecaFamily(String providerId) {
        return "foreca".equals(providerId) || "foreca-nowcasting".equals(providerId);
    }

    private boolean isForeca(String providerId) {
        return "foreca".equals(providerId);
    }

    /**
     * Yes applies Foreca and first resets the location's own current and forecast providers; No or
     * back only redraws the switches, so the toggled switch returns to its previous state.
     */
    private void showForecaConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(RsLocale.format("Do you want to use \"{0}\" for \"{1}\"?", WeatherManager.getProviderName("foreca"), this.settings.getLocation().getName()));
        builder.setPositiveButton(RsLocale.get("Yes"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                WeatherSettingsActivity.this.applyForecaProviders(true);
            }
        });
        builder.setNegativeButton(RsLocale.get("No"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                WeatherSettingsActivity.this.refreshSwitches();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                WeatherSettingsActivity.this.refreshSwitches();
            }
        });
        builder.create().show();
    }

    private void applyForecaProviders(boolean clearCurrentAndForecast) {
        // Only the path through the confirmation dialog passes true, calling setProvider for
        // "current" and "forecast" before the global choices are made.
        if (clearCurrentAndForecast) {
            this.settings.setProvider("current");
            this.settings.setProvider("forecast");
        }
        // After these two calls the global check in isForecaSelected holds, because "foreca" is
        // the forecast id and "foreca-nowcasting" belongs to the Foreca family.
        this.settings.onGlobalProviderSelected("foreca-nowcasting", "current");
        this.settings.onGlobalProviderSelected("foreca", "forecast");
        // Reports a change to the caller even though no sub-screen was opened.
        setResult(RESULT_OK, new Intent());
        refreshSwitches();
        bindCurrentProvider();
        bindForecastProvider();
        bindLocationProvider();
    }

    private void refreshSwitches() {
        bindWaterTemperatureSwitch();
        bindUvIndexSwitch();
        bindRainChanceSwitch();
    }

    private void bindWaterTemperatureSwitch() {
        String title = RsLocale.get("Water temperature");
        SwitchCompat target = (SwitchCompat) findViewById(R.id.show_water_temperature);
        // The listener is removed before setChecked so that the programmatic state change cannot
        // open the dialog, then attached again.
        target.setOnCheckedChangeListener(null);
        target.setText(title);
        boolean isForecaSelected = isForecaSelected();
        // With Foreca selected the switch is shown on and locked. Otherwise it is off but enabled,
        // and any toggle only opens the dialog; the switch itself stores nothing.
        target.setEnabled(!isForecaSelected);
        target.setChecked(isForecaSelected);
        target.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                WeatherSettingsActivity.this.showForecaOnlyDialog(title);
            }
        });
    }

    private void bindUvIndexSwitch() {
        String title = RsLocale.get("UV index");
        SwitchCompat target = (SwitchCompat) findViewById(R.id.show_uv_index);
        target.setText(title);
        // Same pattern as the water temperature switch: detach, set state, reattach.
        target.setOnCheckedChangeListener(null);
        boolean isForecaSelected = isForecaSelected();
        target.setEnabled(!isForecaSelected);
        target.setChecked(isForecaSelected);
        target.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                WeatherSettingsActivity.this.showForecaOnlyDialog(title);
            }
        });
    }

    private void bindRainChanceSwitch() {
        String title = RsLocale.get("Rain chance");
        SwitchCompat target = (SwitchCompat) findViewById(R.id.show_rain_chance);
        target.setText(title);
        target.setOnCheckedChangeListener(null);
        boolean isForecaSelected = isForecaSelected();
        target.setEnabled(!isForecaSelected);
        target.setChecked(isForecaSelected);
        target.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                WeatherSettingsActivity.this.showForecaOnlyDialog(title);
            }
        });
    }

    // True when both the global and the location providers resolve to Foreca
    private boolean isForecaSelected() {
        boolean globalForeca = false;
        // Global example: forecast "foreca" with current "foreca-nowcasting" gives true, but any
        // other global current id leaves all three switches off and enabled.
        if (isForeca(WeatherManager.geti().getForecastProviderId()) && isForecaFamily(WeatherManager.geti().getCurrentProviderId())) {
            globalForeca = true;
        }
        boolean localForeca = false;
        String currentId = this.settings.getLocationCurrentProviderId();
        String forecastId = this.settings.getLocationForecastProviderId();
        // Null location ids count as following the global choice, matching the test in
        // confirmProviders.
        if ((currentId == null || isForecaFamily(currentId)) && (forecastId == null || isForeca(forecastId))) {
            localForeca = true;
        }
        if (globalForeca && localForeca) {
            return true;
        }
        return false;
    }

    private void showForecaOnlyDialog(String parameterName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Two localized sentences joined by a blank line: the Foreca-only notice, then the
        // question.
        builder.setMessage(RsLocale.format("Parameter \"{0}\" is provided by \"{1}\" weather service only.", parameterName, WeatherManager.getProviderName("foreca")) + "\n\n" + RsLocale.format("Receive weather from \"{0}\"?", WeatherManager.getProviderName("foreca")));
        builder.setPositiveButton(RsLocale.get("Yes"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // May open a second, confirming dialog if the location overrides a provider.
                WeatherSettingsActivity.this.confirmProviders();
            }
        });
        builder.setNegativeButton(RsLocale.get("No"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                WeatherSettingsActivity.this.refreshSwitches();
            }
        });
        AlertDialog dialog = builder.create();
        // No and cancel both redraw the switches so that the unconfirmed toggle is undone.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                WeatherSettingsActivity.this.refreshSwitches();
            }
        });
        dialog.show();
    }
}
