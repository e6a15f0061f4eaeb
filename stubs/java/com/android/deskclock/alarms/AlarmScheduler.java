package com.android.deskclock.alarms;

/**
 * Stand-in (small working replacement of the alarm-clock pieces the app embeds): keeps the
 * activity an alarm opens, which the host sets; nothing schedules alarms here.
 */
public class AlarmScheduler {
	private static Class activityClass;

	public static void setActivityClass(Class cls) {
		activityClass = cls;
	}
}
