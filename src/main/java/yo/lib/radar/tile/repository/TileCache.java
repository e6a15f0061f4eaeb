/*
 * Storage contract for tile data keyed by tile parameters; getTile returns null when nothing is
 * stored.
 */
package yo.lib.radar.tile.repository;

import androidx.annotation.Nullable;

import yo.lib.radar.tile.TileParams;

public interface TileCache {
	@Nullable
	TileData getTile(TileParams tileParams);
	void putTile(TileData tileData);
	void remove(TileParams tileParams);
}
