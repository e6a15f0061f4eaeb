/*
 * Runs the landscape organizer screen. It reads intent extras to choose the location and the
 * modes, connects the browse button to the system document picker, and listens to the user and
 * extra landscape card controllers to run a contextual action mode for delete, share, edit and
 * properties. A picked file goes to an import task or to the sky eraser activity. Choosing a
 * landscape passes through selectLandscapeWithResult, which in geo-location mode may first show a
 * placement dialog, then finishWithResult packs the result extras and finishes the activity. init
 * must run first because it sets the activity, location, placement dialog and controllers that the
 * other methods use.
 */
package yo.host.ui.landscape;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.core.content.FileProvider;
import androidx.loader.content.Loader;
import androidx.appcompat.view.ActionMode;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rs.lib.RsSystem;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.util.IntentUtil;
import rs.lib.util.RsUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.model.options.GeoLocationOptions;
import yo.host.model.options.SkyEraserOptions;
import yo.host.ui.landscape.view.ShowLocationDialog;
import yo.host.ui.view.PropertyView;
import yo.lib.landscape.LandscapeIdUtil;
import yo.lib.model.landscape.FavoriteLandscapes;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.stage.landscape.LandscapeImportTask;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.system.gallery.DeleteLandscapesLoader;

public class LandscapeOrganizer {
	public Signal changeSignal = new Signal();
	private LandscapeOrganizerActivity activity;
	private LocationInfo location;
	private ShowLocationDialog landscapePlacement;
	/**
	 * True only outside selection mode, when the selected location is the home id and geo-location
	 * is enabled. It decides whether the placement row, the placement dialogs and the geo-location
	 * result extra are used.
	 */
	private boolean geoLocationMode;
	/**
	 * True when a stored last geo-location id exists and differs from the current one. A null
	 * stored id gives false, so the first run never counts as a move.
	 */
	private boolean newGeoLocation;
	private FavoriteLandscapes favorites = Host.getInstance().getModel().getFavoriteLandscapes();
	private boolean selectionMode;
	private boolean unlocked;
	private String landscapeId;
	private boolean modified;
	private boolean discoveryMode;
	private LandscapeItem selectedItem;
	/**
	 * Set each time a placement dialog is shown, so the new-geo-location prompt in
	 * selectLandscapeWithResult appears at most once per screen.
	 */
	private boolean dialogShown;
	/**
	 * Lets setLandscapeId ignore ids assigned before init finishes, so only later selections mark
	 * the screen as changed.
	 */
	private boolean initialized;
	/**
	 * Set by landscape id changes after init, by a flip of the modified flag and by placement
	 * changes. When set, finishWithResult forces RESULT_OK.
	 */
	private boolean changed;

	private ActionMode actionMode;
	private UserLandscapeCardController userLandscapes;
	private LandscapeOrganizerController extraLandscapes;

