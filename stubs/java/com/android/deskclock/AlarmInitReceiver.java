package com.android.deskclock;

import android.content.Context;

import com.android.deskclock.alarms.AlarmStateManager;

/**
 * Stand-in (small working replacement of the alarm-clock pieces the app embeds): sets the alarms
 * in order when the app starts: a(context) has the executor remove the alarm instances whose time
 * has passed (AlarmStateManager), so the next-alarm query sees only coming alarms.
 */
public class AlarmInitReceiver {
	public static TaskExecutor executor;

	public static void a(Context context) {
		final Context appContext = context.getApplicationContext();
		Runnable work = new Runnable() {
			@Override
			public void run() {
				AlarmStateManager.removePastInstances(appContext);
			}
		};
		if (executor != null) executor.execute(work);
		else work.run();
	}
}
