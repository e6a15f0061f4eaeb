package com.android.deskclock;

/**
 * Stand-in (small working replacement of the alarm-clock pieces the app embeds): switches of the
 * alarm pieces. With debugEnabled they log what they do.
 */
public class ClockConfig {
	public static boolean debugEnabled;
}
