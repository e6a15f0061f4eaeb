/*
 * Presents debug switches (FPS counter, debug panel, parallax panel, debug visibility, landscape
 * locking) in a preference fragment inside the content root. The switches are read from DebugPrefs
 * in onStart and written back in onPause, followed by one Options apply. The landscape-lock switch
 * is shown only when LibConfig.debug is set.
 */
package yo.host.ui.options;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.preference.SwitchPreferenceCompat;

import rs.lib.LibConfig;
import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.Host;
import yo.host.model.options.DebugPrefs;
import yo.host.model.options.Options;
import yo.lib.activity.FragmentHostActivity;

public class DebugSettingsActivity extends FragmentHostActivity {

	public DebugSettingsActivity() {
		super(Host.getInstance().dispatcher, android.R.id.content);
	}

	@Override
	protected void doCreate(Bundle savedInstanceState) {

		this.setTitle(RsLocale.get("Debug"));
	}

	@Override
	protected Fragment doCreateFragment(Bundle intentBundle) {
		return new DebugSettingsFragment();
	}

	public static class DebugSettingsFragment extends ResourcePreferenceFragment {

		/**
		 * This key must match the switch key in debug_settings. It is shared by loadSettings and
		 * saveSettings.
		 */
		private static final String DO_NOT_LOCK_LANDSCAPE_KEY = "do_not_lock_landscapes";

		@Override
		protected void loadPreferences(Bundle savedInstanceState) {
			this.addPreferencesFromResource(R.xml.debug_settings);
			this.areResourcesReady();
		}

		@Override
		public void onStart() {
			super.onStart();
			// Loading on every start keeps the switches in step with DebugPrefs after changes made
			// elsewhere, such as the About page toggle.
			this.loadSettings();
		}

		@Override
		public void onPause() {
			// Saving before super.onPause persists every switch each time the screen leaves the
			// foreground.
			saveSettings();
			super.onPause();
		}

		private void loadSettings() {
			SwitchPreferenceCompat fpsCounter = (SwitchPreferenceCompat) findPreference("fps_counter");
			fpsCounter.setChecked(DebugPrefs.isFpsCounterVisible());
			SwitchPreferenceCompat debugPanel = (SwitchPreferenceCompat) findPreference("debug_panel");
			debugPanel.setChecked(DebugPrefs.isDebugPanelVisible());
			SwitchPreferenceCompat parallaxPanel = (SwitchPreferenceCompat) findPreference("parallax_panel");
			parallaxPanel.setChecked(DebugPrefs.ParallaxPrefs.isPanelVisible());
			SwitchPreferenceCompat debugVisibility = (SwitchPreferenceCompat) findPreference("debug_visibility");
			debugVisibility.setChecked(DebugPrefs.isDebugVisibilityEnabled());
            SwitchPreferenceCompat doNotLockLandscape = (SwitchPreferenceCompat) findPreference(DO_NOT_LOCK_LANDSCAPE_KEY);
            doNotLockLandscape.setChecked(DebugPrefs.isLandscapesUnlocked());
            // A hidden switch stays in the hierarchy. saveSettings therefore still finds it and
            // writes back the value loaded here, unchanged.
            doNotLockLandscape.setVisible(LibConfig.debug);
		}

		private void saveSettings() {
			DebugPrefs.setFpsCounterVisible(((SwitchPreferenceCompat) findPreference("fps_counter")).isChecked());
			DebugPrefs.setDebugPanelVisible(((SwitchPreferenceCompat) findPreference("debug_panel")).isChecked());
			DebugPrefs.ParallaxPrefs.setPanelVisible(((SwitchPreferenceCompat) findPreference("parallax_panel")).isChecked());
			DebugPrefs.setDebugVisibilityEnabled(((SwitchPreferenceCompat) findPreference("debug_visibility")).isChecked());
            DebugPrefs.setDoNotLockLandscapes(((SwitchPreferenceCompat) findPreference(DO_NOT_LOCK_LANDSCAPE_KEY)).isChecked());
			// One apply() follows all five setters, so they are committed together.
			Options.getOnMainThread().apply();

		}

		private void areResourcesReady() {
		}
	}
}
