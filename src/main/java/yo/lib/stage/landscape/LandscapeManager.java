package yo.lib.stage.landscape;

import yo.lib.model.landscape.FavoriteLandscapes;

/**
 * Holds the favourite landscapes for the landscape library; the host sets them.
 */
public class LandscapeManager {
	private static LandscapeManager instance;
	private FavoriteLandscapes favoriteLandscapes;

	/**
	 * Made on first use; synchronized so two threads get one instance.
	 */
	public static synchronized LandscapeManager geti() {
		if (instance == null) instance = new LandscapeManager();
		return instance;
	}

	public void setFavoriteLandscapes(FavoriteLandscapes value) {
		favoriteLandscapes = value;
	}

	public FavoriteLandscapes getFavoriteLandscapes() {
		// Null until the host sets it.
		return favoriteLandscapes;
	}
}
