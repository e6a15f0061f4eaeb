package rs.lib.display;

import rs.lib.color.ColorTransformUtil;
import rs.lib.gl.TextureRegion;

/**
 * A textured display object: one region of a texture, at its own size.
 */
public class Image extends DisplayObject {
	private final TextureRegion region;
	private float[] requestedTransform;

	public Image(TextureRegion region) {
		this.region = region;
	}

	public TextureRegion getRegion() {
		return region;
	}

	@Override
	protected float getLocalWidth() {
		return region.getWidth();
	}

	@Override
	protected float getLocalHeight() {
		return region.getHeight();
	}

	/**
	 * Lights the image with the colour: its red, green and blue are multiplied by the colour's.
	 */
	public void setColorLight(int rgb) {
		// This is a 20-float (4 by 5) colour matrix. Indices 0, 6 and 12 are the red, green and
		// blue multipliers. For example, 0x808080 gives about 0.502 each.
		float[] ct = new float[20];
		ColorTransformUtil.identity(ct);
		ct[0] = ((rgb >> 16) & 0xff) / 255f;
		ct[6] = ((rgb >> 8) & 0xff) / 255f;
		ct[12] = (rgb & 0xff) / 255f;
		setColorTransform(ct);
	}

	/**
	 * A colour transform to fill, taking effect on applyColorTransform().
	 */
	public float[] requestColorTransform() {
		// Made once as identity. Later calls return the same array, with earlier edits kept.
		if (requestedTransform == null) {
			requestedTransform = new float[20];
			ColorTransformUtil.identity(requestedTransform);
		}
		return requestedTransform;
	}

	public void applyColorTransform() {
		ColorTransformUtil.apply(this, requestColorTransform());
	}
}
