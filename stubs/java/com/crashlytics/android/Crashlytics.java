/*
 * Plain stand-in for Crashlytics crash reports (a service that can't run here): sends nothing.
 */
package com.crashlytics.android;

public class Crashlytics {

	public static void setString(String key, String value) {
	}

	/**
	 * Drops the throwable; Crashlytics records it as a non-fatal issue.
	 */
	public static void logException(Throwable throwable) {
	}

	public static void setInt(String key, int value) {
	}

	public static void setLong(String key, long value) {
	}
}
