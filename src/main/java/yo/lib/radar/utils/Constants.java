package yo.lib.radar.utils;

import android.content.Context;

/**
 * Radar constants; the tile sizes follow the screen density (updateTileSize).
 */
public class Constants {
	public static final String LOG_TAG = "Radar";
	/**
	 * Edge of a radar tile image in pixels: 512 on screens denser than 1.5, else 256.
	 */
	public static int TILE_SIZE = 256;
	/**
	 * Dots per inch asked of the image service, 96 for a 256 pixel tile.
	 */
	public static int TILE_DPI = 96;
	/**
	 * Inset of the retry icon on an error tile.
	 */
	public static int TILE_BUTTON_OFFSET = 64;

	public static void updateTileSize(Context context) {
		// E.g. density 2 gives size 512, DPI 192 and offset 128. Until this runs, the values are
		// those of a 256 pixel tile.
		TILE_SIZE = context.getResources().getDisplayMetrics().density > 1.5f ? 512 : 256;
		TILE_DPI = 96 * TILE_SIZE / 256;
		TILE_BUTTON_OFFSET = TILE_SIZE / 4;
	}
}
