package rs.lib.atlas;

import java.util.Map;

import rs.lib.bitmap.BitmapManager;
import rs.lib.gl.Rectangle;
import rs.lib.gl.Texture;
import rs.lib.gl.TextureRegion;

/**
 * Named rectangles of one texture (an atlas image with its frame list, see AtlasLoadTask).
 */
public class TextureAtlas {
	private Texture texture;
	private final Map<String, Rectangle> rects;

	public TextureAtlas(Texture texture, Map<String, Rectangle> rects) {
		this.texture = texture;
		this.rects = rects;
	}

	public Texture getTexture() {
		return texture;
	}

	public Rectangle getRect(String name) {
		return rects.get(name);
	}

	public Map<String, Rectangle> getRects() {
		// Returns the live map, not a copy.
		return rects;
	}

	/**
	 * The region of the named rect, or null when the atlas has none of that name.
	 */
	public TextureRegion getTexture(String name) {
		Rectangle r = rects.get(name);
		// Each call makes a new region.
		return r == null ? null : new TextureRegion(texture, r);
	}

	public void dispose() {
		// Regions made earlier still point at the released bitmap. After this, getTexture()
		// returns null and every name lookup returns null.
		BitmapManager.getInstance().release(texture.getBitmap());
		texture = null;
		rects.clear();
	}
}
