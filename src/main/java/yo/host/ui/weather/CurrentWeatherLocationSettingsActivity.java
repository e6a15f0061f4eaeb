package yo.host.ui.weather;

/**
 * Picks the selected location's provider of the current weather.
 */
public class CurrentWeatherLocationSettingsActivity extends ProviderSettingsActivity {

	public CurrentWeatherLocationSettingsActivity() {
		// Current weather for the selected location; the list starts with "Default".
		super("current", true);
	}
}
