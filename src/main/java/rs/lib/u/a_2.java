package rs.lib.u;

import rs.lib.e.PixelBuffer;
import rs.lib.gl.TextureManager;

/**
 * Stand-in for the base texture of a landscape photo: it keeps the pixel buffer its load task
 * hands it (a()) instead of uploading it to GL; h is the sample size the pixels were read at.
 */
public class a_2 {
	public int h = 1;
	private final TextureManager manager;
	private PixelBuffer pixels;

	public a_2(TextureManager manager) {
		this.manager = manager;
	}

	/**
	 * The texture manager of the renderer the texture belongs to.
	 */
	public TextureManager k() {
		return manager;
	}

	/**
	 * Takes the pixels, releasing those it had.
	 */
	public void a(PixelBuffer buffer) {
		if (pixels != null && pixels != buffer) pixels.release();
		pixels = buffer;
	}

	public PixelBuffer getPixels() {
		return pixels;
	}
}
