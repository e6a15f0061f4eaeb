package yo.app.view.panel;

import rs.lib.astro.SunRiseSetTime;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.time.TimeUtils;
import rs.lib.ui.Control;
import yo.lib.model.location.moment.MomentModel;

/**
 * The sun panel of the HUD: sunrise and sunset of the shown day, centred below the rows.
 */
public class SunPanelController {
	public final Control view = new Control() {
		@Override
		protected void doLayout() {
			label.setFontStyle(stage.getUiManager().fontStyles.getSmallStyle());
			SunRiseSetTime time = momentModel.day.getSunRiseSetTime();
			// With no rise and set time the label is empty.
			String text = "";
			if (time != null) {
				text = RsLocale.get("Sunrise") + " " + formatHours(time.getRise()) + "  " + RsLocale.get("Sunset") + " " + formatHours(time.getSet());
			}
			label.setText(text);
			setSize(label.getTextWidth(), label.getTextHeight());
		}
	};
	private final StageView screen;
	private final MomentModel momentModel;
	private final TextField label = new TextField();
	private final EventListener dayListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			view.invalidate();
		}
	};

	public SunPanelController(StageView screen) {
		this.screen = screen;
		momentModel = screen.getAppController().getModel().getMomentModel();
		view.name = "sunPanel";
		view.addChild(label);
		// Follows the day model, not the moment: the panel changes only when the day's data
		// change.
		momentModel.day.onChange.add(dayListener);
	}

	/**
	 * Lays the panel out, centred on the screen, from topY down.
	 */
	public void layout(float topY) {
		// Validated first so its width is known for centring; x is cut to whole pixels.
		view.validate();
		view.setX((int) ((screen.getWidth() - view.getWidth()) / 2));
		view.setY(topY);
	}

	public void dispose() {
		momentModel.day.onChange.remove(dayListener);
		view.dispose();
	}

	/**
	 * "6:05" for 6.08 hours; "-" when the sun does not rise or set.
	 */
	private static String formatHours(float hours) {
		if (Float.isNaN(hours)) return "-";
		// Rounds to whole minutes: 6.08 h is 364.8 min, rounded to 365, shown as 6:05.
		int minutes = Math.round(hours * 60);
		// % 24 wraps hours past midnight: 24.5 h shows as 0:30.
		return (minutes / 60) % 24 + ":" + TimeUtils.padTwoDigits(minutes % 60);
	}
}
