package yo.lib.stage.landscape;

/**
 * A landscape by its id (a url for photo landscapes) and its local state, which it has once it
 * is on the device.
 */
public class LandscapeInfo {
	private final String myId;
	private LocalLandscapeInfo myLocalInfo;

	public LandscapeInfo(String id) {
		myId = id;
	}

	public String getId() {
		return myId;
	}

	/**
	 * Null while the landscape is not on the device.
	 */
	public LocalLandscapeInfo getLocalInfo() {
		return myLocalInfo;
	}

	public void setLocalInfo(LocalLandscapeInfo value) {
		myLocalInfo = value;
	}
}
