package yo.app.activity;

import android.content.Intent;
import android.net.Uri;

import java.util.Date;

import rs.lib.time.TimeUtils;

/**
 * What an intent asks the app to show at its start: a location ("locationId"), a local day
 * ("date", ISO) or a local time ("time", ISO), a landscape ("landscapeId", or the landscape file a
 * VIEW intent opens, landscapeUri).
 */
public class LaunchParams {
    public String locationId;
    public Date day;
    public Date time;
    public String landscapeId;
    public String landscapeUri;

    public void readIntent(Intent intent) {
        // A null intent leaves every field as it was.
        if (intent == null) return;
        locationId = intent.getStringExtra("locationId");
        day = TimeUtils.parseDate(intent.getStringExtra("date"));
        time = TimeUtils.parseDateTime(intent.getStringExtra("time"));
        Uri data = intent.getData();
        String type = intent.getType();
        // A VIEW of an image is not taken as a landscape file.
        boolean image = type != null && type.startsWith("image/");
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null && !image) {
            landscapeUri = data.toString();
        }
        landscapeId = intent.getStringExtra("landscapeId");
        // Without an explicit id, the uri of the opened file serves as the landscape id.
        if (landscapeId == null) landscapeId = landscapeUri;
    }
}
