package yo.lib.stage.landscape.photo;

import android.net.Uri;

/**
 * A landscape made of a photo and its sky mask.
 */
public class PhotoLandscape {

	/**
	 * The short id of a photo landscape of the server: the last segment of its url.
	 */
	public static String parseShortId(String url) {
		return Uri.parse(url).getLastPathSegment();
	}
}
