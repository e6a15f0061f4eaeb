package rs.lib.color;

import rs.lib.display.DisplayObject;

/**
 * Colour transforms are 4x5 colour matrices (android.graphics.ColorMatrix layout): each of red,
 * green, blue and alpha is a*R + b*G + c*B + d*A + e, offsets in 0..255.
 */
public class ColorTransformUtil {

	public static void identity(float[] ct) {
		java.util.Arrays.fill(ct, 0);
		// The diagonal of a 4x5 row-major matrix: index = row * 5 + column.
		ct[0] = ct[6] = ct[12] = ct[18] = 1;
	}

	/**
	 * Gives the object a copy of the transform (the given array may be a shared scratch one).
	 */
	public static void apply(DisplayObject ob, float[] ct) {
		float[] own = ob.getColorTransform();
		// Reuses the object's own array if it has one, so anyone holding that array sees the new
		// values.
		if (own == null) own = new float[20];
		System.arraycopy(ct, 0, own, 0, 20);
		ob.setColorTransform(own);
	}
}
