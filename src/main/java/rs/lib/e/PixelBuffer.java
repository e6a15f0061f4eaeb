package rs.lib.e;

import java.nio.Buffer;
import java.nio.IntBuffer;

/**
 * Pixel buffer handed to a texture: ARGB ints, row after row, getWidth() pixels a row.
 */
public class PixelBuffer {
	private IntBuffer buffer;
	private final int width;

	public PixelBuffer(int[] pixels, int width) {
		// wrap does not copy, so later writes to pixels show in the buffer.
		this.buffer = IntBuffer.wrap(pixels);
		this.width = width;
	}

	/**
	 * Releases the pixels.
	 */
	public void release() {
		// After this, getBuffer() returns null.
		buffer = null;
	}

	public Buffer getBuffer() {
		return buffer;
	}

	public int getWidth() {
		return width;
	}
}
