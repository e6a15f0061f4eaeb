package yo.lib.skyeraser.core;

import android.content.Context;

import java.io.File;

import yo.lib.model.server.LandscapeServer;
import yo.lib.stage.landscape.LandscapeInfo;

/**
 * The thumbnails of the photo landscapes of the locations: one PNG per landscape, named after
 * its file.
 */
public class PhotoStorage {

	public PhotoStorage(Context context) {
	}

	public File getThumbnailDir() {
		// The folder is made on every call if it is missing.
		File dir = LandscapeServer.resolveFile("thumbnails/photo");
		dir.mkdirs();
		return dir;
	}

	public File getThumbnailFile(LandscapeInfo info) {
		// Named after the last name of the local path: ".../landscape/abc" gives abc.png.
		return new File(getThumbnailDir(), new File(info.getLocalPath()).getName() + ".png");
	}
}
