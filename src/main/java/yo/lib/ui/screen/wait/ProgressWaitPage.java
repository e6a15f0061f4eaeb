/*
 * A Control with two TextFields, laid out on each pass. The title comes from the
 * LocationInfoCollection entry for the resolved id, and the two labels are centred as one block in
 * the page's own size, which WaitScreen sets to the stage. The font styles are read from the
 * screen during layout, so they can be set after the page is made.
 */
package yo.lib.ui.screen.wait;

import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.ui.Control;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

/**
 * The wait screen's page while a location loads: the location's name over "Loading...",
 * centred on the screen. Without a known location only "Loading..." shows.
 */
public class ProgressWaitPage extends Control {
	private final WaitScreen screen;
	private final LocationManager locationManager;
	private final TextField titleLabel = new TextField();
	private final TextField progressLabel = new TextField();
	private String locationId;

	ProgressWaitPage(WaitScreen screen, LocationManager locationManager) {
		this.screen = screen;
		this.locationManager = locationManager;
		name = "progressPage";
		addChild(titleLabel);
		addChild(progressLabel);
	}

	/**
	 * The location whose name shows; null shows none.
	 */
	public void setLocationId(String id) {
		locationId = id;
		invalidate();
	}

	@Override
	protected void doLayout() {
		// A null style on the screen leaves the label's current style in place.
		if (screen.mediumFontStyle != null) titleLabel.setFontStyle(screen.mediumFontStyle);
		if (screen.smallFontStyle != null) progressLabel.setFontStyle(screen.smallFontStyle);
		// The id is resolved through the location manager before the lookup; an id without info
		// shows the same as null.
		LocationInfo info = locationId == null ? null : LocationInfoCollection.geti().get(locationManager.resolveId(locationId));
		titleLabel.setText(info != null ? info.formatTitle() : "");
		titleLabel.setVisible(info != null);
		progressLabel.setText(RsLocale.get("Loading..."));
		// Block height example: a 30 title plus a 20 progress line in a 500-high page puts the
		// title at y = 225 and the progress line at 255.
		float h = (info != null ? titleLabel.getTextHeight() : 0) + progressLabel.getTextHeight();
		float y = (getHeight() - h) / 2;
		if (info != null) {
			titleLabel.setX((getWidth() - titleLabel.getTextWidth()) / 2);
			titleLabel.setY(y);
			y += titleLabel.getTextHeight();
		}
		progressLabel.setX((getWidth() - progressLabel.getTextWidth()) / 2);
		progressLabel.setY(y);
	}
}
