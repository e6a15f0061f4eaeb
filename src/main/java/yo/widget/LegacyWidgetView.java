package yo.widget;

import android.util.TypedValue;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.RsSystem;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.TimeFormat;
import rs.lib.util.Timer;

import yo.app.R;
import yo.lib.radar.utils.LayoutUtils;

/**
 * The clock text of the clock widget below API 17, which has no TextClock: the widget is drawn
 * anew every second while the view runs, with the time of its moment. LegacyDateWidgetView draws
 * the date the same way.
 */
public class LegacyWidgetView {
	protected final WidgetController controller;
	private final Timer timer;
	protected boolean bigView;
	protected int height;
	protected int width;

	public LegacyWidgetView(WidgetController controller) {
		// A one-second tick by default, for the clock.
		this(controller, 1000);
	}

	protected LegacyWidgetView(WidgetController controller, long intervalMs) {
		this.controller = controller;
		timer = new Timer(intervalMs);
		timer.onTick.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				// Each tick only asks for a redraw; WidgetController coalesces the requests.
				LegacyWidgetView.this.controller.requestUpdate();
			}
		});
	}

	public void start() {
		timer.start();
	}

	public void stop() {
		timer.dispose();
	}

	public void setBigView(boolean value) {
		bigView = value;
	}

	public void setHeight(int value) {
		height = value;
	}

	public void setWidth(int value) {
		width = value;
	}

	/**
	 * The time fills at most half the height and a third of the width per character pair.
	 */
	public void updateViews(RemoteViews views) {
		Date date = controller.getWidgetModel().getMomentModel().moment.getDate();
		TimeFormat format = RsSystem.getInstance().getTimeFormat();
		views.setTextViewText(R.id.clock, format.formatTime(date, false, false));
		views.setTextViewText(R.id.ampm, format.formatAmPm(date));
		int size = bigView ? 80 : 48;
		// Example: 120 dp high and 150 dp wide give min(80, 60, 50) = 50 for a big view.
		if (height > 0) size = Math.min(size, LayoutUtils.convertPixelsToDip(controller.getContext(), height) / 2);
		if (width > 0) size = Math.min(size, LayoutUtils.convertPixelsToDip(controller.getContext(), width) / 3);
		views.setTextViewTextSize(R.id.clock, TypedValue.COMPLEX_UNIT_DIP, size);
		// Integer division: 48 gives 16, 50 gives 16.
		views.setTextViewTextSize(R.id.ampm, TypedValue.COMPLEX_UNIT_DIP, size / 3);
	}
}
