/*
 * Draws placeholder map tiles for the Google Maps TileProvider interface, so tile coordinates are
 * visible on the map: each tile is a translucent white square with a black outline and a red "x,
 * y, zoom" label. getTile looks up that same label string in a concurrent map and calls createTile
 * only on a miss. If two threads miss the same key at once, both render the tile and the later put
 * wins. dispose empties the map, and tiles are then rendered again on demand.
 */
package yo.lib.radar.tile.debug;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import yo.lib.radar.utils.Constants;

public class DebugInfoTileProvider implements TileProvider {
	/**
	 * Keyed by getCacheKey, so the map holds one rendered tile per coordinate triple.
	 */
	private Map<String, Tile> myCache = new ConcurrentHashMap<>();
	@Override
	public Tile getTile(int x, int y, int zoom) {
		Tile tile;
		String cacheKey = getCacheKey(x, y, zoom);
		tile = myCache.get(cacheKey);
		if (tile == null) {
			tile = createTile(x, y, zoom);
			myCache.put(cacheKey, tile);
		}
		return tile;
	}

	private Tile createTile(int x, int y, int zoom) {
		Bitmap bitmap = Bitmap.createBitmap(Constants.TILE_SIZE, Constants.TILE_SIZE, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Fills the whole bitmap with translucent white before anything is drawn, so the map below
		// stays visible.
		bitmap.eraseColor(0x88FFFFFF & 0x88FFFFFF);
		Paint p = new Paint();
		p.setColor(0xFFFF0000);
		p.setAlpha(255);
		p.setTextSize(20);
		// The label is the cache key itself, drawn with its baseline at (100, 100); for x=3, y=5,
		// zoom=4 it reads "3, 5, 4".
		canvas.drawText(getCacheKey(x, y, zoom), 100, 100, p);

		p.setColor(0xFF000000);
		p.setAlpha(255);
		p.setStrokeWidth(2);
		// Stroke style outlines the tile edge instead of filling the square, so neighbouring tiles
		// show a visible border.
		p.setStyle(Paint.Style.STROKE);
		canvas.drawRect(0, 0, Constants.TILE_SIZE, Constants.TILE_SIZE, p);

		ByteArrayOutputStream imgBytesOutStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 70 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 70, imgBytesOutStream);
		byte imgBytes[] = imgBytesOutStream.toByteArray();
		// Only the encoded bytes are kept, so the bitmap's pixel memory is released right away.
		bitmap.recycle();
		return new Tile(x, y, imgBytes);
	}

	private static final String getCacheKey(int x, int y, int zoom) {
		return String.format("%d, %d, %d", x, y, zoom);
	}

	public void dispose() {
		myCache.clear();
	}
}
