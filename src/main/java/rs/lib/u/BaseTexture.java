package rs.lib.u;

import rs.lib.e.PixelBuffer;
import rs.lib.gl.TextureManager;

/**
 * Stand-in for the base texture of a landscape photo: it keeps the pixel buffer its load task
 * hands it (setPixels()) instead of uploading it to GL; sampleSize is the sample size the
 * pixels were read at.
 */
public class BaseTexture {
	public int sampleSize = 1;
	private final TextureManager manager;
	/**
	 * Null until setPixels(); the buffer held here is released when another replaces it.
	 */
	private PixelBuffer pixels;

	public BaseTexture(TextureManager manager) {
		this.manager = manager;
	}

	/**
	 * The texture manager of the renderer the texture belongs to.
	 */
	public TextureManager getTextureManager() {
		return manager;
	}

	/**
	 * Takes the pixels, releasing those it had.
	 */
	public void setPixels(PixelBuffer buffer) {
		// Handing in the same buffer again keeps it, so the held pixels are never released under
		// their own owner.
		if (pixels != null && pixels != buffer) pixels.release();
		pixels = buffer;
	}

	public PixelBuffer getPixels() {
		return pixels;
	}
}
