/*
 * Builds the landscape organizer from four card controllers (user, extra, native and cityscape)
 * and one LandscapeOrganizer. All of them get the same selected id from the intent and the same
 * thumbnail size. Each controller's events become calls on the organizer, which decides what the
 * screen hands back. Activity results and permission answers are passed on to the organizer and
 * the user controller, and the editor for the main screen's landscape is opened from here. Only
 * the user controller's state is saved across recreation.
 */
package yo.host.ui.landscape;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import yo.app.R;
import yo.host.model.options.SkyEraserOptions;
import yo.host.ui.landscape.view.LandscapeItemSizer;
import yo.lib.skyeraser.activity.SkyEraserActivity;

/**
 * The landscape organizer screen: the built-in landscapes, the photo landscapes of the location
 * ("cityscapes"), the user's own and the imported landscapes, each a card with its controller,
 * and the LandscapeOrganizer that turns a pick into the screen's result.
 */
public class LandscapeOrganizerFragment extends Fragment {
	/**
	 * Request codes matched in onActivityResult: one for a new photo landscape, and one for the
	 * edit that openEditor starts.
	 */
	private static final int REQUEST_NEW_PHOTO = 9;
	private static final int REQUEST_EDIT_CURRENT = 8;
	private final LandscapeOrganizer organizer = new LandscapeOrganizer();
	private final UserLandscapeCardController userLandscapes = new UserLandscapeCardController();
	private final LandscapeOrganizerController extraLandscapes = new LandscapeOrganizerController();
	private final NativeLandscapeCardController nativeLandscapes = new NativeLandscapeCardController();
	private final PhotoLandscapeCardController cityscapes = new PhotoLandscapeCardController();

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.landscape_organizer_fragment, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The cast expects the host to be LandscapeOrganizerActivity; the selected id read from
		// its intent is null when the extra is absent.
		final LandscapeOrganizerActivity activity = (LandscapeOrganizerActivity) getActivity();
		String selectedId = activity.getIntent().getStringExtra("selectedLandscapeId");
		int width = LandscapeItemSizer.getColumnWidth(activity);
		// Thumbnails keep a 4:3 shape, so a column width of 320 gives a height of 240.
		int height = Math.round(width * 0.75f);
		organizer.setLandscapeId(selectedId);

		// State saved by onSaveInstanceState is restored before the controller is sized, given its
		// selection and bound.
		if (savedInstanceState != null) userLandscapes.loadState(savedInstanceState);
		userLandscapes.setThumbSize(width, height);
		userLandscapes.setSelectedId(selectedId);
		userLandscapes.bind(this);
		extraLandscapes.setThumbSize(width, height);
		extraLandscapes.setSelectedId(selectedId);
		extraLandscapes.attach(activity);
		nativeLandscapes.setCardSize(width, height);
		nativeLandscapes.setSelectedId(selectedId);
		nativeLandscapes.attach(activity, view.findViewById(R.id.native_landscape_card));
		// The organizer is initialised here, before the cityscape controller reads its location
		// from it.
		organizer.init(activity);

		cityscapes.setLocationInfo(organizer.getLocation());
		cityscapes.setLocationId(organizer.getLocation().getId());
		cityscapes.setThumbnailSize(width, height);
		cityscapes.setSelectedLandscape(selectedId);
		cityscapes.setFullVersionListener(new PhotoLandscapeCardController.GetFullVersionListener() {
			@Override
			public void onGetFullVersion() {
				// MainFragment opens the store page on result 11
				activity.setResult(11, new Intent());
				activity.finish();
			}
		});
		cityscapes.attach(activity);
		cityscapes.reloadItems();

		// Native cards pass their title to the organizer, while user and extra landscapes below
		// pass a null title.
		nativeLandscapes.changeEvent.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				LandscapeItem item = nativeLandscapes.getSelectedItem();
				organizer.selectLandscape(item.id, item.title);
			}
		});
		// Selecting a cityscape and unlocking one are kept apart: the first goes to
		// onCityscapeSelected and the second to selectCityscape, both with the controller's
		// current item.
		cityscapes.selectEvent.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				organizer.onCityscapeSelected(cityscapes.getSelectedItem());
			}
		});
		cityscapes.unlockEvent.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				organizer.selectCityscape(cityscapes.getSelectedItem());
			}
		});
		userLandscapes.changeEvent.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				organizer.selectLandscape(userLandscapes.getSelectedId(), null);
			}
		});
		// the selected landscape got a new id in the editor, or was changed in place
		userLandscapes.clickEvent.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				organizer.setLandscapeId(userLandscapes.getSelectedId());
			}
		});
		// An update of a user landscape only marks the organizer modified and leaves the selection
		// as it is.
		userLandscapes.updateEvent.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				organizer.setModified(true);
			}
		});
		extraLandscapes.changeEvent.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				organizer.selectLandscape(extraLandscapes.getSelectedId(), null);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The cityscape controller is resumed after the fragment and paused before it, so its
		// lifecycle sits inside the fragment's.
		cityscapes.onResume();
	}

	@Override
	public void onPause() {
		cityscapes.onPause();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Teardown undoes onViewCreated: the listeners added there are cleared and the organizer
		// is disposed before the view goes.
		cityscapes.onDestroy();
		nativeLandscapes.clearEvents();
		userLandscapes.clearEvents();
		extraLandscapes.clearEvents();
		organizer.dispose();
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		userLandscapes.saveState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to the organizer and the user controller first, even a cancelled one;
		// only RESULT_OK with data reaches the branches below.
		organizer.onActivityResult(requestCode, resultCode, data);
		userLandscapes.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK || data == null) return;
		if (requestCode == REQUEST_NEW_PHOTO) {
			// the new photo landscape shows, selected, among the user's landscapes
			if (data.hasExtra("extra_params")) new SkyEraserOptions().setParams(data.getBundleExtra("extra_params"));
			// The returned data string becomes the selected id before the cards are redrawn.
			userLandscapes.setSelectedId(data.getDataString());
			userLandscapes.refreshCards();
		} else if (requestCode == REQUEST_EDIT_CURRENT && data.getBooleanExtra("extra_has_changes", false)) {
			// the landscape on the main screen was edited: it goes back there to be reloaded
			organizer.setModified(true);
			// This branch is reached only when the editor reports extra_has_changes; the organizer
			// is marked modified before the edited id is selected.
			organizer.selectLandscape(data.getDataString(), null);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Permission answers are passed only to the user landscapes controller.
		userLandscapes.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Edits the landscape that the main screen shows; the result brings it back there.
	 */
	public void openEditor() {
		// The id comes from the host intent's extra_current_landscape. The request is started on
		// the activity, so its result arrives at the activity's onActivityResult first.
		String id = getActivity().getIntent().getStringExtra("extra_current_landscape");
		getActivity().startActivityForResult(SkyEraserActivity.createIntent(getActivity(), id), REQUEST_EDIT_CURRENT);
	}

	/**
	 * Accessors for the controllers that onViewCreated wires up.
	 */
	public UserLandscapeCardController getUserLandscapesController() {
		return userLandscapes;
	}

	public LandscapeOrganizerController getExtraLandscapesController() {
		return extraLandscapes;
	}

	public PhotoLandscapeCardController getCityscapeController() {
		return cityscapes;
	}
}
