package yo.host.ui.weather;

/**
 * Picks the selected location's provider of the weather forecast.
 */
public class ForecastWeatherLocationSettingsActivity extends ProviderSettingsActivity {

	public ForecastWeatherLocationSettingsActivity() {
		// Forecast for the selected location; the list starts with "Default".
		super("forecast", true);
	}
}
