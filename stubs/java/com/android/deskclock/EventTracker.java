package com.android.deskclock;

/**
 * Stand-in (small working replacement of the alarm-clock pieces the app embeds): where the alarm
 * pieces report what happened to alarms; the host hands the events on to its analytics.
 */
public interface EventTracker {
	void sendEvent(String category, String action, String label);
}
