package rs.lib.gl;

import android.graphics.Bitmap;

import rs.lib.event.Signal;

/**
 * Stand-in for a GL texture: nothing goes to GL. The texture keeps its pixels in a Bitmap, made
 * from its source image; bitmaps uploaded into it (TextureManager.uploadBitmap) are drawn into
 * that copy. reload() stands for a lost GL context: the texture is made anew from its source,
 * every upload is gone, and onReloadSignal tells the owners of uploaded parts.
 */
public class Texture {
	public final Signal onReloadSignal = new Signal();
	private final Bitmap source;
	private Bitmap pixels;

	public Texture(Bitmap source) {
		this.source = source;
		// Starts on the source itself. A mutable copy is made only on the first upload.
		this.pixels = source;
	}

	public int getWidth() {
		return source.getWidth();
	}

	public int getHeight() {
		return source.getHeight();
	}

	/**
	 * The present pixels of the texture.
	 */
	public Bitmap getBitmap() {
		return pixels;
	}

	Bitmap requestMutableBitmap() {
		// Copies when still on the source or when the present bitmap is immutable, so the source
		// is never drawn into.
		if (pixels == source || !pixels.isMutable()) pixels = source.copy(Bitmap.Config.ARGB_8888, true);
		return pixels;
	}

	public void reload() {
		// Drops every upload; the next upload copies the source again. Listeners get a null event.
		pixels = source;
		onReloadSignal.dispatch(null);
	}
}
