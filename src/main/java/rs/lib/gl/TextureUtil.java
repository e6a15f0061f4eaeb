package rs.lib.gl;

import android.graphics.Bitmap;

import rs.lib.e.PixelBuffer;

public class TextureUtil {

	/**
	 * The pixels of the bitmap in a pixel buffer for a texture.
	 */
	public static PixelBuffer createPixelBuffer(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Row-major with stride w. For example, 100 by 50 pixels gives 5000 ints.
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		return new PixelBuffer(pixels, w);
	}
}
