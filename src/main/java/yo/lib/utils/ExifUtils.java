package yo.lib.utils;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public class ExifUtils {

	/**
	 * The clockwise rotation (degrees) that the EXIF orientation of the image asks for, 0 when it
	 * has none. Reads from the stream.
	 */
	public static int getRotation(InputStream in) throws IOException {
		// A missing tag reads as normal, hence 0. The stream is used up.
		switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				// Flipped and transposed orientations also give 0; only pure rotations are
				// returned.
				return 0;
		}
	}
}
