package yo.lib.radar.tile.view;

import android.view.MotionEvent;

/**
 * Sees the touches on the map before the map handles them.
 */
public interface MapTouchInterceptionListener {
	/**
	 * Called for each event. It returns nothing, so it can't consume the touch.
	 */
	void onInterceptTouchEvent(MotionEvent event);
}
