/*
 * Tells whether a landscape id names one the app ships, by matching item names.
 */
package yo.lib.landscape;

import yo.lib.defaults.DefaultLandscapes;
import yo.lib.stage.landscape.LandscapeInfo;

/**
 * The catalogue of landscapes the app ships.
 */
public class LandscapeCatalog {

	public static boolean contains(String landscapeId) {
		// The id is normalized first, since items are matched by name.
		String name = LandscapeInfo.normalizeUrl(landscapeId);
		for (DefaultLandscapes.Item item : DefaultLandscapes.ALL) {
			if (item.name.equals(name)) return true;
		}
		return false;
	}
}
