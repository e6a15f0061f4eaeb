package yo.lib.radar;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.ActionBar;
import android.view.InflateException;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.lib.RsSystem;
import rs.lib.locale.RsLocale;

import yo.lib.ResourceIds;
import yo.lib.activity.FragmentHostActivity;

public class RadarActivity extends FragmentHostActivity {
    public static final String EXTRA_API = "extra_api";
    public static final String EXTRA_API_BASE_URL = "extra_base_url";
    public static final String EXTRA_API_LOGIN = "extra_network_id";
    public static final String EXTRA_API_PASSWORD = "extra_content_provider_id";
    public static final String EXTRA_LATITUDE = "extra_lat";
    public static final String EXTRA_LOCATION_CATEGORY = "extra_loc_cat";
    public static final String EXTRA_LONGITUDE = "extra_long";

    public RadarActivity() {
        // The superclass receives no host dispatcher, so the fragment from doCreateFragment is put
        // at once into the container view.
        super(null, ResourceIds.ViewIds.fragment_container);
    }

    @Override
    protected void doCreate(Bundle state) {
        // The action bar may be absent depending on the theme, so it is hidden only when one
        // exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        try {
            setContentView(ResourceIds.LayoutIds.activity_map);
        } catch (InflateException e) {
            // The activity is finished and the method returns early, so no analytics hit is sent
            // when the layout cannot be inflated.
            Toast.makeText(this, RsLocale.get("Error"), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        Tracker tracker = RsSystem.getInstance().getTracker();
        tracker.setScreenName("Radar");
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected Fragment doCreateFragment(Bundle state) {
        return new RadarFragment();
    }
}
