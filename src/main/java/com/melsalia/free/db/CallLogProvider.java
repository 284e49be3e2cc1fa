/*
 * Backs one SQLite table with a content provider. Each entry point first checks the URI with
 * match, then works through the DatabaseHelper that onCreate builds. Query cursors watch
 * CALLLOG_URI, and insert and delete notify it, so open cursors reload after each change. Update
 * is not offered.
 */
package com.melsalia.free.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.melsalia.free.api.SipManager;

/**
 * Serves the call history, table calllogs of "com.melsalia.free.db", at SipManager.CALLLOG_URI.
 * Every change is notified on CALLLOG_URI, so the history tab's loader reloads.
 */
public class CallLogProvider extends ContentProvider {
	private static final String TABLE = "calllogs";
	private static final int CALLLOGS = 1;
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Only the bare table path matches; a URI with an id appended, like the one insert
		// returns, is refused by match.
		URI_MATCHER.addURI(SipManager.AUTHORITY, TABLE, CALLLOGS);
	}

	private DatabaseHelper mOpenHelper;

	/**
	 * bbdd_beeztel opens the same file at the same version, and its onCreate doesn't make calllogs,
	 * so the table is made on every open too.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// onUpgrade is empty, so raising this number changes no table; calllogs comes only
			// from createTable.
			super(context, "com.melsalia.free.db", null, 32);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTable(db);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			createTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		private void createTable(SQLiteDatabase db) {
			// The columns of android.provider.CallLog.Calls that the history reads, the account, and
			// the two that bbdd_beeztel adds.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "name TEXT,numberlabel TEXT,numbertype TEXT,duration INTEGER,date INTEGER,new INTEGER,"
					+ "number TEXT,type INTEGER,account_id INTEGER,id_contact TEXT,havePhoto TEXT DEFAULT 0);");
		}
	}

	@Override
	public boolean onCreate() {
		// The database file is not opened here, only on the first getReadableDatabase or
		// getWritableDatabase call.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		match(uri);
		return "vnd.android.cursor.dir/vnd.melsalia.calllog";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		match(uri);
		Cursor c = mOpenHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
		// The cursor watches CALLLOG_URI whatever URI was queried, matching where insert and
		// delete notify.
		c.setNotificationUri(getContext().getContentResolver(), SipManager.CALLLOG_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		match(uri);
		long id = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
		// SQLiteDatabase.insert gives -1 on failure; then no URI is returned and nothing is
		// notified.
		if (id < 0) {
			return null;
		}
		notifyChange();
		return ContentUris.withAppendedId(SipManager.CALLLOG_URI, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		match(uri);
		int count = mOpenHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
		// Notifies even when no row was deleted.
		notifyChange();
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	private static void match(Uri uri) {
		if (URI_MATCHER.match(uri) == UriMatcher.NO_MATCH) {
			// An unknown URI throws instead of returning null or 0.
			throw new IllegalArgumentException("URI desconocida: " + uri);
		}
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(SipManager.CALLLOG_URI, null);
	}
}
