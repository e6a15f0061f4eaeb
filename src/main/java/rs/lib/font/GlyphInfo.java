package rs.lib.font;

import android.graphics.Bitmap;

import rs.lib.gl.TextureRegion;

/**
 * Offsets are in pixels relative to the pen position; region is null until uploaded to the atlas.
 */
public class GlyphInfo {

	/**
	 * Color bitmap of the glyph
	 */
	public Bitmap bitmap;
	
	/**
	 * Glyph horizontal bitmap padding
	 */
	public int left = 0;
	
	/**
	 * Glyph vertical bitmap padding
	 */
	public int top = 0;
	
	/**
	 * Glyph horizontal advance
	 */
	public int advance = 0;

	/**
	 * Texture region created from glyph bitmap.
	 */
	public TextureRegion region;
}
