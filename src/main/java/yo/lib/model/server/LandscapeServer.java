package yo.lib.model.server;

import java.io.File;

import rs.lib.RsSystem;

/**
 * Where the server keeps the photo landscapes, and where they are kept on the device.
 */
public class LandscapeServer {

	/**
	 * The url of a photo landscape by its short id; the url is the landscape's id.
	 */
	public static String resolvePhotoLandscapeUrl(String shortId) {
		// YoServer.geti() is null before init, so this fails until a server is set.
		return YoServer.geti().getServerUrl() + "/landscape/" + shortId;
	}

	public static String resolvePhotoThumbnailUrl(String shortId) {
		return resolvePhotoLandscapeUrl(shortId) + "/thumb.jpg";
	}

	/**
	 * A file or folder under the app's landscape storage (its files dir).
	 */
	public static File resolveFile(String path) {
		// The path is taken relative to the files dir.
		return new File(RsSystem.getInstance().getContext().getFilesDir(), path);
	}
}
