package rs.lib.display;

import rs.lib.ui.Theme;

/**
 * Display scale of a stage and the widget styles the host puts on it.
 */
public class DisplayContext {
	public Theme widgetInfo;
	private float scale = 1;

	/**
	 * No event is sent on change.
	 */
	public void setScale(float value) {
		scale = value;
	}

	public float getScale() {
		return scale;
	}
}
