package com.android.deskclock.alarms;

import com.android.deskclock.TaskExecutor;

/**
 * Stand-in (small working replacement of the alarm-clock pieces the app embeds): there is no
 * alarm ringing service here; it keeps only the executor hook the host sets.
 */
public class AlarmService {
	public static TaskExecutor executor;
}
