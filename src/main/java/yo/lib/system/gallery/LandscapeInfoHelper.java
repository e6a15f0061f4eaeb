package yo.lib.system.gallery;

import java.io.IOException;

import rs.lib.Logger;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LocalLandscapeInfo;

/**
 * Reads the info of a landscape on the device (a file:// id), off the main thread.
 */
public class LandscapeInfoHelper {

	/**
	 * The info with its manifest, or null when the landscape can't be read.
	 */
	public LandscapeInfo loadInfo(String id) {
		LandscapeInfo info = new LandscapeInfo(id);
		try {
			info.readManifest();
		} catch (IOException e) {
			Logger.log("LandscapeInfoHelper", "loadInfo: %s, %s", id, e);
			// The error becomes null so a caller reading a list can skip this landscape.
			return null;
		}
		// A fresh local info: no stored flags are read here, so all read false.
		info.setLocalInfo(new LocalLandscapeInfo());
		return info;
	}
}
