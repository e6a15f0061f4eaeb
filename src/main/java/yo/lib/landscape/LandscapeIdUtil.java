package yo.lib.landscape;

import yo.lib.stage.landscape.LandscapeInfo;

public class LandscapeIdUtil {

	/**
	 * Whether the landscape may be shown everywhere: anything but a city's photo landscape of the
	 * server.
	 */
	public static boolean isGlobal(String landscapeId) {
		// A null id is never global.
		return landscapeId != null && !LandscapeInfo.isServerLandscape(landscapeId);
	}
}
