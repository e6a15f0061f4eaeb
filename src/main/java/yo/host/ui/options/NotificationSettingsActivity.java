/*
 * Lets the user configure weather notifications in a preference fragment. loadPreferences inflates
 * notification_settings, localizes the titles and drops switches the running Android version
 * cannot use. It also fills the theme list and the "Other" category. onStart copies
 * NotificationPrefs into the widgets and registers the fragment as listener. Every switch click or
 * theme change then saves all values immediately, and onPause saves them once more. The master
 * "show" switch enables or disables its dependent switches. Because preferences can be removed,
 * every lookup except "show" is null-checked.
 */
package yo.host.ui.options;

import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.Host;
import yo.host.model.options.NotificationPrefs;
import yo.host.model.options.Options;
import yo.lib.activity.FragmentHostActivity;

public class NotificationSettingsActivity extends FragmentHostActivity {

    public NotificationSettingsActivity() {
        super(Host.getInstance().dispatcher, android.R.id.content);
    }

    @Override
    protected Fragment doCreateFragment(Bundle intentBundle) {
        return new NotificationSettingsFragment();
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
    }

    public static class NotificationSettingsFragment extends ResourcePreferenceFragment {

        /**
         * This key is used both for lookups in setupThemeList and for load and save.
         */
        private static final CharSequence themeKey = "theme";

        @Override
        protected void loadPreferences(Bundle savedInstanceState) {
            this.addPreferencesFromResource(R.xml.notification_settings);

            PreferenceScreen root = (PreferenceScreen) findPreference("root");
            Preference weatherCategory = findPreference("weather_category");
            weatherCategory.setTitle(RsLocale.get("Weather"));

            Preference show = findPreference("show");
            show.setTitle(RsLocale.get("Show Notifications"));

            Preference showForecast = findPreference("show_forecast");
            showForecast.setTitle(RsLocale.get("Weather forecast"));
			// Free users only see an explanatory summary; the switch itself stays in place and
			// usable.
			if (Host.getInstance().getModel().getPurchases().isFree()) {
				showForecast.setSummary(RsLocale.get("Available in Full Version"));
			}

            Preference showOnLockScreen = findPreference("show_on_lock_screen");
            showOnLockScreen.setTitle(RsLocale.get("Show on Lock Screen"));

            // Below Lollipop the lock-screen switch is removed. Later lookups then return null, so
            // loadSettings, saveSettings and setDependentsEnabled skip it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                root.removePreference(showOnLockScreen);
            }

            Preference showTemperatureInStatusBar = findPreference("show_temperature_in_status_bar");
            showTemperatureInStatusBar.setTitle(RsLocale.get("Temperature in Status Bar"));
            showTemperatureInStatusBar.setSummary(RsLocale.get("Show temperature for \"Home\" location"));

            // The status-bar switch is kept only from Jelly Bean up to, but not including, O.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The switch is removed from whatever group actually holds it, so moving it to
                // another category in the XML keeps this working.
                PreferenceGroup parent = showTemperatureInStatusBar.getParent();
                parent.removePreference(showTemperatureInStatusBar);
            }
            
            setupThemeList();

