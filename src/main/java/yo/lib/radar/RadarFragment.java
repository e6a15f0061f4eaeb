/*
 * onCreateView only builds the map view. All wiring waits for onMapReady: it passes the API
 * credentials to RadarConfig, moves the camera to the place when one is given, creates the
 * TileOverlayController, subscribes to its loading, error and ready events, hooks up the play
 * button, frame bar and map touches, and only then calls showOverlays. The controller reports back
 * through TileOverlayControllerListener, which moves the frame bar and time text and switches the
 * button text between Stop and Play.
 */
package yo.lib.radar;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;

import yo.lib.ResourceIds.ViewIds;
import yo.lib.radar.tile.RadarConfig;
import yo.lib.radar.tile.RadarConstants;
import yo.lib.radar.tile.TileOverlayController;
import yo.lib.radar.tile.TileOverlayControllerListener;
import yo.lib.radar.tile.TimePeriod;
import yo.lib.radar.tile.utils.WeatherServiceUtils;

/**
 * The radar map of RadarActivity: it takes the service, place and credentials from the
 * activity's extras, shows the radar frames over the map with the current one first, plays them,
 * and lets the user pick a frame. Its view is the map; the controls are in the activity's layout.
 */
public class RadarFragment extends Fragment implements OnMapReadyCallback, TileOverlayControllerListener {
	/**
	 * The highest zoom the tile services are asked for; above it tiles are scaled up.
	 */
	private static final float ZOOM = 6;

	private MapView myMapView;
	private TileOverlayController myController;
	private Button myPlayButton;
	private SeekBar myFrameBar;
	private TextView myTimeText;
	private View myProgress;
	private TextView myErrorText;
	/**
	 * Set only by onPlayBackStarted and onPlayBackStopped, so the play button acts on what the
	 * controller last reported.
	 */
	private boolean myIsPlaying;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The map view is the whole fragment view, and its lifecycle calls are forwarded from this
		// fragment's own lifecycle methods.
		myMapView = new MapView(getActivity());
		myMapView.onCreate(savedInstanceState);
		// onMapReady runs later, so until then myController and the control fields are null.
		myMapView.getMapAsync(this);
		return myMapView;
	}

	@Override
	public void onMapReady(GoogleMap map) {
		// The fragment may already be detached when the map becomes ready, and then nothing is
		// wired.
		if (getActivity() == null) return;
		Intent intent = getActivity().getIntent();
		// before the controller builds the Foreca client on these
		RadarConfig.geti().setApiParams(intent.getStringExtra(RadarActivity.EXTRA_API_BASE_URL),
				intent.getStringExtra(RadarActivity.EXTRA_API_LOGIN), intent.getStringExtra(RadarActivity.EXTRA_API_PASSWORD));
		// Without a latitude extra the camera stays where the map starts; the longitude is read
		// only together with it and defaults to 0.
		if (intent.hasExtra(RadarActivity.EXTRA_LATITUDE)) {
			LatLng location = new LatLng(intent.getDoubleExtra(RadarActivity.EXTRA_LATITUDE, 0), intent.getDoubleExtra(RadarActivity.EXTRA_LONGITUDE, 0));
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, ZOOM));
		}
		WeatherServiceUtils.LocationCategory category = WeatherServiceUtils.LocationCategory.fromString(intent.getStringExtra(RadarActivity.EXTRA_LOCATION_CATEGORY));
		// A missing api extra selects the Foreca service.
		int api = intent.getIntExtra(RadarActivity.EXTRA_API, RadarConstants.FORECA_API);
		myController = new TileOverlayController(getActivity(), map, this, category, api);

		// The controls live in the activity's layout, so the activity must have set its content
		// view before the map is ready.
		myPlayButton = getActivity().findViewById(ViewIds.radar_play);
		myFrameBar = getActivity().findViewById(ViewIds.radar_frames);
		myTimeText = getActivity().findViewById(ViewIds.radar_time);
		myProgress = getActivity().findViewById(ViewIds.radar_progress);
		myErrorText = getActivity().findViewById(ViewIds.radar_error);

		myController.onLoadingStarted.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				myProgress.setVisibility(View.VISIBLE);
			}
		});
		myController.onLoadingFinished.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				myProgress.setVisibility(View.GONE);
			}
		});
		myController.onError.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				myErrorText.setText(RsLocale.get("Error"));
				myErrorText.setVisibility(View.VISIBLE);
			}
		});
		myController.onOverlaysReady.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				// Moves the bar and time text to the period marked current; if several are marked,
				// the last one wins.
				List<TimePeriod> periods = myController.getTimePeriods();
				for (int i = 0; i < periods.size(); i++) {
					if (periods.get(i).myIsCurrent) {
						onPlaybackTimeChange(periods.get(i), periods.size(), i);
					}
				}
			}
		});
		myPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stopping resets the button at once through onPlayBackStopped, but myIsPlaying
				// becomes true only when the controller calls onPlayBackStarted.
				if (myIsPlaying) {
					myController.stop();
					onPlayBackStopped();
				} else {
					myController.play();
				}
			}
		});
		myFrameBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The setProgress calls in onPlaybackTimeChange also reach this listener and must
				// not switch the overlay again.
				if (!fromUser) return;
				// The bar's max is count - 1, so progress is always a valid index into the period
				// list.
				TimePeriod period = myController.getTimePeriods().get(progress);
				myController.switchTimePeriodAndOverlay(period);
				myTimeText.setText(period.getFormattedTimeString());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		myMapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				myController.getMapTouchInterceptionListener().onInterceptTouchEvent(event);
				// Returning false lets the map still pan and zoom on the same touch.
				return false;
			}
		});
		// Called last so that the listeners above are in place before any loading is reported.
		myController.showOverlays();
	}

	@Override
	public void onResume() {
		super.onResume();
		myMapView.onResume();
	}

	@Override
	public void onPause() {
		myMapView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Either may be null if the fragment is destroyed before onCreateView or onMapReady ran.
		if (myController != null) {
			myController.destroy();
		}
		if (myMapView != null) {
			myMapView.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onOnPlaybackPreparingStarted() {
		myPlayButton.setText(RsLocale.get("Stop"));
	}

	@Override
	public void onOnPlaybackPreparingProgress(int percentage) {
		// Example: with 12 frames the max is 11, and 50 percent gives 11 * 50 / 100 = 5 in integer
		// arithmetic.
		myFrameBar.setSecondaryProgress(myFrameBar.getMax() * percentage / 100);
	}

	@Override
	public void onPlayBackStarted() {
		myIsPlaying = true;
	}

	@Override
	public void onPlayBackStopped() {
		myIsPlaying = false;
		myPlayButton.setText(RsLocale.get("Play"));
	}

	@Override
	public void onPlaybackTimeChange(TimePeriod timePeriod, int count, int index) {
		// A count of 10 gives a bar from 0 to 9, one step per frame.
		myFrameBar.setMax(count - 1);
		myFrameBar.setProgress(index);
		myTimeText.setText(timePeriod.getFormattedTimeString());
	}
}
