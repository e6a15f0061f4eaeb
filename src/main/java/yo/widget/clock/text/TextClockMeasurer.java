/*
 * Reports the pixel width that an unattached TextClock needs for the format, time zone and pixel
 * text size held in its public fields.
 */
package yo.widget.clock.text;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextClock;

public class TextClockMeasurer {
    public int textSize;
    public String timeZone;
    public String format;

    private final TextClock clock;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public TextClockMeasurer(Context context) {
        clock = new TextClock(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clock.setLayoutParams(lp);
    }

    /**
     * Set the fields first. The same format fills both the 12- and 24-hour slots, so the device's
     * hour setting cannot change the measured width.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public int measureWidth() {
        clock.setFormat12Hour(format);
        clock.setFormat24Hour(format);
        clock.setTimeZone(timeZone);
        clock.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        clock.measure(0, 0);
        return clock.getMeasuredWidth();
    }
}
