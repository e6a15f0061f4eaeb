/*
 * An event for a loader stage. Only the error constructor sets `error`, and only the progress
 * constructor sets `loaded` and `total`; the others leave them `null` or zero.
 */
package rs.lib.download2;

import rs.lib.RsError;

public class LoaderEvent extends rs.lib.event.Event {

	private RsError error;
	private int loaded;
	private int total;

	public LoaderEvent(String type) {
		super(type);
	}

	public LoaderEvent(String type, int loaded, int total)
	{
		super(type);
		this.loaded = loaded;
		this.total = total;
	}

	public LoaderEvent(String type, RsError error) {
		super(type);
		this.error = error;
	}

	public RsError getError() {
		return this.error;
	}

	public int getTotal()
	{
		return this.total;
	}

	public int getLoaded()
	{
		return this.loaded;
	}

}
