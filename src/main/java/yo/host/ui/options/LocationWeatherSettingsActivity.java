/*
 * Shows the weather providers chosen for the currently selected location.
 * WeatherSettingsController loads that location, supplies the title, and supplies the current and
 * forecast provider names for two PropertyViews. Tapping either view opens its own settings
 * activity with request code 1 (current) or 2 (forecast). When that activity returns, the matching
 * rows are refreshed from the same controller.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.view.View;

import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.view.PropertyView;
import yo.host.ui.weather.CurrentWeatherLocationSettingsActivity;
import yo.host.ui.weather.ForecastWeatherLocationSettingsActivity;
import yo.host.ui.weather.WeatherSettingsController;
import yo.lib.activity.FragmentHostActivity;

public class LocationWeatherSettingsActivity extends FragmentHostActivity {

	private WeatherSettingsController weatherLocation;

	public LocationWeatherSettingsActivity() {
		super(Host.getInstance().dispatcher);
	}

	@Override
	protected void doCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.location_weather_settings_activity);
		Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);
		// The toolbar's navigation icon behaves the same as the system back action.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        weatherLocation = new WeatherSettingsController();
		// The location must be loaded before getLocation() below and before the setup methods read
		// the provider titles.
		weatherLocation.loadSelectedLocation();
		setTitle(weatherLocation.getLocation().getName());

		setupCurrentWeather();
		setupForecastWeather();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that arrive before the base activity reports ready are dropped entirely, without
		// reaching super.
		if (!this.isReady()) return;
		// resultCode is not checked, so rows refresh even when the sub-screen was cancelled. Code
		// 1 refreshes both rows, code 2 refreshes only the forecast row, and any other code goes
		// to the base class.
		if (requestCode == 1) {
			setupCurrentWeather();
			setupForecastWeather();
		}
		else if (requestCode == 2) {
			setupForecastWeather();
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void setupCurrentWeather() {
		PropertyView view = (PropertyView) this.findViewById(R.id.current_provider_property);
		view.setTitle(RsLocale.get("Current weather"));
		view.setSummary(weatherLocation.getCurrentProviderTitle());
		// Each refresh installs a new listener, replacing the previous one.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startActivityForResult(
                        new Intent(LocationWeatherSettingsActivity.this, CurrentWeatherLocationSettingsActivity.class), 1);
			}
		});
	}

	private void setupForecastWeather() {
		PropertyView view = (PropertyView) this.findViewById(R.id.forecast_provider_property);
		view.setTitle(RsLocale.get("Weather forecast"));
		view.setSummary(weatherLocation.getForecastProviderTitle());
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startActivityForResult(
                        new Intent(LocationWeatherSettingsActivity.this, ForecastWeatherLocationSettingsActivity.class), 2);
			}
		});
	}

}
