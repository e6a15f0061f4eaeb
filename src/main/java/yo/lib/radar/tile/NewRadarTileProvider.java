/*
 * Serves map tiles for one fixed time period by asking a TileRepository for each tile's bytes and
 * wrapping them in a Maps Tile. A repository exception or a null result both yield a null tile. In
 * debug builds a failure is also rethrown through the optional Handler given to setCrashHandler.
 */
package yo.lib.radar.tile;

import android.os.Handler;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import rs.lib.LibConfig;

import yo.lib.radar.tile.repository.TileData;
import yo.lib.radar.tile.repository.TileRepository;
import yo.lib.radar.utils.Logger;

public class NewRadarTileProvider implements TileProvider {
    public static final String LOG_TAG = "NewRadarTileProvider";
	private final TimePeriod myTimePeriod;
	private final TileRepository myTileRepository;
	private Handler myCrashHandler;


	public NewRadarTileProvider(TileRepository tileRepository, TimePeriod timePeriod) {
		myTileRepository = tileRepository;
		myTimePeriod = timePeriod;
	}

	@Override
	public Tile getTile(int x, int y, int zoom) {
		TileParams tileParams =  new TileParams(x, y, zoom, myTimePeriod);
		TileData tileData;
		try {
			tileData = myTileRepository.getTile(tileParams);
		} catch (Exception e) {
			Logger.e(LOG_TAG, "getTile: --ERROR--: " + e);
			e.printStackTrace();
			if (LibConfig.debug) {
				crash(e);
			}
			return null;
		}

		if (tileData == null) {
			Logger.e(LOG_TAG, "getTile: tile data empty for %s", tileParams);
			return null;
		}

		// The tile is square: size serves as both width and height.
		return new Tile(tileData.size, tileData.size, tileData.data);
	}

	private void crash(final Exception e) {
		// Does nothing until setCrashHandler has supplied a Handler.
		if (myCrashHandler != null) {
			myCrashHandler.post(new Runnable() {
				@Override
				public void run() {
					throw new RuntimeException("CRASH from TileProvider.getTile", e);
				}
			});
		}
	}


	public void setCrashHandler(Handler crashHandler) {
		myCrashHandler = crashHandler;
	}
}
