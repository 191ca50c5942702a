/*
 * A ContentProvider over one SQLite table, callhistory, in location.db, pairing a current_num with
 * a history_num in each row. Every operation ignores the Uri's path and acts on that table,
 * passing selection, arguments and values straight to SQLite.
 */
package com.hi.huluwa.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The numbers called through each watch (columns current_num = the watch, history_num = the
 * number), newest first.
 */
public class LocationDB extends ContentProvider {
	public static final String AUTHORITY = "com.hi.huluwa.provider";
	private static final String TABLE = "callhistory";

	public static final class CallHistoryColumns {
		public static final Uri CallHistory_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// The database opens lazily on the first query or write; the table is created on that
		// first open.
		helper = new SQLiteOpenHelper(getContext(), "location.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE
						+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, current_num TEXT, history_num TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// With no sortOrder, rows come back by _id descending, i.e. latest insert first, since
		// AUTOINCREMENT ids only grow.
		return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null,
				sortOrder == null ? "_id DESC" : sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(TABLE, null, values);
		// SQLiteDatabase.insert returns -1 when the row fails, giving a Uri ending in /-1.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// A null selection deletes every row; the result is the number of rows removed.
		return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.huluwa.callhistory";
	}
}
