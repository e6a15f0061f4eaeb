package yo.host.ui.weather;

/**
 * Picks the app-wide provider of the current weather.
 */
public class CurrentWeatherSettingsActivity extends ProviderSettingsActivity {

	public CurrentWeatherSettingsActivity() {
		// Current weather app-wide; the list has no "Default" row.
		super("current", false);
	}
}
