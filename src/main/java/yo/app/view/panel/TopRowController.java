package yo.app.view.panel;

import java.util.Date;

import rs.lib.locale.DateNames;

/**
 * The top row of the HUD: the weekday and date of the shown moment, centred on a point.
 */
public class TopRowController extends MomentLabelController {
	private int centerX;

	public TopRowController(StageView screen) {
		super(screen, "topRow");
	}

	@Override
	protected String formatText() {
		Date day = momentModel.moment.getLocalTime();
		// getDay() gives 0 (Sunday) to 6, the index into the weekday names; getDate() gives the
		// day of the month, 1 to 31.
		return DateNames.getWeekdayNames().get(day.getDay()) + " " + day.getDate();
	}

	@Override
	protected void onLayout() {
		// The row stays centred when its text changes width. For example, centre 200 and width 81
		// give x 160, since the division is an integer one.
		view.setX(centerX - view.getWidth() / 2);
	}

	/**
	 * Centres the row on x, with its top at y.
	 */
	public void setPosition(int x, int y) {
		centerX = x;
		// The row is validated first, so the width below is that of the current text.
		view.validate();
		view.setX(x - view.getWidth() / 2);
		view.setY(y);
	}
}
