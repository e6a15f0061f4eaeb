package yo.app.view.panel;

import rs.lib.ui.Button;

/**
 * What holds a LocationButton: the button that the location button's text and icons are drawn
 * on.
 */
public interface LocationButtonHost {
	/**
	 * TopPanel returns its search button, which the location button lies inside.
	 */
	Button getButton();
}
