/*
 * Plain stand-in for HockeyApp crash reports (a service that can't run here): collects and sends
 * nothing.
 */
package net.hockeyapp.android;

import android.content.Context;

public class CrashManager {

	public static void register(Context context, String appId, CrashManagerListener listener) {
	}
}
