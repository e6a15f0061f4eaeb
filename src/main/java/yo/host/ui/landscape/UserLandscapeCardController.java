/*
 * Drives the user landscape card of the landscape organizer. bind wires the card's signals to this
 * holder's own signals and handlers, and sets up the restore controls. When the card signals
 * ready, files left by the free edition are migrated on a background loader, but only outside the
 * free edition and only if source files exist. Then the user landscape folder is read by a second
 * loader and given to the card. A storage permission request, started from either restore control,
 * ends by refreshing the cards and showing a coach mark, and the card's list-loaded signal
 * finishes the restore with a toast.
 */
package yo.host.ui.landscape;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import rs.lib.DeviceProfile;
import rs.lib.Logger;

import yo.app.R;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.HostModelInitializer;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.system.gallery.LocalLandscapeInfoLoader;

public class UserLandscapeCardController extends LandscapeEventHolder {
	private LandscapeOrganizerActivity activity;
	private Fragment fragment;
    private yo.lib.skyeraser.core.LandscapeStorage eraser;
    private Button restoreButton;
	/**
	 * Owns the card's views, items and selection; most public methods here just delegate to it.
	 */
	private LocalLandscapeCardController cardModel = new LocalLandscapeCardController();
	/**
	 * Pending permission request, non-null only between requestStoragePermission and the
	 * completion of that request; used to route onRequestPermissionsResult.
	 */
	private PermissionRequester permissionRequest;
	/**
	 * Set once a permission request completes, so onRestoreFinished shows its toast only after a
	 * restore the user asked for.
	 */
	private boolean restoreRequested;
    private View restoreGalleryView;

