package yo.lib.stage.landscape.photo;

import android.net.Uri;

import rs.lib.u.BaseTexture;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeInfo;

/**
 * A landscape made of a photo and its sky mask: its content task loads them into its photo
 * texture (PhotoTextureLoadTask), which can be retried after an error.
 */
public class PhotoLandscape extends Landscape {
	private BaseTexture photoTexture;

	public PhotoLandscape(LandscapeInfo info) {
		super(info);
	}

	@Override
	protected void requestContentTasks() {
		// A new texture on each content request; getPhotoTexture() is null until the first one.
		photoTexture = new BaseTexture(yoStage.getRenderer().getTextureManager());
		contentTask.add(new PhotoTextureLoadTask.Builder(photoTexture, info).create());
	}

	public BaseTexture getPhotoTexture() {
		return photoTexture;
	}

	/**
	 * The short id of a photo landscape of the server: the last segment of its url.
	 */
	public static String parseShortId(String url) {
		// A url whose path ends in /photos/abc gives "abc"; a url with an empty path gives null.
		return Uri.parse(url).getLastPathSegment();
	}
}
