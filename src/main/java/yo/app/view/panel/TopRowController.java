package yo.app.view.panel;

import java.util.Date;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.TextField;
import rs.lib.locale.DateNames;
import rs.lib.ui.Control;
import yo.lib.model.location.moment.MomentModel;

/**
 * The top row of the HUD: the weekday and date of the shown moment, centred on a point.
 */
public class TopRowController {
	private final MomentModel momentModel;
	private final TextField label = new TextField();
	private final Control view = new Control() {
		@Override
		protected void doLayout() {
			label.setFontStyle(stage.getUiManager().fontStyles.getSmallStyle());
			Date day = momentModel.moment.getLocalTime();
			label.setText(DateNames.getWeekdayNames().get(day.getDay()) + " " + day.getDate());
			setSize(label.getTextWidth(), label.getTextHeight());
			setX(centerX - getWidth() / 2);
		}
	};
	private int centerX;
	private final EventListener momentListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			view.invalidate();
		}
	};

	public TopRowController(StageView screen) {
		momentModel = screen.getAppController().getModel().getMomentModel();
		view.name = "topRow";
		view.addChild(label);
		momentModel.onChange.add(momentListener);
	}

	public Control getView() {
		return view;
	}

	/**
	 * Centres the row on x, with its top at y.
	 */
	public void setPosition(int x, int y) {
		centerX = x;
		view.validate();
		view.setX(x - view.getWidth() / 2);
		view.setY(y);
	}

	public void dispose() {
		momentModel.onChange.remove(momentListener);
		view.dispose();
	}
}
