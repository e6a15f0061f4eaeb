package yo.app.view.panel;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.TextField;
import rs.lib.ui.Control;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;

/**
 * The extra panel of the HUD: the sky of the shown moment in words.
 */
public class ExtraPanelController {
	private final MomentModel momentModel;
	private final TextField label = new TextField();
	private final Control view = new Control() {
		@Override
		protected void doLayout() {
			label.setFontStyle(stage.getUiManager().fontStyles.getSmallStyle());
			label.setText(WeatherUtil.formatDescription(momentModel.weather));
			setSize(label.getTextWidth(), label.getTextHeight());
		}
	};
	private final EventListener momentListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			view.invalidate();
		}
	};

	public ExtraPanelController(StageView screen) {
		momentModel = screen.getAppController().getModel().getMomentModel();
		view.name = "extraPanel";
		view.addChild(label);
		momentModel.onChange.add(momentListener);
	}

	public Control getView() {
		return view;
	}

	public void dispose() {
		momentModel.onChange.remove(momentListener);
		view.dispose();
	}
}