	public void init (LandscapeOrganizerActivity activity) {
		this.activity = activity;

		Intent intent = activity.getIntent();

        discoveryMode = activity.getIntent().getBooleanExtra("extra_gallery_and_camera_buttons_discovery", false);
        if (discoveryMode) {
            RsSystem.getInstance().firebaseAnalytics.logEvent("lo_discovery_create", new Bundle());
        }
		selectionMode = intent.getBooleanExtra("extra_landscape_selection_mode", false);

		// Uses the location id passed by the caller if there is one. Otherwise it resolves the
		// currently selected id through the location manager.
		String locationId = intent.getStringExtra("resolvedLocationId");
		LocationInfo info;
		if (locationId != null) {
			info = LocationInfoCollection.geti().get(locationId);
		}
		else {
			LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
			locationId = locationManager.resolveId(locationManager.getSelectedId());
			info = LocationInfoCollection.geti().get(locationId);
		}
		// Replaces the location with its city when the server info names a city id. A null city id
		// keeps the info found above.
		locationId = info.getServerInfo().getCityId();
		if (locationId != null) {
			info = LocationInfoCollection.geti().get(locationId);
		}
		location = info;

		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
		landscapePlacement = new ShowLocationDialog(location.getName());
		if (!selectionMode) {
			geoLocationMode = Location.ID_HOME.equals(locationManager.getSelectedId()) && locationManager.isGeoLocationEnabled();
		}
		if (geoLocationMode) {
			String currentGeoId = locationManager.getGeoLocationInfo().getLocationId();
			String lastGeoId = GeoLocationOptions.getLastGeoLocationId();
			// Example: stored "a" and current "b" give true, stored "a" and current "a" give
			// false, stored null gives false.
			newGeoLocation = lastGeoId != null && !RsUtil.equal(lastGeoId, currentGeoId);
			Logger.log("LandscapeOrganizerController.init(), lastGeoLocationId=" + lastGeoId + ", geoLocationId="+currentGeoId + ",myIsNewGeoLocation=" + newGeoLocation);

			landscapePlacement.changeEvent.add(new EventListener() {
				@Override
				public void onEvent (Event event) {
					onGeoLocationChanged();
				}
			});
            // Index 1 is the everywhere option and index 0 the city-only option. City-only is
            // preselected only when the location already resolves to a landscape id other than
            // "#global".
            landscapePlacement.selectedIndex = 1;
			String id = location.resolveLandscapeId();
			if (id != null && !"#global".equals(id)) {
                landscapePlacement.selectedIndex = 0;
			}
		}
		updateBinding();

		View textView = activity.findViewById(R.id.browse);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				openDocumentPicker();
			}
		});
		// show the browse button only where an app can handle the document picker intent
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Intent pickIntent = createPickIntent();
			boolean hasApps = IntentUtil.isResolvable(activity, pickIntent);
			if (hasApps) {
				textView.setVisibility(View.VISIBLE);
			}
		}

		// Both cards start the action mode when their data loads. Both refresh or end it when
		// items are removed.
		userLandscapes = activity.getControllers().getUserLandscapesController();
		extraLandscapes = activity.getControllers().getExtraLandscapesController();

		userLandscapes.loadedEvent.add(new EventListener() {
			@Override
			public void onEvent (Event event) {
				startActionMode();
			}
		});
		extraLandscapes.loadedEvent.add(new EventListener() {
			@Override
			public void onEvent (Event event) {
				startActionMode();
			}
		});
		userLandscapes.removedEvent.add(new EventListener() {
			@Override
			public void onEvent (Event event) {
				updateActionMode();
			}
		});
		extraLandscapes.removedEvent.add(new EventListener() {
			@Override
			public void onEvent (Event event) {
				updateActionMode();
			}
		});
		initialized = true;
	}

	/**
	 * Drops every listener on the placement dialog's change event, including the one added in
	 * init.
	 */
	public void dispose () {
		landscapePlacement.changeEvent.removeAll();
	}

	/**
	 * Recomputes the placement row from the current dialog state. It runs at init, after a
	 * placement change and after a cancelled placement dialog, so the summary matches the selected
	 * option.
	 */
	private void updateBinding () {
		PropertyView binding = (PropertyView)activity.findViewById(R.id.landscape_binding);
		int padding = activity.getResources().getDimensionPixelSize(R.dimen.base_content_margin);
		binding.setTopBottomPadding(padding);
		binding.setVisibility(geoLocationMode ? View.VISIBLE : View.GONE);
		if (!geoLocationMode) return;
		
		binding.setTitle(RsLocale.get("Where to show the landscape?"));
		binding.setSummary(getPlacementLabel());
		binding.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				showPlacementDialog();
			}
		});
	}

	private void showPlacementDialog() {
		AlertDialog dialog = this.landscapePlacement.show(this.activity, null);
		this.dialogShown = true;
		dialog.show();
	}

	/**
	 * Only rank 2 items are accepted; any other rank throws. Outside geo-location mode a locked
	 * item goes straight to the cityscape controller. An unlocked item is selected at once.
	 */
	public void onCityscapeSelected(final LandscapeItem item) {
		Logger.log("LandscapeOrganizerController", "handleCityscapeItemSelected: %s", item);
		selectedItem = item;
		if (item.rank != 2) throw new Error("NOT implemented");

        if (!geoLocationMode && !item.unlocked) {
            activity.getControllers().getCityscapeController().select(item);
            return;
        }

        if (item.unlocked) {
            selectLandscape(item.id, item.title);
            return;
        }

		// A locked item in geo-location mode is handed over directly when placement is city-only.
		// Otherwise the dialog opens with everywhere preselected for a global id, and its runnable
		// hands the item over after the user confirms.
		boolean cityLevel = item.rank == 2 && landscapePlacement.isCityOnly();
		if (!cityLevel) {
            boolean everywhere = LandscapeIdUtil.isGlobal(item.id);
            landscapePlacement.selectedIndex = everywhere ? 1 :  0;
            AlertDialog dialog = this.landscapePlacement.show(this.activity, new Runnable() {
                @Override
                public void run() {
                    activity.getControllers().getCityscapeController().select(item);
                }
            });
            this.dialogShown = true;
            dialog.show();
            return;
		}

        activity.getControllers().getCityscapeController().select(item);
	}

    /**
     * Marks the result as unlocked before selecting, so finishWithResult reports the unlocked flag
     * as true.
     */
    public void selectCityscape(LandscapeItem item) {
        Logger.log("LandscapeOrganizerController", "handleCityscapeItemSelected: %s", item);
        setUnlocked(true);
        selectLandscape(item.id, item.title);
    }

	private void onGeoLocationChanged () {
		changed = true;
		updateBinding();
	}

	private String getPlacementLabel() {
		CharSequence[] options = this.landscapePlacement.getOptions();
		// The first option labels city-only placement and the second labels everywhere.
		return (this.landscapePlacement.isCityOnly() ? options[0] : options[1]).toString();
	}

	/**
	 * Called after a card removes items. It ends the action mode when both selections are empty.
	 * Otherwise it invalidates it so onPrepareActionMode recomputes which menu items show.
	 */
	private void updateActionMode () {
		List<LandscapeInfo> userLandscapes = this.userLandscapes.getLandscapes();
		List<LandscapeInfo> extraLandscapes = this.extraLandscapes.getLandscapes();
		boolean hasSelected = !userLandscapes.isEmpty() || !extraLandscapes.isEmpty();
		if (!hasSelected) {
			actionMode.finish();
			return;
		}

		actionMode.invalidate();
	}

	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Only the document picker request is handled here. A cancelled pick arrives with null
		// data, which handleOpenedFile ignores.
		switch (requestCode) {
		case REQUEST_OPEN_DOCUMENT:
			handleOpenedFile(data);
			break;
		}
	}

	/**
	 * Sorts the picked document by its display name. ".yla" over a content scheme is imported as a
	 * landscape. ".jpeg", ".jpg" and ".png" go to the sky eraser, and other names show a toast.
	 * With no cursor, no row or an empty name, the file is treated as supported and non-landscape,
	 * so it also goes to the sky eraser. Example: "a.yla" with a file scheme opens in the sky
	 * eraser.
	 */
	private void handleOpenedFile (Intent data) {
		if (data == null || data.getData() == null) return;
		final Uri uri = data.getData();

		// get metadata for the picked document
		Cursor cursor = activity.getContentResolver()
				.query(uri, null, null, null, null);
		boolean isSupportedFile = true;
		boolean isLandscapeFile = false;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				String fileName = cursor.getString(nameIndex);
				if (!TextUtils.isEmpty(fileName)) {
					if (fileName.endsWith(".yla")) {
						isLandscapeFile = uri.getScheme().startsWith(ContentResolver.SCHEME_CONTENT);
					}
					else if (!fileName.endsWith(".jpeg") && !fileName.endsWith(".jpg") && !fileName.endsWith(".png")) {
						isSupportedFile = false;
					}
				}
			}
			cursor.close();
		}

		if (!isSupportedFile) {
			Toast.makeText(activity, RsLocale.get("Landscape file must have an .yla extension?"), Toast.LENGTH_SHORT).show();
			return;
		}

		if (!isLandscapeFile) {
			openInSkyEraser(uri, false, false);
			return;
		}

		showLoading();

		// The listener removes itself and hides progress. An import error ends silently. On
		// success the result URI string becomes the landscape id, and setting modified first makes
		// selectLandscapeWithResult skip the placement dialog.
		final LandscapeImportTask importTask = new LandscapeImportTask(uri);
		importTask.onFinishSignal.add(new EventListener() {
			@Override
			public void onEvent (Event event) {
				importTask.onFinishSignal.remove(this);
				hideLoading();
				if (importTask.getError() != null) {
					return;
				}
				String id = importTask.getResultUri().toString();
				setModified(true);
				selectLandscape(id, null);
			}
		});
		importTask.start();
	}

	/**
	 * Opens the photo in the sky eraser with request code 9. It passes the stored sky eraser
	 * params when present, whether to remove the source, the discovery flag and whether the photo
	 * came from the camera.
	 */
	public void openInSkyEraser (Uri uri, boolean agreement, boolean fromCamera) {
		if (isDiscoveryMode()) {
			RsSystem.getInstance().firebaseAnalytics.logEvent("lo_discovery_open_photo_in_se", new Bundle());
		}
		SkyEraserOptions options = new SkyEraserOptions();
		Bundle params = options.getParams();
		Intent intent = new Intent(activity, SkyEraserActivity.class);
		intent.setAction(SkyEraserActivity.ACTION_OPEN_NEW_PHOTO);
		intent.setData(uri);
		if (params != null) {
			intent.putExtra("extra_params", params);
		}
		intent.putExtra("param_remove_source", agreement);
		intent.putExtra("discovery", isDiscoveryMode());
		intent.putExtra("extra_is_camera_photo", fromCamera);
		activity.startActivityForResult(intent, 9);
	}

	private void hideLoading () {
		activity.hideProgress();
	}

	private void showLoading () {
		activity.showProgress();
	}

	public void setLandscapeId(String value) {
		// An equal value, including null against null, is a no-op, so re-selecting the same
		// landscape never marks the screen as changed.
		if (RsUtil.equal(landscapeId, value)) return;
		if (this.initialized) this.changed = true;
		landscapeId = value;
	}

	public String getLandscapeId() {
		return landscapeId;
	}

	public boolean isSelectionEnabled() {
		return false;
	}
	
	public LocationInfo getLocation() {
		return location;
	}
	
	public boolean isChanged() {
		return this.changed;
	}

	public void openDocumentPicker () {
		activity.startActivityForResult(createPickIntent(), REQUEST_OPEN_DOCUMENT);
	}

	/**
	 * The wildcard type with an extra MIME list limits the picker to application and image
	 * documents. init uses the same intent to test whether any app can handle it.
	 */
	private Intent createPickIntent () {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		Bundle extras = new Bundle();
		extras.putStringArray(Intent.EXTRA_MIME_TYPES, new String[] {"application/*", "image/*"});
		intent.putExtras(extras);
		return intent;
	}

	public void selectLandscape(String id, String name) {
		selectLandscapeWithResult(id, name, Activity.RESULT_OK);
	}

	/**
	 * Stores the id first. In geo-location mode, when the import did not set modified, it may ask
	 * for placement before finishing. The dialog's runnable finishes with the same id, name and
	 * result code.
	 */
	public void selectLandscapeWithResult(final String id, final String name, final int resultCode) {
		String lastId = this.landscapeId;
		setLandscapeId(id);
		// in geo-location mode ask where to show the landscape before returning the result
		if (id != null && geoLocationMode && !this.modified) {
			boolean everywhere = LandscapeIdUtil.isGlobal(id);
			boolean wasEverywhere = LandscapeIdUtil.isGlobal(lastId);
			// Needs a dialog when the global status changed from the previous id and also differs
			// from the current placement. Example: previous id global, new id not global,
			// placement everywhere gives true for both parts.
			boolean placementChange = everywhere != wasEverywhere && everywhere != this.landscapePlacement.isEverywhere();
			boolean cityItem =  selectedItem != null && selectedItem.rank == 2;
			// True only for a rank 2 item with city-only placement. It suppresses the
			// new-geo-location prompt, which also needs no earlier dialog on this screen.
			boolean unlocked = cityItem && this.landscapePlacement.isCityOnly();
			
			if (placementChange || this.newGeoLocation && !unlocked && !this.dialogShown) {
                landscapePlacement.selectedIndex = everywhere ? 1 :  0;
				AlertDialog dialog = this.landscapePlacement.show(this.activity, new Runnable() {
					@Override
					public void run() {
                        finishWithResult(id, name, resultCode);
					}
				});
				// Cancelling keeps the activity open and refreshes the placement row.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						updateBinding();
					}
				});
				this.dialogShown = true;
				dialog.show();
				return;
			}
		}
		finishWithResult(id, name, resultCode);
	}

	/**
	 * Records the current geo-location id so the next visit reports a new location only after a
	 * move. When the screen is changed and the id is non-null, the result is RESULT_OK with the
	 * stored landscape id. Otherwise it uses the caller's result code.
	 */
	private void finishWithResult(String id, String name, int resultCode) {
		if (geoLocationMode) {
			LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
			GeoLocationOptions.setLastGeoLocationId(locationManager.getGeoLocationInfo().getLocationId());
		}
		Intent intent = new Intent();
		intent.putExtra("selectedLandscapeId", id);
		intent.putExtra("extra_landscape_modified", modified);
		intent.putExtra("extra_landscape_name", name);
		intent.putExtra("extra_landscape_unlocked", unlocked);
		intent.putExtra("extra_gallery_and_camera_buttons_discovery", discoveryMode);
		if (geoLocationMode) {
			intent.putExtra("extra_select_to_geo_location", !landscapePlacement.isCityOnly());
		}
		if (id != null && isChanged()) {
			intent.putExtra("selectedLandscapeId", getLandscapeId());
			activity.setResult(Activity.RESULT_OK, intent);
		} else {
			activity.setResult(resultCode, intent);
		}
		activity.finish();
	}

	/**
	 * Runs on each card's loaded event. The callback stores the mode in actionMode and clears it
	 * on destroy.
	 */
	private void startActionMode () {
		activity.startSupportActionMode(new ActionMode.Callback() {

			@Override
			public boolean onCreateActionMode (ActionMode mode, Menu menu) {
				mode.getMenuInflater().inflate(R.menu.user_landsacpes_action_menu, menu);
				actionMode = mode;
				return true;
			}

			@Override
			public boolean onPrepareActionMode (ActionMode mode, Menu menu) {
				// Each invalidate puts both cards in selection mode before the menu visibility is
				// recomputed.
				userLandscapes.enableSelectionMode();
				extraLandscapes.enableSelectionMode();
				MenuItem editItem = menu.findItem(R.id.action_edit);
				MenuItem aboutItem = menu.findItem(R.id.action_props);
				MenuItem shareItem = menu.findItem(R.id.action_share);
				List<LandscapeInfo> userLandscapes = LandscapeOrganizer.this.userLandscapes.getLandscapes();
				List<LandscapeInfo> extraLandscapes = LandscapeOrganizer.this.extraLandscapes.getLandscapes();
				// Exactly one selected landscape shows edit, properties and share. Any other count
				// hides all three. Edit and properties need a user landscape, so one selected
				// extra landscape shows only share.
				if (userLandscapes.size() + extraLandscapes.size() == 1) {
					editItem.setVisible(true);
					aboutItem.setVisible(true);
					shareItem.setVisible(true);
				} else {
					editItem.setVisible(false);
					aboutItem.setVisible(false);
					shareItem.setVisible(false);
				}
				if (userLandscapes.isEmpty()) {
					editItem.setVisible(false);
					aboutItem.setVisible(false);
				}
				return false;
			}

			@Override
			public boolean onActionItemClicked (ActionMode mode, MenuItem item) {
				// Delete returns without finishing the mode, so the selection survives the
				// confirmation. The delete loader finishes the mode once deletion completes. Every
				// other action finishes it at once.
				if (item.getItemId() == R.id.action_delete) {
					confirmDelete();
					return true;
				} else if (item.getItemId() == R.id.action_share) {
					shareSelected();
				} else if (item.getItemId() == R.id.action_edit) {
					userLandscapes.editLandscape();
				} else if (item.getItemId() == R.id.action_props) {
					userLandscapes.openLandscapeProperties();
				}
				actionMode.finish();
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Clears the stored mode and both card selections, so a later invalidate or finish
				// is not sent to a destroyed mode.
				actionMode = null;
				userLandscapes.clearSelection();
				extraLandscapes.clearSelection();
			}
		});
	}

	/**
	 * Names the landscape only when one item is selected, taking the first user item, or the first
	 * extra item when no user items are selected. Choosing Yes starts the delete loader; No and
	 * cancel do nothing.
	 */
	private void confirmDelete () {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		List<LandscapeInfo> userLandscapes = this.userLandscapes.getLandscapes();
		List<LandscapeInfo> extraLandscapes = this.extraLandscapes.getLandscapes();

		int size = userLandscapes.size() + extraLandscapes.size();
		final LandscapeInfo 
			info = !userLandscapes.isEmpty() ? userLandscapes.get(0): extraLandscapes.get(0);
		String text = size > 1 ?
				RsLocale.get("Delete landscapes?") :
				RsLocale.format("Delete landscape \"{0}\"?", new String[] {info.getManifest().getName()});
		builder.setMessage(text);
		builder.setPositiveButton(RsLocale.get("Yes"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick (DialogInterface dialog, int which) {
				deleteSelected();
			}
		});
		builder.setNegativeButton(RsLocale.get("No"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick (DialogInterface dialog, int which) {

			}
		});
		AlertDialog dialog = builder.create();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				
			}
		});
		dialog.show();
	}

	private void deleteSelected () {
		startDeleteLoader();
	}

	/**
	 * Shares only the first selected landscape's local file, preferring user landscapes. Before
	 * Android N a file URI is used. From N on, the app's FileProvider authority supplies a content
	 * URI.
	 */
	private void shareSelected () {
		this.activity.showProgress();
		List<LandscapeInfo> userLandscapes = this.userLandscapes.getLandscapes();
		List<LandscapeInfo> extraLandscapes = this.extraLandscapes.getLandscapes();
		LandscapeInfo 
			info = !userLandscapes.isEmpty() ? userLandscapes.get(0): extraLandscapes.get(0);
		ArrayList<File> files = new ArrayList<File>();
		files.add(new File(info.getLocalPath()));

		final String shareTitle = RsLocale.get("Share");
		String shareSubject = RsLocale.get("YoWindow Weather") + " | " + RsLocale.get("Landscape");
		String fallback = RsLocale.get("YoWindow Weather app required to open the landscape.") 
				+ "\n" + RsLocale.get("Download YoWindow Weather") + " https://app-download.example/landscape\n";

		String shareHtml = RsLocale.get("YoWindow Weather app required to open the landscape.")
				+ "\n<br/><a href=\"https://app-download.example/landscape\">Download YoWindow Weather</a>\n<br/>";

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND_MULTIPLE);
		intent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (File file : files) {
			Uri uri;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				uri = Uri.fromFile(file);
			}
			else {
				uri = FileProvider.getUriForFile(activity, "yo.app.fileprovider", file);
			}
			uris.add(uri);
		}
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		intent.setType("application/yowindow");
		intent.putExtra(Intent.EXTRA_TEXT, fallback);
		intent.putExtra(Intent.EXTRA_HTML_TEXT, shareHtml);
		// Adds the new-task flag to the chooser intent's target. The chooser is started with
		// SHARE_RESULT_CODE as its request code.
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivityForResult(Intent.createChooser(intent, shareTitle), SHARE_RESULT_CODE);
	}

	/**
	 * restartLoader replaces any earlier delete loader, so onCreateLoader captures the current
	 * selection from both cards. When loading finishes, it hides progress, destroys the loader,
	 * removes the deleted items from both cards and ends the action mode if it is still running.
	 */
	private void startDeleteLoader () {
		activity.showProgress();

		activity.getSupportLoaderManager().restartLoader(DELETE_LOADER_ID, null, new LoaderManager.LoaderCallbacks<Object>() {
			@NonNull
			@Override
			public Loader<Object> onCreateLoader (int id, @Nullable Bundle args) {
				DeleteLandscapesLoader result = new DeleteLandscapesLoader(activity);
				List<LandscapeInfo> userLandscapes = LandscapeOrganizer.this.userLandscapes.getLandscapes();
				List<LandscapeInfo> extraLandscapes = LandscapeOrganizer.this.extraLandscapes.getLandscapes();
				ArrayList<LandscapeInfo> landscapes = new ArrayList<LandscapeInfo>();
				landscapes.addAll(userLandscapes);
				landscapes.addAll(extraLandscapes);
				result.setItems(landscapes);
				return result;
			}

			@Override
			public void onLoadFinished (@NonNull Loader<Object> loader, Object o) {
				DeleteLandscapesLoader loader2 = (DeleteLandscapesLoader)loader;

				activity.hideProgress();
				activity.getSupportLoaderManager().destroyLoader(DELETE_LOADER_ID);

				List<LandscapeInfo> landscapes = loader2.getItems();
				LandscapeOrganizer.this.userLandscapes.removeLandscapes(landscapes);
				LandscapeOrganizer.this.extraLandscapes.removeLandscapes(landscapes);

				if (actionMode != null) {
					actionMode.finish();
				}
			}

			@Override
			public void onLoaderReset (@NonNull Loader<Object> loader) {

			}
		});
	}

	/**
	 * Any flip of the value marks the screen as changed. Setting the same value again does not.
	 */
	public void setModified(boolean value) {
		if (this.modified != value) this.changed = true;
		this.modified = value;
	}

	public void setUnlocked(boolean value) {
		this.unlocked = value;
	}

	public void setDiscoveryMode(boolean value) {
		this.discoveryMode = value;
	}

	public boolean isDiscoveryMode() {
		return this.discoveryMode;
	}

	public void finishActionMode() {
		if (this.actionMode == null) return;
		this.actionMode.finish();
	}

	/**
	 * Request codes passed to startActivityForResult and the loader id used with the support
	 * loader manager.
	 */
	private static final int SHARE_RESULT_CODE = 7;
	private static final int REQUEST_OPEN_DOCUMENT = 4;
	private static final int DELETE_LOADER_ID = 2;
}
