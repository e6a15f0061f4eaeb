package rs.lib.util;

import android.content.Context;
import android.content.Intent;
import android.provider.AlarmClock;

/**
 * Intents of the system screens and whether an app on the device takes an intent.
 */
public class IntentUtil {

	public static boolean isResolvable(Context context, Intent intent) {
		// A null result means no app takes the intent; check this before starting it to avoid
		// ActivityNotFoundException.
		return intent.resolveActivity(context.getPackageManager()) != null;
	}

	/**
	 * Opens the alarms of the device's clock app.
	 */
	public static Intent createAlarmsIntent() {
		Intent intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
		// NEW_TASK lets a context that is not an activity start it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * Opens the device's clock app, at its alarms.
	 */
	public static Intent createClockIntent() {
		return createAlarmsIntent();
	}
}
