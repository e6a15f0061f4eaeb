package yo.lib.skyeraser.core;

import android.content.Context;

import java.io.File;

import yo.lib.model.server.LandscapeServer;
import yo.lib.stage.landscape.LandscapeInfo;

/**
 * The thumbnails of the landscapes on the device: one PNG per landscape file, named after it.
 */
public class ThumbFileStorage {

	public ThumbFileStorage(Context context) {
	}

	public File getThumbDir() {
		// The folder is made on every call if it is missing.
		File dir = LandscapeServer.resolveFile("thumbnails/local");
		dir.mkdirs();
		return dir;
	}

	public File getThumbFile(LandscapeInfo info) {
		// "/x/imported/a.yla" gives a.yla.png, so two files of one name in different folders share
		// a thumbnail.
		return new File(getThumbDir(), new File(info.getLocalPath()).getName() + ".png");
	}
}
