package rs.lib.gl;

/**
 * A rectangle of a texture: an image in an atlas or a glyph.
 */
public class TextureRegion {
	public final Texture texture;
	public final Rectangle rect;

	public TextureRegion(Texture texture, Rectangle rect) {
		this.texture = texture;
		this.rect = rect;
	}

	/**
	 * The size comes from rect, not the texture. An Image takes this size.
	 */
	public float getWidth() {
		return rect.width;
	}

	public float getHeight() {
		return rect.height;
	}
}
