/*
 * Finds the soonest alarm instance known to the deskclock alarm provider and renders it as a short
 * weekday and time that follows the device's 12- or 24-hour setting.
 */
package yo.widget.clock.text;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import androidx.annotation.Nullable;
import android.text.format.DateFormat;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NextAlarmFormatter {
    /**
     * Reads every instance with no selection and keeps the earliest; because before() is strict, a
     * tie keeps the first one read. Returns null when the query gives null or an empty list.
     */
    @Nullable
    public static String getNextAlarmText(Context context) {
        final ContentResolver cr = context.getContentResolver();
        List<com.android.deskclock.provider.AlarmInstance> alarmSet = com.android.deskclock.provider.AlarmInstance.getInstances(cr, (String) null, (String)null);
        if ((alarmSet != null) && !alarmSet.isEmpty()) {
            com.android.deskclock.provider.AlarmInstance next = null;
            for (com.android.deskclock.provider.AlarmInstance alarm : alarmSet) {
                if ((next == null) || alarm.getAlarmTime().before(next.getAlarmTime())) {
                    next = alarm;
                }
            }
            return next != null ? formatTime(context, next.getAlarmTime().getTimeInMillis()) : null;
        }
        return null;
    }

    /**
     * Below API 18 getBestDateTimePattern is not available, so the skeleton is used directly as
     * the pattern. From API 18 on, it is rearranged for the default locale.
     */
    private static String formatTime(Context context, long time) {
        final String skeleton;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (DateFormat.is24HourFormat(context)) {
                skeleton = "EE H:mm";
            } else {
                skeleton = "EE h:mm a";
            }
        } else {
            if (DateFormat.is24HourFormat(context)) {
                skeleton = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE H:mm");
            } else {
                skeleton = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE h:mm a");
            }
        }
        return DateFormat.format(skeleton, new Date(time)).toString();
    }
}
