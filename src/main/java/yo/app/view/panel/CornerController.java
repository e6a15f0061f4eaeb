package yo.app.view.panel;

import rs.lib.ui.Control;

/**
 * The corner place of the HUD, in the free space below its rows; the phone screen shows nothing
 * there, so its view stays hidden and off the screen.
 */
public class CornerController {
	private final Control view = new Control();

	public CornerController(StageView screen) {
		view.name = "corner";
		// Hidden from the start and never shown by this controller.
		view.setVisible(false);
	}

	public Control getView() {
		return view;
	}

	public void dispose() {
		view.dispose();
	}
}
