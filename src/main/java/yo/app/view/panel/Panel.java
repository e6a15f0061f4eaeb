package yo.app.view.panel;

import rs.lib.ui.Control;
import rs.lib.ui.Overlay;
import rs.lib.ui.OverlayContent;

/**
 * A HUD panel that opens: open() opens its overlay, which covers the panel with its content and
 * closes on a tap beside the content (or by the content's close()). roundTop is the look of its
 * top corners.
 */
public class Panel extends Control {
	public final Overlay overlay = new Overlay(new OverlayContent());
	private boolean roundTop;

	public Panel() {
		// Added first; doLayout() keeps it above children added later.
		addChild(overlay);
	}

	public boolean isOpen() {
		// Open means the overlay is visible, whatever closed it.
		return overlay.isVisible();
	}

	public void open() {
		overlay.setOpen(true);
	}

	public void setRoundTop(boolean value) {
		roundTop = value;
	}

	@Override
	protected void doLayout() {
		overlay.setSize(getWidth(), getHeight());
		overlay.getContent().setSize(getWidth(), getHeight());
		// Children added later would go above the overlay; moving it back to the end keeps it
		// covering them.
		if (children.get(children.size() - 1) != overlay) addChild(overlay);
	}
}
