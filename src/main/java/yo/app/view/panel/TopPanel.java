/*
 * Builds a search button that holds the location button and its geo icon, with a temperature label
 * on the right. Moment changes and the panel's arrival on a stage both run update, which refreshes
 * the title, the icon and the temperature, then invalidates the panel. doLayout right-aligns the
 * temperature and gives both buttons the remaining width. The listener added in the constructor is
 * removed in doDispose.
 */
package yo.app.view.panel;

import rs.lib.display.Image;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.TextField;
import rs.lib.ui.Button;
import rs.lib.ui.Control;
import rs.lib.ui.UiManager;
import yo.app.AppController;
import yo.lib.AppSession;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;

/**
 * The top panel of the HUD: the location button (the location's name, with the geo-location
 * icon when the home is found by geo location), a tap on which opens the location search, and
 * the temperature of the shown moment. Both follow the app's moment model.
 */
public class TopPanel extends Control implements LocationButtonHost {
	private final MomentModel momentModel;
	private final Button searchButton = new Button();
	private final LocationButton locationButton = new LocationButton(this);
	private final TextField temperatureLabel = new TextField();
	private final EventListener momentListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			update();
		}
	};

	public TopPanel(AppController app) {
		name = "topPanel";
		momentModel = app.getModel().getMomentModel();
		searchButton.name = "searchButton";
		searchButton.init();
		searchButton.setFocusable(true);
		addChild(searchButton);
		// The icon is both stored on the location button and added as its child, so update can
		// toggle its visibility later.
		Image geoIcon = new Image(AppSession.current().engine.getTexture("geo-location"));
		locationButton.geoLocationIcon = geoIcon;
		locationButton.addChild(geoIcon);
		searchButton.addChild(locationButton);
		temperatureLabel.name = "temperature";
		addChild(temperatureLabel);
		momentModel.onChange.add(momentListener);
	}

	public Button getSearchButton() {
		return searchButton;
	}

	@Override
	public Button getButton() {
		return searchButton;
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		// update is skipped while the panel has no stage, so it runs here once to fill in the
		// texts that were missed.
		update();
	}

	private void update() {
		// Changes that arrive before the panel is on a stage are dropped; doStageAdded makes up
		// for them.
		if (stage == null) return;
		LocationInfo info = momentModel.location.getInfo();
		// The title is empty while no location info is known.
		locationButton.setPrimaryText(info != null ? info.formatTitle() : "");
		locationButton.geoLocationIcon.setVisible(momentModel.location.isGeoLocation());
		temperatureLabel.setText(WeatherUtil.formatTemperature(momentModel.weather, false));
		invalidate();
	}

	@Override
	protected void doLayout() {
		UiManager ui = stage.getUiManager();
		// The font style is set before the text width is read, since the width depends on the
		// style.
		temperatureLabel.setFontStyle(ui.fontStyles.getMainStyle());
		float pad = 12 * ui.dpiScale;
		float tw = temperatureLabel.getTextWidth();
		temperatureLabel.setX(getWidth() - pad - tw);
		temperatureLabel.setY((getHeight() - temperatureLabel.getTextHeight()) / 2);
		// For example, a width of 400 with dpiScale 2 gives pad 24; with a temperature width of 60
		// the label sits at x 316 and the buttons get 400 − 48 − 60 = 292. The width is clamped to
		// 0 when the panel is narrower than that.
		float bw = Math.max(0, getWidth() - 2 * pad - tw);
		searchButton.setSize(bw, getHeight());
		searchButton.validate();
		locationButton.paddingLeft = pad;
		locationButton.setSize(bw, getHeight());
		locationButton.validate();
	}

	@Override
	protected void doDispose() {
		// Removes the listener from the shared model so it no longer updates a disposed panel.
		momentModel.onChange.remove(momentListener);
		super.doDispose();
	}
}
