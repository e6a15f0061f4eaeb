/*
 * Plain stand-in for HockeyApp's update check (a service that can't run here): asks no server and
 * offers no update.
 */
package net.hockeyapp.android;

import android.app.Activity;

public class UpdateManager {

	public static void register(Activity activity, String appId) {
	}
}
