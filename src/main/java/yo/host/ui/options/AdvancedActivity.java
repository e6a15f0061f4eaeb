/*
 * Hosts a preference fragment for advanced options, placed directly into the content root. The
 * fragment inflates advanced_settings, localizes its titles, and loads the "fun" switch from
 * AdConfig in onStart. It writes the switch back in onPause and then applies Options. Tapping
 * "send report" ends the screen with result code 5 for the launching activity to act on.
 */
package yo.host.ui.options;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.Host;
import yo.host.model.options.AdConfig;
import yo.host.model.options.Options;
import yo.lib.activity.FragmentHostActivity;

public class AdvancedActivity extends FragmentHostActivity
{
    public AdvancedActivity()
    {
        super(Host.getInstance().dispatcher, android.R.id.content);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState)
    {
        setTitle(RsLocale.get("Advanced"));
    }

    @Override
    protected Fragment doCreateFragment(Bundle intentBundle)
    {
        // The intent bundle passed in by the base class is not used; a fresh fragment is returned
        // each time.
        return new AdvancedSettingsFragment();
    }

    public static class AdvancedSettingsFragment extends ResourcePreferenceFragment
    {
        private static final String SEND_REPORT_KEY = "send_report";
        private static final String FUN_KEY = "fun";

        @Override
        protected void loadPreferences(Bundle savedInstanceState)
        {
            this.addPreferencesFromResource(R.xml.advanced_settings);
            PreferenceScreen root = (PreferenceScreen)findPreference("root");

            Preference funPref = findPreference(FUN_KEY);
            funPref.setTitle(RsLocale.get("I want to have fun"));
            funPref.setSummary(RsLocale.get("Enable surprises"));

            Host.getInstance().getModel().getPurchases().isFree();
            
            Preference sendReport = findPreference(SEND_REPORT_KEY);
            sendReport.setTitle(RsLocale.get("Send report"));
            
        }

        @Override
        public void onStart()
        {
            super.onStart();
            // Values are reloaded on every start, so they reflect changes made elsewhere. The
            // click listener is attached here rather than in loadPreferences.
            loadValues();
        }

        @Override
        public void onPause()
        {
            // Saving happens before super.onPause, so the switch is persisted whenever the screen
            // leaves the foreground, including after the send-report finish.
            saveValues();
            super.onPause();
        }

        private void loadValues()
        {
            SwitchPreferenceCompat funPref = (SwitchPreferenceCompat)this.findPreference(FUN_KEY);
            funPref.setChecked(AdConfig.isFunEnabled());
            
            Preference sendReport = findPreference(SEND_REPORT_KEY);
            if (sendReport != null) {
                // The fragment itself serves as the click listener, which routes taps to
                // onPreferenceClick below.
                sendReport.setOnPreferenceClickListener(this);
            }
            
        }

        private void saveValues()
        {
            SwitchPreferenceCompat funPref = (SwitchPreferenceCompat)this.findPreference(FUN_KEY);
            AdConfig.setFunEnabled(funPref.isChecked());
            
            // The setter runs first, so this single apply() call covers the new value.
            Options.getOnMainThread().apply();
            
        }

        @Override
        public boolean onPreferenceClick(Preference preference) 
        {
            // Keys are compared without regard to case. Result code 5 is the only signal the
            // caller receives, because no data intent is set.
            if (SEND_REPORT_KEY.equalsIgnoreCase(preference.getKey())) {
                this.getActivity().setResult(5);
                this.getActivity().finish();
                return true;
            }
            
            return false;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Returning true accepts every change as is; persistence waits for onPause.
            return true;
        }
    }

}
