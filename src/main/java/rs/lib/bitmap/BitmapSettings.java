package rs.lib.bitmap;

/**
 * Process-wide bitmap switches; all are false by default.
 */
public class BitmapSettings {
	/**
	 * Whether bitmaps of disposed textures are recycled at once.
	 */
	public static boolean recycleEnabled;
}
