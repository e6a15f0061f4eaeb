package yo.lib.defaults;

import java.io.IOException;

import rs.lib.Logger;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LocalLandscapeInfo;

/**
 * The built-in landscapes, shipped in the assets; a built-in landscape is known by its name (see
 * LandscapeInfo).
 */
public class DefaultLandscapes {

	public static class Item {
		public final String name;

		Item(String name) {
			this.name = name;
		}
	}

	/**
	 * Each name is both the landscape id and its folder under the asset dir.
	 */
	public static final Item[] ALL = {new Item("village"), new Item("town"), new Item("valley"), new Item("oriental"), new Item("seaside")};

	/**
	 * The info of the item's landscape in the asset folder dir, with its manifest; null when the
	 * landscape can't be read.
	 */
	public static LandscapeInfo createInfo(String dir, Item item) {
		// For dir "landscape" and item "village": id "village", path "landscape/village".
		LandscapeInfo info = new LandscapeInfo(item.name, dir + "/" + item.name);
		try {
			info.readManifest();
		} catch (IOException e) {
			Logger.error("DefaultLandscapes: no manifest of " + item.name + ", " + e);
			// Callers must skip a null result for a landscape whose manifest can't be read.
			return null;
		}
		info.setLocalInfo(new LocalLandscapeInfo());
		return info;
	}
}
