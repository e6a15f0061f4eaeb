package com.android.deskclock.provider;

import android.net.Uri;

/**
 * Stand-in (small working replacement of the alarm-clock pieces the app embeds): the tables of
 * ClockProvider. The URIs follow the authority the host sets (ClockProvider.setAuthority).
 */
public class ClockContract {
	public static String AUTHORITY = "yo.app.deskclock.provider";

	/**
	 * One coming alarm: its local date and time (MONTH as Calendar's, 0 for January) and label.
	 */
	public static class InstancesColumns {
		public static final String ID = "_id";
		public static final String YEAR = "year";
		public static final String MONTH = "month";
		public static final String DAY = "day";
		public static final String HOUR = "hour";
		public static final String MINUTES = "minutes";
		public static final String LABEL = "label";
		public static Uri CONTENT_URI = contentUri();

		static Uri contentUri() {
			return Uri.parse("content://" + AUTHORITY + "/instances");
		}
	}
}
