package com.android.deskclock.alarms;

import android.content.ContentUris;
import android.content.Context;
import android.util.Log;

import com.android.deskclock.ClockConfig;
import com.android.deskclock.EventTracker;
import com.android.deskclock.TaskExecutor;
import com.android.deskclock.provider.AlarmInstance;
import com.android.deskclock.provider.ClockContract;

import java.util.Calendar;

/**
 * Stand-in (small working replacement of the alarm-clock pieces the app embeds): the state of
 * the alarm instances kept by ClockProvider. An instance whose time has passed is removed and
 * reported to the event tracker.
 */
public class AlarmStateManager {
	private static final String TAG = "AlarmStateManager";
	public static TaskExecutor executor;
	public static boolean debugEnabled;
	public static EventTracker eventTracker;

	public static void removePastInstances(Context context) {
		Calendar now = Calendar.getInstance();
		for (AlarmInstance instance : AlarmInstance.getInstances(context.getContentResolver(), null)) {
			if (!instance.getAlarmTime().before(now)) continue;
			context.getContentResolver().delete(ContentUris.withAppendedId(ClockContract.InstancesColumns.CONTENT_URI, instance.id), null, null);
			if (debugEnabled || ClockConfig.debugEnabled) Log.d(TAG, "removed past alarm instance " + instance.id);
			if (eventTracker != null) eventTracker.sendEvent("alarm", "missed", instance.label);
		}
	}
}
