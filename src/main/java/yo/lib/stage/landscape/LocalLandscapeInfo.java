package yo.lib.stage.landscape;

/**
 * What the device keeps of a landscape: whether the user was told about it.
 */
public class LocalLandscapeInfo {
	private boolean myIsNotified;

	public boolean isNotified() {
		return myIsNotified;
	}

	public void setNotified(boolean value) {
		myIsNotified = value;
	}
}
