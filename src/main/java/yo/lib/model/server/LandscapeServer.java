package yo.lib.model.server;

import java.io.File;

import rs.lib.RsSystem;

/**
 * Where the photo landscapes of the server are kept on the device.
 */
public class LandscapeServer {

	/**
	 * A file or folder under the app's landscape storage (its files dir).
	 */
	public static File resolveFile(String path) {
		return new File(RsSystem.getInstance().getContext().getFilesDir(), path);
	}
}
