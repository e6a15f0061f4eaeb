/*
 * Supplies the PendingIntent that a forecast day tap should fire.
 */
package yo.widget.forecast;

import android.app.PendingIntent;

import java.util.Date;

import yo.lib.model.location.LocationInfo;

public interface ForecastIntentFactory {
    PendingIntent createForecastIntent(int dayIndex, boolean openActivity, LocationInfo info, Date date);
}
