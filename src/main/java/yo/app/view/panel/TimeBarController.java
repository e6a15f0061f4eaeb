package yo.app.view.panel;

import java.util.Date;

import rs.lib.display.Point;
import rs.lib.display.TouchEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.TextField;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;
import rs.lib.ui.Control;
import yo.app.AppController;
import yo.lib.model.location.moment.MomentModel;

/**
 * The time bar of the HUD: the 24 hours of the shown day across its width, with a cursor at the
 * shown time and its label. Touching or dragging along the bar moves the moment to the hour
 * under the finger; reset() ends a drag and puts the cursor back to the moment.
 */
public class TimeBarController {
	private final MomentModel momentModel;
	private final Control cursor = new Control();
	private final TextField label = new TextField();
	private boolean dragging;
	private final Control bar = new Control() {
		@Override
		protected void doLayout() {
			float scale = stage.getUiManager().dpiScale;
			// The label's height plus 4 dp above and below it.
			setHeight(label.getTextHeight() + 8 * scale);
			Date time = momentModel.moment.getLocalTime();
			label.setText(TimeUtils.padTwoDigits(time.getHours()) + ":" + TimeUtils.padTwoDigits(time.getMinutes()));
			// x from the minute of the day: 12:00 on a 480 px bar is 480 * 720 / 1440 = 240.
			float x = getWidth() * (time.getHours() * 60 + time.getMinutes()) / (24 * 60f);
			cursor.setSize(2 * scale, getHeight());
			cursor.setX(x);
			// Centred on the cursor but kept inside the bar at both ends.
			label.setX(Math.max(0, Math.min(getWidth() - label.getTextWidth(), x - label.getTextWidth() / 2)));
			label.setY(4 * scale);
		}
	};
	private final EventListener momentListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			bar.invalidate();
		}
	};
	private final EventListener touchListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			TouchEvent e = (TouchEvent) event;
			// Only a drag begun with DOWN on the bar is followed; moves without it are ignored.
			if (TouchEvent.DOWN.equals(e.type)) dragging = true;
			if (!dragging) return;
			// UP still selects the time at the lift point; CANCEL ends the drag without a change.
			if (TouchEvent.UP.equals(e.type) || TouchEvent.CANCEL.equals(e.type)) dragging = false;
			if (TouchEvent.CANCEL.equals(e.type)) return;
			Point p = bar.globalToLocal(new Point(e.x, e.y));
			// Clamped to 0..1, so a finger beyond either end picks the first or last minute.
			selectTime(Math.max(0, Math.min(1, p.x / bar.getWidth())));
		}
	};

	public TimeBarController(AppController app) {
		momentModel = app.getModel().getMomentModel();
		bar.name = "timeBar";
		cursor.name = "cursor";
		bar.addChild(cursor);
		bar.addChild(label);
		bar.setInteractive(true);
		bar.onMotion.add(touchListener);
		momentModel.onChange.add(momentListener);
	}

	public Control getView() {
		return bar;
	}

	/**
	 * Ends a drag on the bar; the cursor follows the moment again.
	 */
	public void reset() {
		dragging = false;
		// The next layout puts the cursor back on the moment's time.
		bar.invalidate();
	}

	public void dispose() {
		momentModel.onChange.remove(momentListener);
		bar.onMotion.remove(touchListener);
		bar.dispose();
	}

	/**
	 * Shows the time at the fraction of the day.
	 */
	private void selectTime(float fraction) {
		Moment moment = momentModel.moment;
		Date time = moment.getLocalTime();
		// Set to the day's start first, so only the hour and minute change.
		TimeUtils.setToDayStart(time);
		// Scaled to 0..1439 minutes so 1.0 stays in the same day: 0.5 gives 719 min, 11:59.
		time.setTime(time.getTime() + (long) (fraction * (24 * 60 - 1)) * 60000L);
		moment.setLocalTime(time);
		moment.apply();
	}
}
