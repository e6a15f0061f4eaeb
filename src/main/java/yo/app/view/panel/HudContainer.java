package yo.app.view.panel;

import rs.lib.ui.Control;

/**
 * The HUD over the landscape stage: the panels and rows of its screen, and on top of them the
 * overlay panel, which covers the screen below the HUD's lower lines when open. Its controller
 * is its screen, which shows it in mode 1 and hides it in mode 0 (stage only).
 */
public class HudContainer extends Control {
	private final StageView screen;
	private final Panel overlayPanel = new Panel();
	private int lowerLinesY;
	private boolean screenLaidOut;

	public HudContainer(StageView screen) {
		this.screen = screen;
		overlayPanel.name = "overlayPanel";
		addChild(overlayPanel);
	}

	public StageView getController() {
		return screen;
	}

	public Panel getOverlayPanel() {
		return overlayPanel;
	}

	/**
	 * The y below the header, forecast and time bar, where the overlay panel starts.
	 */
	public void setLowerLinesY(int y) {
		lowerLinesY = y;
		// Marks this layout as coming from the screen, so doLayout() does not ask the screen to
		// lay out again.
		screenLaidOut = true;
		invalidate();
	}

	/**
	 * Comes after the screen's layout, or after a panel's size changed (the forecast's, when it
	 * arrives): then the screen lays the panels below it out again.
	 */
	@Override
	protected void doLayout() {
		// A layout not caused by setLowerLinesY() asks the screen to lay out, which calls
		// setLowerLinesY() again; the flag stops that loop.
		if (!screenLaidOut) screen.invalidate();
		screenLaidOut = false;
		// The overlay panel is moved back to the top whenever a child was added after it.
		if (children.get(children.size() - 1) != overlayPanel) addChild(overlayPanel);
		overlayPanel.setY(lowerLinesY);
		// Never negative: a screen shorter than lowerLinesY gives height 0.
		overlayPanel.setSize(screen.getWidth(), Math.max(0, screen.getHeight() - lowerLinesY));
		overlayPanel.validate();
	}
}
