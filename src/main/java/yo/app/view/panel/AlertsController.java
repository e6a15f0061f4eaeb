/*
 * Listens to the moment model's change signal and rebuilds the alert once at construction and
 * again on every change. Each rebuild reads the location's weather errors, sets the label text and
 * shows or hides the view. The view takes the label's size in doLayout. dispose removes the
 * listener before it disposes the view, so the shared model stops calling update afterwards.
 */
package yo.app.view.panel;

import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.ui.Control;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.LocationWeather;

/**
 * The alerts row of the HUD: shown while the location's weather failed to load, with the error.
 */
public class AlertsController {
	private final MomentModel momentModel;
	private final TextField label = new TextField();
	private final Control view = new Control() {
		@Override
		protected void doLayout() {
			label.setFontStyle(stage.getUiManager().fontStyles.getSmallStyle());
			setSize(label.getTextWidth(), label.getTextHeight());
		}
	};
	private final EventListener weatherListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			update();
		}
	};

	public AlertsController(StageView screen) {
		momentModel = screen.getAppController().getModel().getMomentModel();
		view.name = "alerts";
		view.addChild(label);
		momentModel.onChange.add(weatherListener);
		update();
	}

	public Control getView() {
		return view;
	}

	public void dispose() {
		momentModel.onChange.remove(weatherListener);
		view.dispose();
	}

	private void update() {
		LocationWeather weather = momentModel.location.weather;
		RsError error = weather.current.weather.error;
		// The current weather's error comes first; the forecast's error is used only when the
		// current weather has none.
		if (error == null) error = weather.forecast.error;
		// When there is no error the old text stays in the label, but the view is hidden below, so
		// it is not seen.
		if (error != null) label.setText(RsLocale.get("Weather loading error") + (error.getMessage() != null ? ": " + RsLocale.get(error.getMessage()) : ""));
		// This compares the old visibility before setVisible changes it. On a flip either way the
		// parent is invalidated too, so it can lay out its rows again around the row that appeared
		// or vanished.
		if (view.isVisible() != (error != null) && view.parent instanceof Control) ((Control) view.parent).invalidate();
		view.setVisible(error != null);
		view.invalidate();
	}
}
