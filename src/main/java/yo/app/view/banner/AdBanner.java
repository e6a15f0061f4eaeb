package yo.app.view.banner;

import rs.lib.ui.Control;
import yo.app.view.panel.StageView;

/**
 * The ad banner at the bottom of the screen: a place of the screen's width kept for an ad. No ad
 * service is reached, so no ad ever loads into it and it shows nothing.
 */
public class AdBanner extends Control {
	public AdBanner(StageView screen) {
		// The only state it sets; it gets no children, so it draws nothing.
		name = "adBanner";
	}
}
