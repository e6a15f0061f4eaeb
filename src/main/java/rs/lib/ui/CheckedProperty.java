package rs.lib.ui;

/**
 * A row of a choice list: title, optional summary, and whether it is the chosen one.
 */
public class CheckedProperty {
	public final String id;
	public final String title;
	/**
	 * Null when the row has no summary; id and title are fixed at construction.
	 */
	public String summary;
	public boolean checked;

	public CheckedProperty(String id, String title) {
		this.id = id;
		this.title = title;
	}
}