            setupOtherCategory();
        }

        private void setupOtherCategory() {
            Preference otherCategory = findPreference("other_category");
            otherCategory.setTitle(RsLocale.get("Other"));

            SwitchPreferenceCompat pref = ((SwitchPreferenceCompat) findPreference("enable_landscape_notification"));
            pref.setTitle(RsLocale.get("New landscape"));
        }
        
        private void setupThemeList() {
            ListPreference themePref = (ListPreference)findPreference(themeKey);
            themePref.setTitle(RsLocale.get("Theme"));
            // Only labels are set here. ListPreference pairs them by position with its entry
            // values, so the order Default, Day, Night must match the values order.
            themePref.setEntries(getThemeEntries());
            themePref.setDialogTitle(RsLocale.get("Theme"));
            // loadSettings overwrites this in onStart with the stored theme.
            themePref.setDefaultValue("default");
        }
        
        private CharSequence[] getThemeEntries() {
            CharSequence[] result = {
                RsLocale.get("Default"),
                RsLocale.get("Day"),
                RsLocale.get("Night")
            };
            return result;
        }

        @Override
        public void onStart() {
            super.onStart();
            // The title is set here because the activity's doCreate sets none.
            getActivity().setTitle(RsLocale.get("Notification"));
            this.loadSettings();
        }

        @Override
        public void onPause() {
            saveSettings();
            super.onPause();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference)preference;
                // The value is set before reading the entry so that the summary shows the new
                // label. For example, choosing the second value shows "Day". The value is then
                // saved at once.
                listPreference.setValue((String) value);
                listPreference.setSummary(listPreference.getEntry());
                saveSettings();
            }
            
            return true;
        }

        private void loadSettings() {
            SwitchPreferenceCompat show = ((SwitchPreferenceCompat) findPreference("show"));
            boolean isShow = NotificationPrefs.isEnabled();
            show.setChecked(isShow);
            // Switch clicks call onPreferenceClick, which saves immediately instead of waiting for
            // onPause.
            show.setOnPreferenceClickListener(this);

            // Dependent switches start greyed out when notifications are off.
            setDependentsEnabled(isShow);

            SwitchPreferenceCompat showOnLockScreen = (SwitchPreferenceCompat) findPreference("show_on_lock_screen");
            if (showOnLockScreen != null) {
                showOnLockScreen.setChecked(NotificationPrefs.isShowOnLockScreen());
                showOnLockScreen.setOnPreferenceClickListener(this);
            }

            SwitchPreferenceCompat showTemperatureInStatusBar = (SwitchPreferenceCompat) findPreference("show_temperature_in_status_bar");
            if (showTemperatureInStatusBar != null) {
                showTemperatureInStatusBar.setChecked(NotificationPrefs.isTemperatureInStatusBar());
                showTemperatureInStatusBar.setOnPreferenceClickListener(this);
            }

            SwitchPreferenceCompat showForecast = (SwitchPreferenceCompat) findPreference("show_forecast");
            if (showForecast != null) {
                showForecast.setChecked(NotificationPrefs.isForecastVisible());
                showForecast.setOnPreferenceClickListener(this);
            }
            
            ListPreference themePref = (ListPreference)findPreference(themeKey);
            if (themePref != null) {
                themePref.setValue(NotificationPrefs.getTheme());
                themePref.setOnPreferenceChangeListener(this);
                // getEntry() returns null when the stored theme matches no value, leaving the
                // summary empty.
                themePref.setSummary(themePref.getEntry());
            }
            
            SwitchPreferenceCompat enableLandscapeNotification  = (SwitchPreferenceCompat) findPreference("enable_landscape_notification");
            if (enableLandscapeNotification != null) {
                enableLandscapeNotification.setChecked(NotificationPrefs.isNewLandscapeEnabled());
                enableLandscapeNotification.setOnPreferenceClickListener(this);
            }
        }

        private void saveSettings() {

            SwitchPreferenceCompat show = ((SwitchPreferenceCompat) findPreference("show"));
            // "show" is never removed, so it needs no null check.
            NotificationPrefs.setEnabled(show.isChecked());

            SwitchPreferenceCompat showOnLockScreen = (SwitchPreferenceCompat) findPreference("show_on_lock_screen");
            if (showOnLockScreen != null) {
                NotificationPrefs.setShowOnLockScreen(showOnLockScreen.isChecked());
            }

            SwitchPreferenceCompat showTemperatureInStatusBar = (SwitchPreferenceCompat) findPreference("show_temperature_in_status_bar");
            if (showTemperatureInStatusBar != null) {
                NotificationPrefs.setTemperatureInStatusBar(showTemperatureInStatusBar.isChecked());
            }

            SwitchPreferenceCompat showForecast = (SwitchPreferenceCompat) findPreference("show_forecast");
            if (showForecast != null) {
                NotificationPrefs.setForecastVisible(showForecast.isChecked());
            }
            
            SwitchPreferenceCompat enableLandscapeNotification = (SwitchPreferenceCompat) findPreference("enable_landscape_notification");
            if (enableLandscapeNotification != null) {
                NotificationPrefs.setNewLandscapeEnabled(enableLandscapeNotification.isChecked());
            }
            
            ListPreference themePref = (ListPreference)findPreference(themeKey);
            if (themePref != null) {
                String value = themePref.getValue();
                // With no selection nothing is written, so the stored theme is kept.
                if (value != null) {
                    NotificationPrefs.setTheme(themePref.getValue());    
                }
            }
            
            Options.getOnMainThread().apply();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // For a switch, the click listener runs after the toggle. isChecked() therefore
            // already reflects the new state.
            if ("show".equalsIgnoreCase(preference.getKey())) {
                boolean isChecked = ((SwitchPreferenceCompat) preference).isChecked();
                setDependentsEnabled(isChecked);
            }

            saveSettings();
            // Returning true marks the click as handled.
            return true;
        }

        /**
         * Enables or disables the switches that depend on the master switch, skipping any removed
         * for the running Android version.
         */
        private void setDependentsEnabled(boolean isEnabled) {
            Preference showOnLockScreen = findPreference("show_on_lock_screen");
            if (showOnLockScreen != null) {
                showOnLockScreen.setEnabled(isEnabled);
            }

            Preference showForecast = findPreference("show_forecast");
            if (showForecast != null) {
                showForecast.setEnabled(isEnabled);
            }

            Preference showTemperatureInStatusBar = findPreference("show_temperature_in_status_bar");
            if (showTemperatureInStatusBar != null) {
                showTemperatureInStatusBar.setEnabled(isEnabled);
            }
        }
    }
}
