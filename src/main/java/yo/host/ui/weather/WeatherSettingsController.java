package yo.host.ui.weather;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import yo.host.Host;
import yo.host.model.options.Options;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherManager;

/**
 * The weather providers the user chose: app-wide (WeatherManager) and for the selected location
 * (its LocationInfo; null there means it follows the app-wide one). A change reloads the weather
 * through the model's change signals, and is saved with the options (the location's with its
 * LocationInfo).
 */
public class WeatherSettingsController {
	private LocationInfo location;

	public void load() {
		loadSelectedLocation();
	}

	/**
	 * Same as load(): it looks up the selected location again, so a change of selection is picked
	 * up.
	 */
	public void reload() {
		loadSelectedLocation();
	}

	public void loadSelectedLocation() {
		LocationManager manager = Host.getInstance().getModel().getLocationManager();
		// The selected id is resolved before the lookup, as the collection is searched by resolved
		// id.
		location = LocationInfoCollection.geti().get(manager.resolveId(manager.getSelectedId()));
	}

	public LocationInfo getLocation() {
		return location;
	}

	/**
	 * The provider of the location, null when it follows the app-wide one.
	 */
	public String getLocationCurrentProviderId() {
		// Needs load() first; until then location is null.
		return location.getProviderId("current");
	}

	public String getLocationForecastProviderId() {
		return location.getProviderId("forecast");
	}

	public String getCurrentProviderTitle() {
		return formatTitle(getLocationCurrentProviderId());
	}

	public String getForecastProviderTitle() {
		return formatTitle(getLocationForecastProviderId());
	}

	/**
	 * Both providers of the location, a line each.
	 */
	public String getProviderSummary() {
		return RsLocale.get("Current weather") + ": " + getCurrentProviderTitle() + "\n"
				+ RsLocale.get("Weather forecast") + ": " + getForecastProviderTitle();
	}

	/**
	 * The location follows the app-wide provider for the request again.
	 */
	public void setProvider(String requestType) {
		// Clears the location's own choice: null makes it follow the app-wide provider.
		setLocationProvider(null, requestType);
	}

	public void setLocationProvider(String providerId, String requestType) {
		location.setProviderId(requestType, providerId);
		location.apply();
	}

	/**
	 * Sets the app-wide provider and saves both app-wide providers in the options' "weather" node,
	 * which the host reads back at its start.
	 */
	public void onGlobalProviderSelected(String providerId, String requestType) {
		WeatherManager manager = WeatherManager.geti();
		// Any request type other than "current" sets the forecast provider.
		if ("current".equals(requestType)) manager.setCurrentProviderId(providerId);
		else manager.setForecastProviderId(providerId);
		Options options = Options.getOnMainThread();
		JSONObject weather = JsonUtil.getObject(options.getData(), "weather", true);
		// Both ids are written each time, so the node always holds the current pair.
		JsonUtil.putString(weather, "currentProviderId", manager.getCurrentProviderId());
		JsonUtil.putString(weather, "forecastProviderId", manager.getForecastProviderId());
		options.apply();
	}

	private static String formatTitle(String providerId) {
		// null shows as "Default".
		return providerId == null ? RsLocale.get("Default") : WeatherManager.getProviderName(providerId);
	}
}
