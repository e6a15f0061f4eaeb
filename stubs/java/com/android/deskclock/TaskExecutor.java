package com.android.deskclock;

/**
 * Stand-in (small working replacement of the alarm-clock pieces the app embeds): the hook through
 * which the alarm pieces run their work; the host routes it through its loading.
 */
public interface TaskExecutor {
	void execute(Runnable r);
}
