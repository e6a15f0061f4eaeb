/*
 * Base for preference screens that must wait for the host activity's asynchronous resources. The
 * readiness check runs once, in the final onCreate, and only on success calls the subclass's
 * loadPreferences with the saved state. Subclasses therefore build their preferences there, since
 * onCreatePreferences does nothing.
 */
package yo.host.ui.options;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import yo.lib.activity.FragmentHostActivity;

public abstract class ResourcePreferenceFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    private boolean resourcesLoaded;

    protected abstract void loadPreferences(Bundle bundle);

    public ResourcePreferenceFragment() {
        // Not retained, so a configuration change recreates the fragment and runs the readiness
        // check again.
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Runs after super has built the list; color 0 is fully transparent, and with zero height
        // the dividers disappear.
        setDivider(new ColorDrawable(0));
        setDividerHeight(0);
        return view;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When resources are not ready, loadPreferences is skipped and nothing in this class calls
        // it later.
        this.resourcesLoaded = areResourcesReady();
        if (this.resourcesLoaded) {
            loadPreferences(savedInstanceState);
        }
    }

    // Hosts other than FragmentHostActivity have no async resources to wait for
    private boolean areResourcesReady() {
        boolean ready = false;
        if (!(getActivity() instanceof FragmentHostActivity)) {
            return true;
        }
        FragmentHostActivity activity = (FragmentHostActivity) getActivity();
        if (activity == null) {
            return false;
        }
        if (activity.getAsyncResources().isLoaded()) {
            ready = true;
        }
        return ready;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false makes androidx reject the new value, so it is not persisted unless a
        // subclass overrides this.
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // False leaves the click unconsumed, so default preference handling still runs.
        return false;
    }
}
