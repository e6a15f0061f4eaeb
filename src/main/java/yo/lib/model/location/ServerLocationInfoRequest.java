package yo.lib.model.location;

/**
 * A request for the server's info of one location id; "auto" asks for the location of the
 * device's IP address.
 */
public class ServerLocationInfoRequest {
	/**
	 * Sent to the server as given, without normalizing.
	 */
	public final String locationId;
	public String clientItem;
	private boolean myIsForceUpdate;

	public ServerLocationInfoRequest(String locationId) {
		this.locationId = locationId;
	}

	/**
	 * Asks the server for fresh info, not its cached copy.
	 */
	public void setForceUpdate(boolean value) {
		// Adds forceUpdate=true to the request URL.
		myIsForceUpdate = value;
	}

	public boolean isForceUpdate() {
		return myIsForceUpdate;
	}
}
