package rs.lib;

/**
 * An error with an id (e.g. "loadError", "noConnection"), a text for the user and its cause.
 */
public class RsError extends Exception {
	private final String id;
	private String details;

	public RsError(String id, String text) {
		super(text);
		this.id = id;
	}

	public RsError(Throwable cause) {
		// The id is "error" and the text is the cause's toString(); a null cause gives the text
		// "null".
		this("error", cause, String.valueOf(cause));
	}

	public RsError(String id, Throwable cause, String text) {
		super(text, cause);
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * Attaches details for a report.
	 */
	public void setDetails(String details) {
		this.details = details;
	}

	@Override
	public String toString() {
		// Details are appended only when they have been set.
		return "RsError[" + id + "] " + getMessage() + (details != null ? ", " + details : "");
	}

	/**
	 * Where the error was made, for reports.
	 */
	public final Throwable constructionStack = new Throwable("RsError construction");
}
