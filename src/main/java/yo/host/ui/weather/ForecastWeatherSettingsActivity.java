package yo.host.ui.weather;

/**
 * Picks the app-wide provider of the weather forecast.
 */
public class ForecastWeatherSettingsActivity extends ProviderSettingsActivity {

	public ForecastWeatherSettingsActivity() {
		// Forecast app-wide; the list has no "Default" row.
		super("forecast", false);
	}
}
