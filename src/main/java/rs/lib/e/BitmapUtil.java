package rs.lib.e;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapUtil {

	/**
	 * The bitmap turned clockwise by the degrees (an EXIF rotation); a turned copy replaces and
	 * recycles the bitmap.
	 */
	public static Bitmap rotate(Bitmap bitmap, int degrees) {
		// Any multiple of 360, including 0 and negatives, returns the same bitmap unrecycled.
		if (degrees % 360 == 0) return bitmap;
		Matrix matrix = new Matrix();
		matrix.setRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// createBitmap may return its input. Recycling it then would ruin the result.
		if (rotated != bitmap) bitmap.recycle();
		return rotated;
	}
}
