package yo.lib.skyeraser.core;

import android.content.Context;

import java.io.File;

import yo.lib.model.server.LandscapeServer;

/**
 * The folders of the landscapes on the device, by kind: 1 the user's own landscapes (made with
 * the photo editor), 3 the thumbnails of landscapes, 4 the imported landscape files (where
 * LandscapeImportTask puts them). A landscape file is ID.yla.
 */
public class LandscapeStorage {

	public LandscapeStorage(Context context) {
	}

	/**
	 * The folder of the kind, made when missing.
	 */
	public String getDirPath(int kind) {
		// Only kinds 1, 3 and 4 have a folder; any other kind, 2 included, throws.
		String name;
		if (kind == 1) name = "user";
		else if (kind == 3) name = "thumbnails";
		else if (kind == 4) name = "imported";
		else throw new IllegalArgumentException("Unknown landscape storage kind " + kind);
		File dir = LandscapeServer.resolveFile(name);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public File getFile(String id, int kind) {
		// The file is the id plus .yla: id "abc" of kind 4 gives imported/abc.yla.
		return new File(getDirPath(kind), id + ".yla");
	}
}
