/*
 * Shows the properties of one location and edits them. On creation it reads the location id from
 * the intent and looks up its LocationInfo, then fills the name field, the Home checkbox and the
 * landscape row. The landscape row opens the landscape organizer for a result, and a picked id
 * replaces the pending landscapeId. Edits stay in the views and in landscapeId until back is
 * pressed. save then writes them into the LocationInfo and the location manager and sets the
 * result before the activity finishes.
 */
package yo.host.ui.location.properties;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import rs.lib.locale.RsLocale;
import rs.lib.util.RsUtil;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.view.PropertyView;
import yo.lib.activity.FragmentHostActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

/**
 * The properties of a location: its name, its landscape (picked in the landscape organizer) and
 * whether it is Home. They are saved when the screen is left, which answers RESULT_OK with
 * "extra_location_id" and "exta_location_changed" (the spelling its reader uses).
 */
public class LocationPropertiesActivity extends FragmentHostActivity {
	/**
	 * Request code that lets onActivityResult tell the organizer's answer apart from any other.
	 */
	private static final int LANDSCAPE_ORGANIZER_REQUEST = 1;
	/**
	 * The id as it came in the intent, before resolveId. It goes back unchanged in the result and
	 * goes to the organizer beside the resolved id.
	 */
	private String locationId;
	private LocationInfo info;
	/**
	 * The pending landscape choice, which save compares with the info's. Null means the default
	 * landscape.
	 */
	private String landscapeId;
	private EditText nameView;
	private CheckBox homeView;

	public LocationPropertiesActivity() {
		// Passing the host dispatcher makes doCreate wait until the host is ready.
		super(Host.getInstance().dispatcher);
	}

	public static Intent createIntent(Context context, String locationId) {
		Intent intent = new Intent(context, LocationPropertiesActivity.class);
		intent.putExtra("extra_location_id", locationId);
		return intent;
	}

	@Override
	protected void doCreate(Bundle savedInstanceState) {
		LocationManager manager = Host.getInstance().getModel().getLocationManager();
		locationId = getIntent().getStringExtra("extra_location_id");
		// The passed id can be Location.ID_HOME (see the Home test below), so it is resolved
		// before the collection lookup.
		info = LocationInfoCollection.geti().get(manager.resolveId(locationId));
		landscapeId = info.getLandscapeId();
		setTitle(info.getName());
		setContentView(R.layout.location_properties_activity);
		nameView = (EditText) findViewById(R.id.property_name);
		nameView.setHint(RsLocale.get("Name"));
		nameView.setText(info.getName());
		homeView = (CheckBox) findViewById(R.id.property_home);
		homeView.setText(RsLocale.get("Home"));
		// A location counts as Home if it was opened through Location.ID_HOME or if its resolved
		// id is the fixed home.
		boolean isHome = Location.ID_HOME.equals(locationId) || info.getId().equals(manager.getFixedHomeId());
		homeView.setChecked(isHome);
		// The box is disabled once a location is Home, so it can only make a location Home, never
		// undo it. save acts only on a box that is both checked and enabled.
		homeView.setEnabled(!isHome);
		findViewById(R.id.property_landscape).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLandscapeOrganizer();
			}
		});
		bindLandscape();
	}

	private void bindLandscape() {
		PropertyView view = (PropertyView) findViewById(R.id.property_landscape);
		view.setTitle(RsLocale.get("Landscape"));
		// The row shows "Default" when the id is null, when the collection has no such landscape,
		// or when the landscape has no manifest.
		LandscapeInfo landscape = landscapeId == null ? null : LandscapeInfoCollection.geti().get(landscapeId);
		view.setSummary(landscape != null && landscape.getManifest() != null ? landscape.getManifest().getName() : RsLocale.get("Default"));
	}

	private void openLandscapeOrganizer() {
		Intent intent = new Intent(this, LandscapeOrganizerActivity.class);
		intent.putExtra("ids", Host.getInstance().getModel().getFavoriteLandscapes().getIds());
		intent.putExtra("locationId", locationId);
		intent.putExtra("resolvedLocationId", info.getId());
		intent.putExtra("selectedLandscapeId", landscapeId);
		intent.putExtra("extra_show_default_landscape", true);
		intent.putExtra("extra_landscape_selection_mode", true);
		startActivityForResult(intent, LANDSCAPE_ORGANIZER_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, a result without data, or a result for another request leaves
		// landscapeId as it was.
		if (requestCode != LANDSCAPE_ORGANIZER_REQUEST || resultCode != RESULT_OK || data == null) return;
		landscapeId = data.getStringExtra("selectedLandscapeId");
		bindLandscape();
	}

	@Override
	public void onBackPressed() {
		// save runs before super so that setResult takes effect before the activity finishes.
		save();
		super.onBackPressed();
	}

	private void save() {
		// If the host is not ready, doCreate has not run and the views are null, so nothing is
		// saved and no result is set.
		if (!isReady() || info == null) return;
		LocationManager manager = Host.getInstance().getModel().getLocationManager();
		String name = nameView.getText().toString().trim();
		boolean changed = false;
		// The name is trimmed, and a blank entry keeps the old name; for example, "  " trims to ""
		// and is ignored.
		if (!name.isEmpty() && !name.equals(info.getName())) {
			info.setName(name);
			changed = true;
		}
		if (!RsUtil.equal(landscapeId, info.getLandscapeId())) {
			info.setLandscapeId(landscapeId);
			changed = true;
		}
		// apply is called even when nothing changed.
		info.apply();
		// Only a newly checked box gets here: the location becomes the fixed home, and geolocation
		// is turned off so it does not pick the home instead.
		if (homeView.isChecked() && homeView.isEnabled()) {
			manager.setFixedHomeId(info.getId());
			manager.setGeoLocationEnabled(false);
			manager.apply();
			changed = true;
		}
		Intent data = new Intent();
		data.putExtra("extra_location_id", locationId);
		// The value is true if the name, the landscape or the Home state changed.
		data.putExtra("exta_location_changed", changed);
		setResult(RESULT_OK, data);
	}
}
