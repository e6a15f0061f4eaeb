/*
 * Plain stand-in for HockeyApp usage tracking (a service that can't run here): records and sends
 * nothing.
 */
package net.hockeyapp.android;

import android.app.Activity;

public class Tracking {

	public static void startUsage(Activity activity) {
	}

	public static void stopUsage(Activity activity) {
	}
}
