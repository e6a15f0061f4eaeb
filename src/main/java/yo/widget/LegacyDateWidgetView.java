package yo.widget;

import android.util.TypedValue;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;

import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.lib.radar.utils.LayoutUtils;

/**
 * The date text of the clock widget below API 17: the date of its moment, drawn anew each minute
 * while the view runs; a narrow widget gets the short form, a low one smaller text.
 */
public class LegacyDateWidgetView extends LegacyWidgetView {
	private static final int NARROW_WIDTH_DP = 200;

	public LegacyDateWidgetView(WidgetController controller) {
		// A one-minute tick is enough for the date.
		super(controller, 60 * 1000);
	}

	@Override
	public void updateViews(RemoteViews views) {
		Date date = controller.getWidgetModel().getMomentModel().moment.getDate();
		// An unknown width (0) counts as wide; 180 dp gives the short "EE dd MMM".
		boolean narrow = width > 0 && LayoutUtils.convertPixelsToDip(controller.getContext(), width) < NARROW_WIDTH_DP;
		String pattern = narrow ? "EE dd MMM" : "EEEE dd MMM";
		views.setTextViewText(R.id.date, new SimpleDateFormat(pattern, RsLocale.getLocale()).format(date));
		int size = bigView ? 16 : 13;
		// A height of 60 dp gives 60 / 5 = 12, so 12 rather than 13.
		if (height > 0) size = Math.min(size, LayoutUtils.convertPixelsToDip(controller.getContext(), height) / 5);
		views.setTextViewTextSize(R.id.date, TypedValue.COMPLEX_UNIT_DIP, size);
	}
}
