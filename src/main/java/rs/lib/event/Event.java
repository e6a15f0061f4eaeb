package rs.lib.event;

/**
 * Base event: a type name that a listener may read.
 */
public class Event {
	/**
	 * Type names are compared with equals, as Stage does for touch types.
	 */
	public final String type;

	public Event(String type) {
		this.type = type;
	}
}
