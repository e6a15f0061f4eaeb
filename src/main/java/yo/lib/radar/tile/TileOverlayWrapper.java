/*
 * Wraps a map TileOverlay and tracks which tiles are still loading, so callers know when a frame
 * is complete. setTileLoading records a tile and clears the loaded flag. setTileLoaded removes it,
 * sets the flag once none remain and, if the overlay has been shown, marks it for reset. show()
 * then makes the overlay visible and, when it is marked, clears its tile cache so the map fetches
 * the tiles again.
 */
package yo.lib.radar.tile;

import androidx.annotation.UiThread;

import com.google.android.gms.maps.model.TileOverlay;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import rs.lib.util.Assert;

import yo.lib.radar.utils.Logger;

public class TileOverlayWrapper {
	private static final String LOG_TAG = "TileOverlayWrapper";
	private static final String TILE_CACHE_KEY_FORMAT = "%d_%d_%d";
	/**
	 * Holds pending tiles keyed by getItemKey, so there is one entry per x, y and zoom whatever
	 * the time period.
	 */
	private Map<String, TileParams> myLoadingTileMap = new HashMap<>();
	private TileOverlay myTileOverlay;

	private boolean myIsShown;
	private boolean myNeedsReset;
	private boolean myIsLoaded;

	public TileOverlayWrapper(TileOverlay tileOverlay) {
		myTileOverlay = tileOverlay;
	}

	public TileOverlay getTileOverlay() {
		return myTileOverlay;
	}

	public void setVisible(boolean value) {
		if(myTileOverlay.isVisible() != value) {
			myTileOverlay.setVisible(value);
		}
	}

	public void removeItselfFromMap() {
		myTileOverlay.remove();
	}

	public void clearTileCache() {
		myTileOverlay.clearTileCache();
	}

	public void setNeedsReset(boolean value) {
		myNeedsReset = value;
	}

	public boolean isNeedsReset() {
		return myNeedsReset;
	}

	public boolean isVisible() {
		return myTileOverlay.isVisible();
	}


	public boolean isLoaded() {
		return myIsLoaded;
	}

	public void setLoaded(boolean isLoaded) {
		myIsLoaded = isLoaded;
	}

	public void setTileLoading(TileParams fullTileParams) {
		myLoadingTileMap.put(getItemKey(fullTileParams), fullTileParams);
		myIsLoaded = false;
	}

	/**
	 * Example: x=3, y=5 and zoom=7 give "3_5_7"; Locale.US keeps the digits ASCII.
	 */
	public static String getItemKey(TileParams fullTileParams) {
		return String.format(Locale.US, TILE_CACHE_KEY_FORMAT, fullTileParams.getX(), fullTileParams.getY(), fullTileParams.getZoom());
	}

	@UiThread
	public void setTileLoaded(TileParams tileParams) {
		Assert.checkThread();
		// Removing a key that was never added changes nothing, and the empty check below still
		// runs.
		myLoadingTileMap.remove(getItemKey(tileParams));

		if (myLoadingTileMap.isEmpty()) {
			myIsLoaded = true;
		}

		if (myIsShown) {
			setNeedsReset(true);
		}
	}

	@UiThread
	public void show() {
		Assert.checkThread();
		boolean needsReset = isNeedsReset();
		boolean isVisible = isVisible();
		Logger.v(LOG_TAG, "show: visible=%b, needsReset=%b", isVisible, needsReset);
		// myIsShown is set only when this call makes a hidden overlay visible.
		if (!isVisible) {
			setVisible(true);
			myIsShown = true;
		}

		if (needsReset) {
			reset();
		}
	}

	public boolean isShown() {
		return myIsShown;
	}

	@UiThread
	public void reset() {
		Assert.checkThread();
		Logger.v(LOG_TAG, "reset");
		myTileOverlay.clearTileCache();
		setNeedsReset(false);
	}
}
