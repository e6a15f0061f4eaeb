/*
 * Copies app R ids into nested holders for views, layouts and drawables, so library code refers to
 * them under these fixed names. Each constant takes its value from the matching R field.
 */
package yo.lib;

import yo.app.R;

/**
 * The library's resource ids, the app's resources under the names the library uses.
 */
public class ResourceIds {

	public static class ViewIds {
		public static final int fragment_container = R.id.fragment_container;
		public static final int radar_play = R.id.radar_play;
		public static final int radar_frames = R.id.radar_frames;
		public static final int radar_time = R.id.radar_time;
		public static final int radar_progress = R.id.radar_progress;
		public static final int radar_error = R.id.radar_error;
	}

	public static class LayoutIds {
		public static final int activity_map = R.layout.activity_map;
	}

	public static class DrawableIds {
		public static final int ic_autorenew_v = R.drawable.ic_autorenew_v;
	}
}
