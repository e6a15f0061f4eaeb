/*
 * Builds a tile for a higher zoom from a lower-zoom tile and maps tile coordinates down to a lower
 * zoom.
 */
package yo.lib.radar.tile.repository;

import yo.lib.radar.tile.TileParams;

public interface ZoomTileGenerator {
	TileData createTile(TileParams dst, TileData src);
	TileParams createTileParamsForZoom(TileParams src, int zoom);
}
