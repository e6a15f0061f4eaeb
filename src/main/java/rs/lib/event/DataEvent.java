package rs.lib.event;

/**
 * Event that carries a data object, e.g. a delta of the changed fields.
 */
public class DataEvent extends Event {
	/**
	 * Public and mutable. It may be any type, or null.
	 */
	public Object data;

	public DataEvent(String type, Object data) {
		super(type);
		this.data = data;
	}
}
