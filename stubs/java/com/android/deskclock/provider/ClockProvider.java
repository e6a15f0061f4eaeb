/*
 * Keeps alarm instances in one SQLite table. A URI resolves to either the whole table or one row
 * id, and any extra selection is ANDed with that id. Observers of the instances URI are notified
 * after each insert, and after each update or delete that changed rows. setAuthority rebuilds the
 * URI this class hands out.
 */
package com.android.deskclock.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

/**
 * Stand-in (small working replacement of the alarm-clock pieces the app embeds): keeps the alarm
 * instances in SQLite, at content://AUTHORITY/instances and .../instances/ID, and tells the
 * observers of that URI of each change.
 */
public class ClockProvider extends ContentProvider {
	private static final String TABLE = "alarm_instances";
	private SQLiteOpenHelper helper;

	public static void setAuthority(String authority) {
		ClockContract.AUTHORITY = authority;
		ClockContract.InstancesColumns.CONTENT_URI = ClockContract.InstancesColumns.contentUri();
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "deskclock.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, year INTEGER NOT NULL, month INTEGER NOT NULL, day INTEGER NOT NULL, hour INTEGER NOT NULL, minutes INTEGER NOT NULL, label TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/**
	 * The row id of an .../instances/ID URI, or -1 for the table; null for another URI.
	 */
	private static Long findId(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (segments.isEmpty() || !"instances".equals(segments.get(0)) || segments.size() > 2) return null;
		return segments.size() == 2 ? ContentUris.parseId(uri) : -1L;
	}

	private static String where(long id, String selection) {
		if (id == -1) return selection;
		String byId = "_id=" + id;
		return selection == null ? byId : byId + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Long id = findId(uri);
		if (id == null) throw new IllegalArgumentException("Unknown URI " + uri);
		Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, where(id, selection), selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), ClockContract.InstancesColumns.CONTENT_URI);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		Long id = findId(uri);
		if (id == null) return null;
		return id == -1 ? "vnd.android.cursor.dir/alarm_instances" : "vnd.android.cursor.item/alarm_instances";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (!Long.valueOf(-1).equals(findId(uri))) throw new IllegalArgumentException("Unknown URI " + uri);
		long rowId = helper.getWritableDatabase().insert(TABLE, null, values);
		if (rowId < 0) return null;
		notifyChange();
		return ContentUris.withAppendedId(ClockContract.InstancesColumns.CONTENT_URI, rowId);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Long id = findId(uri);
		if (id == null) throw new IllegalArgumentException("Unknown URI " + uri);
		int count = helper.getWritableDatabase().delete(TABLE, where(id, selection), selectionArgs);
		if (count > 0) notifyChange();
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Long id = findId(uri);
		if (id == null) throw new IllegalArgumentException("Unknown URI " + uri);
		int count = helper.getWritableDatabase().update(TABLE, values, where(id, selection), selectionArgs);
		if (count > 0) notifyChange();
		return count;
	}

	private void notifyChange() {
		Context context = getContext();
		context.getContentResolver().notifyChange(ClockContract.InstancesColumns.CONTENT_URI, null);
	}
}
