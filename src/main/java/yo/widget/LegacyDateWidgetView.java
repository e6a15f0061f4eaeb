package yo.widget;

import android.util.TypedValue;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.util.Timer;

import yo.app.R;
import yo.lib.radar.utils.LayoutUtils;

/**
 * The date text of the clock widget below API 17: the date of its moment, drawn anew each minute
 * while the view runs; a narrow widget gets the short form, a low one smaller text.
 */
public class LegacyDateWidgetView {
	private static final int NARROW_WIDTH_DP = 200;
	private final WidgetController controller;
	private final Timer timer = new Timer(60 * 1000);
	private boolean bigView;
	private int height;
	private int width;

	public LegacyDateWidgetView(WidgetController controller) {
		this.controller = controller;
		timer.onTick.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				LegacyDateWidgetView.this.controller.requestUpdate();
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

	public void updateViews(RemoteViews views) {
		Date date = controller.getWidgetModel().getMomentModel().moment.getDate();
		boolean narrow = width > 0 && LayoutUtils.convertPixelsToDip(controller.getContext(), width) < NARROW_WIDTH_DP;
		String pattern = narrow ? "EE dd MMM" : "EEEE dd MMM";
		views.setTextViewText(R.id.date, new SimpleDateFormat(pattern, RsLocale.getLocale()).format(date));
		int size = bigView ? 16 : 13;
		if (height > 0) size = Math.min(size, LayoutUtils.convertPixelsToDip(controller.getContext(), height) / 5);
		views.setTextViewTextSize(R.id.date, TypedValue.COMPLEX_UNIT_DIP, size);
	}
}
