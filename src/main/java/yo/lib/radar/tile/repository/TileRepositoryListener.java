/*
 * Receives tile updates after downloads finish and a notice each time a download starts.
 */
package yo.lib.radar.tile.repository;

import yo.lib.radar.tile.TileParams;

public interface TileRepositoryListener {
	void onTileDataUpdated(TileData tileData);
	void onTileDownload(TileParams tileParams);
}
