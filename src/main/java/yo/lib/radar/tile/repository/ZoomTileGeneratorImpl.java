/*
 * Makes zoomed-in tiles by cropping the part of a lower-zoom tile that covers the target,
 * upscaling that crop to the source tile size and re-encoding it as PNG. It returns null when the
 * source bytes fail to decode or compression fails. createTileParamsForZoom finds the lower-zoom
 * tile that contains a given tile.
 */
package yo.lib.radar.tile.repository;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;

import yo.lib.radar.tile.TileParams;

public class ZoomTileGeneratorImpl implements ZoomTileGenerator {
	@Nullable
	@Override
	public TileData createTile(TileParams dst, TileData src) {
		int minZoom = src.tileParams.getZoom();
		int maxZoom = dst.getZoom();
		if (maxZoom < minZoom || maxZoom < 1)
			throw new RuntimeException("Invalid target zoom level");

		Bitmap srcBmp = BitmapFactory.decodeByteArray(src.data, 0, src.data.length, null);
		if (srcBmp == null) return null;
		TileData value = null;
		// Example: source zoom 4, target zoom 6 gives scale 4 and a 64-pixel crop; target x=13
		// gives 13 mod 4 = 1, so offsetX is 64. The 256 assumes a 256-pixel source.
		int scale = 1 << (maxZoom - minZoom);
		int borderWidth = 256 / scale;
		//calculate tile ofset wrt parent
		int offsetX = (dst.getX() - (dst.getX() / scale) * scale) * borderWidth;
		int offsetY = (dst.getY() - (dst.getY() / scale) * scale) * borderWidth;
		Bitmap bmpForZoom = Bitmap.createBitmap(srcBmp, offsetX, offsetY, borderWidth, borderWidth);
		// With filtering off the upscale uses nearest-neighbour sampling, so source pixels become
		// sharp blocks.
		Bitmap scaledBmp = Bitmap.createScaledBitmap(bmpForZoom, src.size, src.size, false);
		bmpForZoom.recycle();

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		if (scaledBmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
			value = new TileData(dst, outputStream.toByteArray());
		}

		scaledBmp.recycle();
		return value;
	}

	@Override
	public TileParams createTileParamsForZoom(TileParams src, int zoom) {
		// Example: a zoom 7 tile at (50, 21) mapped to zoom 5 gives delta 4 and parent (12, 5);
		// integer division rounds down for non-negative coordinates.
		int delta = 1 << (src.getZoom() - zoom);
		int x0 = src.getX() / delta;
		int y0 = src.getY() / delta;
		return new TileParams(x0, y0, zoom, src.getTimePeriod());
	}
}
