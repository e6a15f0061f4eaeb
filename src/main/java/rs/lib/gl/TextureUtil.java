package rs.lib.gl;

import android.graphics.Bitmap;

import rs.lib.e.f;

public class TextureUtil {

	/**
	 * The pixels of the bitmap in a pixel buffer for a texture.
	 */
	public static f d(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		return new f(pixels, w);
	}
}
