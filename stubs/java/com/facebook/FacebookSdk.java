/*
 * Plain stand-in for the Facebook SDK (a service that can't run here): initializes nothing.
 */
package com.facebook;

import android.content.Context;

public class FacebookSdk {

	public static void sdkInitialize(Context context) {
	}
}
