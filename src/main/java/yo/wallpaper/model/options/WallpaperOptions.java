/*
 * Reads and writes one string in the shared options JSON, holding that JSON object's monitor
 * around each access.
 */
package yo.wallpaper.model.options;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import yo.host.model.options.Options;

/**
 * The options of the live wallpaper (node "wallpaper" of the options): its landscape.
 */
public class WallpaperOptions {
	private static final String NODE = "wallpaper";

	public static String getLandscapeId() {
		JSONObject data = Options.getInstance().getData();
		synchronized (data) {
			return JsonUtil.getString(data, NODE + "/landscapeId");
		}
	}

	public static void setLandscapeId(String id) {
		JSONObject data = Options.getInstance().getData();
		synchronized (data) {
			JsonUtil.putString(JsonUtil.getObject(data, NODE, true), "landscapeId", id);
		}
		// Runs after the lock is released, once the write is complete.
		Options.getInstance().invalidate();
	}
}
