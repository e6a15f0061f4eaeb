package rs.lib.display;

import rs.lib.event.Event;

/**
 * A touch on the stage: type DOWN, MOVE, UP or CANCEL, at the stage point (x, y).
 */
public class TouchEvent extends Event {
	public static final String DOWN = "down";
	public static final String MOVE = "move";
	public static final String UP = "up";
	public static final String CANCEL = "cancel";
	public final float x;
	public final float y;
	/**
	 * The object the touch went to.
	 */
	public DisplayObject target;

	public TouchEvent(String type, float x, float y) {
		super(type);
		this.x = x;
		this.y = y;
	}
}
