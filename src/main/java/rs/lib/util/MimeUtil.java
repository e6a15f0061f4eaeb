package rs.lib.util;

import android.net.Uri;

import java.util.Locale;

import rs.lib.RsSystem;

/**
 * Image checks of a mime type and of a uri.
 */
public class MimeUtil {
	private static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp"};

	public static boolean isImageMime(String mime) {
		// Locale.US keeps the lowercasing independent of the device language. A null mime is never
		// an image.
		return mime != null && mime.toLowerCase(Locale.US).startsWith("image/");
	}

	/**
	 * By the type its content provider gives, else by the extension of its path.
	 */
	public static boolean isImageUri(Uri uri) {
		if (uri == null) return false;
		if ("content".equals(uri.getScheme())) {
			// A null type from the resolver counts as not an image.
			return isImageMime(RsSystem.getInstance().getContext().getContentResolver().getType(uri));
		}
		String path = uri.getPath();
		if (path == null) return false;
		path = path.toLowerCase(Locale.US);
		for (String extension : IMAGE_EXTENSIONS) {
			if (path.endsWith(extension)) return true;
		}
		return false;
	}
}
