/*
 * Plain stand-in for Facebook app events (a service that can't run here): sends nothing.
 */
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {

	public static void activateApp(Application application) {
	}
}
