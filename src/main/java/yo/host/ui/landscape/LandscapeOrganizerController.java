/*
 * Wraps a LocalLandscapeCardController card and re-emits its events as the inherited signals.
 * attach must run first: it creates the LandscapeStorage, hooks the card's events, then attaches
 * the card to the imported landscape card view. When the card reports ready, a loader reads
 * landscapes from a storage dir, adds new ones to the shared LandscapeInfoCollection and hands the
 * list to the card. The card's list-loaded event becomes resetEvent, and the remaining public
 * methods pass straight through to the card.
 */
package yo.host.ui.landscape;

import android.os.Bundle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import android.view.ViewGroup;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import yo.app.R;
import yo.lib.skyeraser.core.LandscapeStorage;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.system.gallery.LocalLandscapeInfoLoader;

public class LandscapeOrganizerController extends LandscapeEventHolder {
	private LocalLandscapeCardController model = new LocalLandscapeCardController();
	private LandscapeOrganizerActivity activity;
	private LandscapeStorage eraser;

	public void attach(LandscapeOrganizerActivity activity) {
		this.activity = activity;
		this.eraser = new LandscapeStorage(activity);

		// Event mapping: ready starts loading, list loaded fires resetEvent, and item click is
		// forwarded as changeEvent with the same event. Long press fires loadedEvent and selection
		// toggle fires removedEvent, both with null.
		this.model.readyEvent.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				LandscapeOrganizerController.this.loadLocalLandscapes();
			}
		});
		this.model.listLoadedEvent.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				LandscapeOrganizerController.this.notifyLandscapesChanged();
			}
		});
		this.model.itemClickEvent.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				LandscapeOrganizerController.this.changeEvent.dispatch(event);
			}
		});
		this.model.longPressEvent.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				LandscapeOrganizerController.this.loadedEvent.dispatch(null);
			}
		});
		this.model.selectionToggledEvent.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				LandscapeOrganizerController.this.removedEvent.dispatch(null);
			}
		});

		// The listeners are in place before the card attaches, so an event it dispatches while
		// attaching is not missed.
		this.model.attach(activity, (ViewGroup) activity.findViewById(R.id.imported_landscape_card));
	}

	@Override
	public void clearEvents() {
		super.clearEvents();
		// The card is released after this holder's own signals are emptied.
		this.model.release();
	}

	public void scrollToCard() {
		this.model.scrollToCard();
	}

	private void loadLocalLandscapes() {
		LoaderManager lm = this.activity.getSupportLoaderManager();
		// restartLoader with id 3 drops any running loader with that id and starts fresh, so each
		// ready event triggers a new read.
		lm.restartLoader(3, null, new LoaderManager.LoaderCallbacks<List<LandscapeInfo>>() {
			@Override
			public Loader<List<LandscapeInfo>> onCreateLoader(int id, Bundle args) {
				LocalLandscapeInfoLoader loader = new LocalLandscapeInfoLoader(LandscapeOrganizerController.this.activity);
				// The storage field is set in attach, which therefore must precede loading; the
				// directory is storage kind 4.
				loader.landscapeDir = new File(eraser.getDirPath(4));
				return loader;
			}

			@Override
			public void onLoadFinished(Loader<List<LandscapeInfo>> loader, List<LandscapeInfo> landscapes) {
				deliverLandscapes(loader, landscapes);
			}

			@Override
			public void onLoaderReset(Loader<List<LandscapeInfo>> loader) {
			}

			
			public void deliverLandscapes(Loader<List<LandscapeInfo>> loader, List<LandscapeInfo> landscapes) {
				// The loader is destroyed as soon as results arrive, so later changes are not
				// delivered again through these callbacks.
				LandscapeOrganizerController.this.activity.getSupportLoaderManager().destroyLoader(loader.getId());
				// A null result becomes an empty list, and the card always gets a new list, never
				// the loader's own.
				List<LandscapeInfo> result = new LinkedList<LandscapeInfo>();
				if (landscapes != null) {
					result.addAll(landscapes);
				}
				LandscapeInfoCollection c = LandscapeInfoCollection.geti();
				int n = result.size();
				for (int i=0;i<n;i++) {
					LandscapeInfo info = result.get(i);
					LandscapeInfo existingInfo = c.get(info.getId());
					// Only ids not yet in the shared collection are added; existing entries are
					// kept as they are.
					if (existingInfo == null) {
						c.put(info);
					}
				}
				LandscapeOrganizerController.this.model.setItems(result);
			}
		});
	}

	public void setThumbSize(int width, int height) {
		this.model.setThumbSize(width, height);
	}

	public void setSelectedId(String id) {
		this.model.setSelectedId(id);
	}

	public String getSelectedId() {
		return this.model.getSelectedId();
	}

	private void notifyLandscapesChanged() {
		this.resetEvent.dispatch(null);
	}

	public boolean isLoading() {
		return this.model.isLoading();
	}

	public List<LandscapeInfo> getLandscapes() {
		// Returns only the landscapes checked on the card, not every loaded one.
		return this.model.getCheckedLandscapes();
	}

	public void clearSelection() {
		this.model.clearSelection();
	}

	public void removeLandscapes(List<LandscapeInfo> landscapes) {
		this.model.removeLandscapes(landscapes);
	}

	public void enableSelectionMode() {
		this.model.enableSelectionMode();
	}
}