	public void bind(LandscapeOrganizerFragment fragment) {
		activity = (LandscapeOrganizerActivity)fragment.getActivity();
		this.fragment = fragment;
         
        eraser = new yo.lib.skyeraser.core.LandscapeStorage(activity);

		cardModel.setEnabled(true);
		cardModel.setNeedsStoragePermission(true);
		
		
		// Each card signal is forwarded to an inherited signal of this holder; the long-press and
		// selection-toggle forwards pass null instead of the original event.
		cardModel.changeEvent.add(new rs.lib.event.EventListener() {
			
			@Override
			public void onEvent(rs.lib.event.Event e) {
				clickEvent.dispatch(e);
			}
		});
		
		cardModel.itemClickEvent.add(new rs.lib.event.EventListener() {
			
			@Override
			public void onEvent(rs.lib.event.Event e) {
				changeEvent.dispatch(e);
			}
		});
		
		cardModel.refreshEvent.add(new rs.lib.event.EventListener() {
			
			@Override
			public void onEvent(rs.lib.event.Event e) {
				updateEvent.dispatch(e);
			}
		});
		
		cardModel.longPressEvent.add(new rs.lib.event.EventListener() {
			
			@Override
			public void onEvent(rs.lib.event.Event e) {
				loadedEvent.dispatch(null);
			}
		});
		
		cardModel.selectionToggledEvent.add(new rs.lib.event.EventListener() {
			
			@Override
			public void onEvent(rs.lib.event.Event e) {
				removedEvent.dispatch(null);
			}
		});

		// Ready starts the migration-then-load chain in migrateAndLoad.
		cardModel.readyEvent.add(new rs.lib.event.EventListener() {

			@Override
			public void onEvent(rs.lib.event.Event e) {
				migrateAndLoad();
			}
		});

		cardModel.listLoadedEvent.add(new rs.lib.event.EventListener() {

			@Override
			public void onEvent(rs.lib.event.Event e) {
				onRestoreFinished();
			}
		});
		
		
		// The card attaches to the user_landscape_card container looked up on the activity, so
		// bind needs the activity's layout to be in place already.
		cardModel.attach(activity, (ViewGroup)activity.findViewById(R.id.user_landscape_card));
		
		restoreButton = (Button)activity.findViewById(R.id.restore_button);
		restoreButton.setText(rs.lib.locale.RsLocale.get("Restore landscapes"));
		restoreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestStoragePermission();
			}
		});

        restoreGalleryView = activity.findViewById(R.id.restore_user_gallery);
        restoreGalleryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With permission granted the entry only scrolls to the card, or shows a toast
                // when the card holds no items; without permission it starts the same request as
                // the restore button.
                if (cardModel.hasStoragePermission()) {
                    if (cardModel.getItems().isEmpty()) {
                        Toast.makeText(activity, rs.lib.locale.RsLocale.get("No landscapes found"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    ViewGroup cardParent = (ViewGroup)activity.findViewById(R.id.user_landscape_card);
                    activity.scrollTo(cardParent);
                } else {
                    requestStoragePermission();
                }
            }
        });

        // The restore button is shown only while restore is allowed and storage permission is
        // missing; the gallery entry shows whenever restore is allowed.
        boolean isRestoreButtonVisible = !DeviceProfile.isRestoreDisabled && !cardModel.hasStoragePermission();
		restoreButton.setVisibility(isRestoreButtonVisible ? View.VISIBLE : View.GONE);
        restoreGalleryView.setVisibility(DeviceProfile.isRestoreDisabled ? View.GONE : View.VISIBLE);
	}
	
	public void scrollToCard() {
		cardModel.scrollToCard();
	}

	@Override
	public void clearEvents() {
		super.clearEvents();
		cardModel.release();
	}

	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		cardModel.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Results go only to a pending requester whose request code matches, which is 1 from
		// requestStoragePermission; other codes, and results arriving with no pending request, are
		// ignored.
		if (permissionRequest != null && permissionRequest.requestCode == requestCode) {
			permissionRequest.onRequestPermissionsResult(permissions, grantResults);
		}
	}
	
	public void loadState(Bundle savedInstanceState) {
		cardModel.restoreState(savedInstanceState);
	}
	
	public void saveState(Bundle outState) {
		cardModel.saveState(outState);

	}

	private void migrateAndLoad() {
        LandscapeMigrationHelper helper = new LandscapeMigrationHelper();
        Host.getInstance().getModel();
        boolean isFreeVersion = HostModel.isFree();
		// In the free edition no migration is attempted; otherwise it runs only when the helper
		// finds source files.
		boolean doMigrate = !isFreeVersion ? helper.hasSourceFiles() : false;
		// Landscapes left by the free edition are migrated before the user items are loaded
		if (!isFreeVersion && doMigrate) {
			performFreeEditionMigration(helper, new Runnable() {
				@Override
				public void run() {
					loadUserItems();
				}
			});
			// Returning here means the user items are loaded once, from the migration callback,
			// and not also right away.
			return;
		}

		loadUserItems();
	}

	private void loadUserItems () {
		Logger.log("UserLandscapeCardController", "loadUserItems");
		// Loader id 1 is restarted on every call, so a repeated call drops any earlier load in
		// progress and reads the folder again.
		activity.getSupportLoaderManager().restartLoader(1, null, new LoaderManager.LoaderCallbacks() {
			@Override
			public Loader<List<LandscapeInfo>> onCreateLoader(int id, Bundle args) {
				LocalLandscapeInfoLoader loader = new LocalLandscapeInfoLoader(activity);
				// Points the loader at the folder the storage object reports for argument 1.
				loader.landscapeDir = new File(eraser.getDirPath(1));
				return loader;
			}

			@Override
			public void onLoadFinished(Loader loader, Object data) {
				deliverLandscapes(loader, (List<LandscapeInfo>)data);
			}

			public void deliverLandscapes (Loader<List<LandscapeInfo>> loader, List<LandscapeInfo> list) {
				// The loader is destroyed as soon as its result is taken, so the LoaderManager
				// keeps no loader with id 1 between loads.
				activity.getSupportLoaderManager().destroyLoader(loader.getId());

				LinkedList<LandscapeInfo> landscapeList = new LinkedList<LandscapeInfo>();
				// A null result becomes an empty list, which the card then receives as having no
				// items.
				if (list != null) {
					landscapeList.addAll(list);
				}

				LandscapeInfoCollection lic = LandscapeInfoCollection.geti();
				int n = landscapeList.size();
				for (int i = 0; i < n; i++) {
					LandscapeInfo info = landscapeList.get(i);
					// Only landscapes whose id is not yet in the shared collection are added;
					// existing entries are kept as they are.
					if (lic.get(info.getId()) == null) {
						lic.put(info);
					}
				}

				Logger.log("UserLandscapeCardController", "loadUserItems: item count %d", landscapeList.size());
				// Hides the progress shown during migration; on the path without migration this
				// runs without a matching show.
				activity.hideProgress();
				cardModel.setItems(landscapeList);
			}

			@Override
			public void onLoaderReset(Loader loader) {

			}
		});
	}
	
	private void requestStoragePermission() {
		Runnable onRequestDone = new Runnable() {

			@Override
			public void run() {
				permissionRequest = null;
				// The requester is cleared so later results are no longer routed to it, and the
				// flag lets onRestoreFinished show its toast.
				restoreRequested = true;
				onPermissionGranted();
			}
		};
		// Request code 1 is the value onRequestPermissionsResult compares against to route the
		// platform's answer back here.
		permissionRequest = new PermissionRequester(fragment, 1, onRequestDone, Manifest.permission.READ_EXTERNAL_STORAGE, rs.lib.locale.RsLocale.get("A permission required to open files"));
		permissionRequest.requestPermission();		
	}
	
	private void onPermissionGranted() {

        refreshCards();

		// coach mark logic
		yo.lib.skyeraser.ui.coachmark.CoachMark coachMark = new yo.lib.skyeraser.ui.coachmark.CoachMark(restoreButton);
		coachMark.show();
	}
	
	private void performFreeEditionMigration (final LandscapeMigrationHelper helper, final Runnable onDone) {
		Logger.log("UserLandscapeCardController", "performFreeEditionLandscapeMigration");
		// Progress stays visible through the migration and the folder load that follows, and is
		// hidden in deliverLandscapes.
		activity.showProgress();
		activity.getSupportLoaderManager().restartLoader(4, null, new LoaderManager.LoaderCallbacks<Object>() {
			@NonNull
			@Override
			public Loader<Object> onCreateLoader(int id, @Nullable Bundle args) {
                return createMigrationLoader(helper);
			}

			@Override
			public void onLoadFinished(@NonNull Loader<Object> loader, Object data) {
				activity.getSupportLoaderManager().destroyLoader(loader.getId());
				Boolean ok = (Boolean)data;

				HostModelInitializer initializer = Host.getInstance().getModel().getStartTask();
				// The helper's map of migrated files goes to the model's start task only when
				// non-empty; onDone then runs whether or not the migration reported success.
				Map<String, String> fileMap = helper.getMigratedFiles();
				if (!fileMap.isEmpty()) {
					initializer.updateLandscapeReferences(fileMap);
				}

				onDone.run();
			}

			@Override
			public void onLoaderReset(@NonNull Loader<Object> loader) {

			}
		});
	}

	@NonNull
	private Loader<Object> createMigrationLoader(final LandscapeMigrationHelper helper) {
		return new AsyncTaskLoader<Object>(activity) {
				@Override
				protected void onStartLoading() {
					// An AsyncTaskLoader does not load on its own when started, so forceLoad is
					// needed to trigger loadInBackground.
					forceLoad();
				}

				@Nullable
				@Override
				public Object loadInBackground () {
					// migrate runs on the loader's background thread; its boolean result is boxed
					// and delivered to onLoadFinished.
					boolean ok = helper.migrate(activity);
					Logger.log("UserLandscapeCardController", "performFreeEditionLandscapeMigration: finished ok=%b", ok);
					return ok;
				}
			};
	}

	public void setThumbSize(int width, int height) {
		cardModel.setThumbSize(width, height);
	}

	public void setSelectedId(String value) {
		cardModel.setSelectedId(value);
	}
	
	public String getSelectedId() {
		return cardModel.getSelectedId();
	}
	
	public void refreshCards() {
        // Refreshing only adds the selected item back when the card lacks it; the folder is not
        // read again.
        cardModel.addSelectedItemIfMissing();
	}

	private void onRestoreFinished () {
		restoreButton.setVisibility(View.GONE);
		String line;
		line = rs.lib.locale.RsLocale.get("Your landscapes restored");

		// An empty card replaces the success message with the not-found one, so a restore that
		// found zero landscapes reports that nothing was found.
		if (cardModel.getItems().isEmpty()) {
			line = rs.lib.locale.RsLocale.get("No landscapes found");
		}

		// The toast appears only after a permission flow the user started; the button is hidden
		// and resetEvent fires either way.
		if (restoreRequested) {
			Toast.makeText(activity, line, Toast.LENGTH_LONG).show();
		}

		resetEvent.dispatch(null);
	}

	public boolean isLoading() {
		return cardModel.isLoading();
	}
	
	public void editLandscape() {
		cardModel.editFirstLandscape();
	}
	
	public void openLandscapeProperties() {
		cardModel.editFirstLandscapeWithResult();
	}
	
	public List<LandscapeInfo> getLandscapes() {
		return cardModel.getCheckedLandscapes();
	}

	public void clearSelection() {
		cardModel.clearSelection();
	}

	public void removeLandscapes(List<LandscapeInfo> values) {
		cardModel.removeLandscapes(values);

	}

	public void enableSelectionMode() {
		cardModel.enableSelectionMode();
	}

}
