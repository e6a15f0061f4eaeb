package rs.lib.e;

import java.nio.Buffer;
import java.nio.IntBuffer;

/**
 * Pixel buffer handed to a texture: ARGB ints, row after row, c() pixels a row.
 */
public class f {
	private IntBuffer buffer;
	private final int width;

	public f(int[] pixels, int width) {
		this.buffer = IntBuffer.wrap(pixels);
		this.width = width;
	}

	/**
	 * Releases the pixels.
	 */
	public void a() {
		buffer = null;
	}

	public Buffer b() {
		return buffer;
	}

	public int c() {
		return width;
	}
}
