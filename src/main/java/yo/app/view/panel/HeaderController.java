package yo.app.view.panel;

import yo.app.AppController;

/**
 * The header of the HUD: the top panel.
 */
public class HeaderController {
	private final TopPanel view;

	public HeaderController(AppController app) {
		// Made with the controller, so getView() never returns null.
		view = new TopPanel(app);
	}

	public TopPanel getView() {
		return view;
	}

	public void dispose() {
		view.dispose();
	}
}
