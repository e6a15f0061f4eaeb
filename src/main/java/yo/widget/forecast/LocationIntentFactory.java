/*
 * Supplies the PendingIntent that a tap on the location should fire.
 */
package yo.widget.forecast;

import android.app.PendingIntent;

import java.util.Date;

import yo.lib.model.location.LocationInfo;

public interface LocationIntentFactory {
    PendingIntent createLocationIntent(int dayIndex, boolean openActivity, LocationInfo locationInfo, Date date);
}
