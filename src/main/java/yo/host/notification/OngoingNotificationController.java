package yo.host.notification;

import android.content.Context;
import android.content.Intent;

import yo.app.activity.MainActivity;

/**
 * The intents that open the app from the ongoing notification and the widgets.
 */
public class OngoingNotificationController {

	/**
	 * Opens the app's main screen.
	 */
	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		// NEW_TASK is needed to start an activity from outside an activity. CLEAR_TOP reuses a
		// running MainActivity instead of stacking another one.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	/**
	 * Opens the app at the location, on the day (ISO date) or at the moment (ISO date-time); a
	 * null date or moment is left out.
	 */
	public static Intent createIntent(Context context, String locationId, String date, String momentId) {
		Intent intent = createIntent(context);
		intent.setAction("open");
		intent.putExtra("locationId", locationId);
		// A null date or moment adds no extra, so the receiver finds nothing under that key.
		if (date != null) intent.putExtra("date", date);
		// The moment is stored under the key "time".
		if (momentId != null) intent.putExtra("time", momentId);
		return intent;
	}

	/**
	 * Opens the app as the launcher does.
	 */
	public static Intent createLaunchIntent(Context context) {
		Intent intent = createIntent(context);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		return intent;
	}
}
