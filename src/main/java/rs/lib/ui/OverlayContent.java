package rs.lib.ui;

/**
 * The content of an Overlay; open() and close() open and close the overlay it is in.
 */
public class OverlayContent extends Control {

	/**
	 * Throws unless the parent is an Overlay.
	 */
	public void open() {
		((Overlay) parent).setOpen(true);
	}

	public void close() {
		((Overlay) parent).setOpen(false);
	}
}
