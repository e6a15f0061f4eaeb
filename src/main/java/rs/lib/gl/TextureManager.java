package rs.lib.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import rs.lib.pixi.PixiRenderer;

/**
 * Stand-in for the GL texture uploader of a renderer: uploads go into the texture's Bitmap.
 */
public class TextureManager {
	private final Paint paint = new Paint();
	private final PixiRenderer renderer;

	public TextureManager(PixiRenderer renderer) {
		this.renderer = renderer;
		// SRC replaces the texture's pixels, alpha included, instead of blending the bitmap over
		// them.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
	}

	/**
	 * Replaces the pixels of the texture at (x, y) with the bitmap's.
	 */
	public void uploadBitmap(Texture texture, int x, int y, Bitmap bitmap) {
		// The canvas clips anything drawn past the texture's bounds.
		new Canvas(texture.requestMutableBitmap()).drawBitmap(bitmap, x, y, paint);
	}

	/**
	 * The renderer the textures belong to.
	 */
	public PixiRenderer getRenderer() {
		return renderer;
	}
}
