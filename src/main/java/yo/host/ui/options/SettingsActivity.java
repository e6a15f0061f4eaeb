/*
 * Hosts SettingsFragment as a full-window preference list. Rows named in SCREEN_KEYS open their
 * settings screens. The full version, screensaver and wallpaper rows close settings with a result
 * code that the main screen acts on. onActivityResult hands result 5 from any opened screen back
 * up the same way.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import rs.lib.LibConfig;
import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.Host;
import yo.lib.activity.FragmentHostActivity;

/**
 * The settings root: a row for each settings screen, and rows whose result the main screen acts
 * on (1 the store page of the full version, 6 the screensaver settings, 7 the live wallpaper
 * picker). The "send report" result (5) of the advanced settings is handed on the same way.
 */
public class SettingsActivity extends FragmentHostActivity {

	public SettingsActivity() {
		// Using android.R.id.content as the container lets the fragment fill the window without a
		// layout of its own.
		super(Host.getInstance().dispatcher, android.R.id.content);
	}

	@Override
	protected void doCreate(Bundle savedInstanceState) {
		setTitle(RsLocale.get("Options"));
	}

	@Override
	protected Fragment doCreateFragment(Bundle intentBundle) {
		return new SettingsFragment();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked, whatever the request code. Any result other than 5
		// leaves settings open.
		if (resultCode == 5) finishWithResult(5);
	}

	private void finishWithResult(int resultCode) {
		setResult(resultCode);
		finish();
	}

	public static class SettingsFragment extends ResourcePreferenceFragment {
		/**
		 * SCREEN_KEYS, SCREENS and SCREEN_TITLES are parallel arrays matched by index, so a new
		 * screen needs an entry at the same position in all three. Each key must also exist in
		 * R.xml.settings, because findPreference is used without a null check.
		 */
		private static final String[] SCREEN_KEYS = {"weather", "notification", "widgets", "advanced", "about", "debug"};
		private static final Class<?>[] SCREENS = {WeatherSettingsActivity.class, NotificationSettingsActivity.class,
				WidgetSettingsActivity.class, AdvancedActivity.class, AboutActivity.class, DebugSettingsActivity.class};
		private static final String[] SCREEN_TITLES = {"Weather", "Notification", "Widgets", "Advanced", "About", "Debug"};

		@Override
		protected void loadPreferences(Bundle savedInstanceState) {
			addPreferencesFromResource(R.xml.settings);
			for (int i = 0; i < SCREEN_KEYS.length; i++) {
				Preference preference = findPreference(SCREEN_KEYS[i]);
				preference.setTitle(RsLocale.get(SCREEN_TITLES[i]));
				preference.setOnPreferenceClickListener(this);
			}
			// The debug row is hidden unless LibConfig.debug is set.
			findPreference("debug").setVisible(LibConfig.debug);
			Preference fullVersion = findPreference("full_version");
			fullVersion.setTitle(RsLocale.get("Get Full Version"));
			// The full version row shows only while the purchases report the free version.
			fullVersion.setVisible(Host.getInstance().getModel().getPurchases().isFree());
			fullVersion.setOnPreferenceClickListener(this);
			Preference wallpaper = findPreference("wallpaper");
			wallpaper.setTitle(RsLocale.get("Live wallpaper"));
			wallpaper.setOnPreferenceClickListener(this);
			Preference screensaver = findPreference("screensaver");
			screensaver.setTitle(RsLocale.get("Screensaver"));
			screensaver.setOnPreferenceClickListener(this);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			SettingsActivity activity = (SettingsActivity) getActivity();
			String key = preference.getKey();
			for (int i = 0; i < SCREEN_KEYS.length; i++) {
				if (SCREEN_KEYS[i].equals(key)) {
					// The request code is the row's index; for example, "advanced" starts
					// AdvancedActivity with 3.
					activity.startActivityForResult(new Intent(activity, SCREENS[i]), i);
					return true;
				}
			}
			// A key that matches no row still consumes the click, because the method returns true.
			if ("full_version".equals(key)) activity.finishWithResult(1);
			else if ("screensaver".equals(key)) activity.finishWithResult(6);
			else if ("wallpaper".equals(key)) activity.finishWithResult(7);
			return true;
		}
	}
}
