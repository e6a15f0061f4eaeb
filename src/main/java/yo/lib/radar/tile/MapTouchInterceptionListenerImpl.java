/*
 * Only the down and up positions decide whether a touch is a tap. On a tap the screen point is
 * projected to a LatLng, the provider finds the tile there for the current time period and visible
 * region, and the click listener hears of it only when that tile is in the error state.
 */
package yo.lib.radar.tile;

import android.graphics.Point;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import yo.lib.radar.tile.repository.TileData;
import yo.lib.radar.tile.view.MapTouchInterceptionListener;

/**
 * Turns a tap on the map into a click on the radar tile under it, when that tile failed to load.
 */
public class MapTouchInterceptionListenerImpl implements MapTouchInterceptionListener {
	/**
	 * A touch that moves further than this, in pixels, is a drag, not a tap.
	 */
	private static final float TAP_SLOP = 16;

	private final GoogleMap myMap;
	private final MapTouchTileProvider myTileProvider;
	private MapTileClickListener myMapTileClickListener;
	private TimePeriod myCurrentTimePeriod;
	/**
	 * Position of the last ACTION_DOWN, compared with the ACTION_UP position.
	 */
	private float myDownX;
	private float myDownY;

	public MapTouchInterceptionListenerImpl(GoogleMap map, MapTouchTileProvider tileProvider) {
		myMap = map;
		myTileProvider = tileProvider;
	}

	public void setMapTileClickListener(MapTileClickListener listener) {
		myMapTileClickListener = listener;
	}

	public void setCurrentTimePeriod(TimePeriod timePeriod) {
		myCurrentTimePeriod = timePeriod;
	}

	@Override
	public void onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			myDownX = event.getX();
			myDownY = event.getY();
			return;
		}
		// Moves and other actions are ignored. Example: down at (100, 100) and up at (110, 95) is
		// a tap; up at (120, 100) is 20 pixels off in x, more than 16, and is ignored.
		if (event.getAction() != MotionEvent.ACTION_UP || Math.abs(event.getX() - myDownX) > TAP_SLOP || Math.abs(event.getY() - myDownY) > TAP_SLOP) {
			return;
		}
		Projection projection = myMap.getProjection();
		LatLng latLng = projection.fromScreenLocation(new Point((int) event.getX(), (int) event.getY()));
		// The period is null until setCurrentTimePeriod is first called; a null result from the
		// provider means there is no tile and nothing happens.
		FullTileParams tileParams = myTileProvider.getTileParams(latLng, myCurrentTimePeriod, projection.getVisibleRegion());
		if (tileParams != null && tileParams.getState() == TileData.STATE_ERROR && myMapTileClickListener != null) {
			myMapTileClickListener.onMapTileClick(tileParams);
		}
	}

	public interface MapTouchTileProvider {
		FullTileParams getTileParams(LatLng latLng, TimePeriod timePeriod, VisibleRegion visibleRegion);
	}

	public interface MapTileClickListener {
		void onMapTileClick(FullTileParams tileParams);
	}
}
