/*
 * Builds its screen in code. doCreate loads the selected location, fills parallel lists of
 * provider ids and display names, checks the current choice and sets a single-choice ListView as
 * the content. The subclasses only fix the request type and whether the choice is per location.
 */
package yo.host.ui.weather;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import rs.lib.locale.RsLocale;
import yo.host.Host;
import yo.lib.activity.FragmentHostActivity;
import yo.lib.model.weather.WeatherManager;

/**
 * The list of weather providers for one request ("current" or "forecast"), app-wide or for the
 * selected location (then "Default" first: follow the app-wide one). A tap saves the choice and
 * closes the screen with RESULT_OK.
 */
abstract class ProviderSettingsActivity extends FragmentHostActivity {
	private final String requestType;
	private final boolean forLocation;
	/**
	 * Filled by settings.load() in doCreate; getLocation returns null before that.
	 */
	private final WeatherSettingsController settings = new WeatherSettingsController();

	ProviderSettingsActivity(String requestType, boolean forLocation) {
		super(Host.getInstance().dispatcher);
		this.requestType = requestType;
		this.forLocation = forLocation;
	}

	@Override
	protected void doCreate(Bundle savedInstanceState) {
		settings.load();
		String title = RsLocale.get("current".equals(requestType) ? "Current weather" : "Weather forecast");
		setTitle(forLocation ? title + " - " + settings.getLocation().getName() : title);
		final List<String> ids = new ArrayList<>();
		List<String> names = new ArrayList<>();
		if (forLocation) {
			// A null id at position 0 stands for "Default", and it is stored as null, so the
			// location follows the app-wide provider.
			ids.add(null);
			names.add(RsLocale.get("Default"));
		}
		for (String id : "current".equals(requestType) ? WeatherManager.CURRENT_PROVIDERS : WeatherManager.FORECAST_PROVIDERS) {
			ids.add(id);
			names.add(WeatherManager.getProviderName(id));
		}
		// For a location this is its own id, or null when it follows the app-wide provider;
		// otherwise it is the provider the WeatherManager resolves for the request.
		String selected = forLocation ? settings.getLocation().getProviderId(requestType) : WeatherManager.geti().resolveProviderId(requestType);
		ListView list = new ListView(this);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
		// indexOf gives -1 for an id not in the list, and max turns that into 0, so the first row
		// is checked; for a location that row is "Default".
		list.setItemChecked(Math.max(0, ids.indexOf(selected)), true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ids and names were filled in the same order, so the tapped position indexes the
				// matching id.
				if (forLocation) settings.setLocationProvider(ids.get(position), requestType);
				else settings.onGlobalProviderSelected(ids.get(position), requestType);
				setResult(RESULT_OK);
				finish();
			}
		});
		setContentView(list);
	}
}
