package com.android.deskclock.provider;

import android.content.ContentResolver;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Stand-in (small working replacement of the alarm-clock pieces the app embeds): one alarm
 * instance kept by ClockProvider.
 */
public class AlarmInstance {
	public final long id;
	public final String label;
	private final Calendar alarmTime;

	private AlarmInstance(Cursor c) {
		id = c.getLong(c.getColumnIndexOrThrow(ClockContract.InstancesColumns.ID));
		label = c.getString(c.getColumnIndexOrThrow(ClockContract.InstancesColumns.LABEL));
		alarmTime = Calendar.getInstance();
		alarmTime.set(c.getInt(c.getColumnIndexOrThrow(ClockContract.InstancesColumns.YEAR)),
				c.getInt(c.getColumnIndexOrThrow(ClockContract.InstancesColumns.MONTH)),
				c.getInt(c.getColumnIndexOrThrow(ClockContract.InstancesColumns.DAY)),
				c.getInt(c.getColumnIndexOrThrow(ClockContract.InstancesColumns.HOUR)),
				c.getInt(c.getColumnIndexOrThrow(ClockContract.InstancesColumns.MINUTES)), 0);
		alarmTime.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * The instances that match the selection (all for null; the arguments fill its ? marks);
	 * empty when the provider is not there.
	 */
	public static List<AlarmInstance> getInstances(ContentResolver cr, String selection, String... selectionArgs) {
		List<AlarmInstance> result = new ArrayList<>();
		Cursor cursor = cr.query(ClockContract.InstancesColumns.CONTENT_URI, null, selection, selection == null ? null : selectionArgs, null);
		if (cursor == null) return result;
		try {
			while (cursor.moveToNext()) {
				result.add(new AlarmInstance(cursor));
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	public Calendar getAlarmTime() {
		return alarmTime;
	}
}
