package stub.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;

/**
 * Stand-in for the device's call-log provider (authority call_log), which Robolectric lacks.
 * content://call_log/calls: query in the given order, insert, and delete by the caller's where
 * clause; each change notifies Calls.CONTENT_URI, which the app watches. Backed by in-memory
 * SQLite rows (columns number, name, type, date, duration); the host adds calls with addCall.
 * Register with Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY).
 */
public class CallLogProvider extends ContentProvider {
	static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(CallLog.AUTHORITY, "calls", 1);
	}

	SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, type INTEGER, date INTEGER, duration INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	/** Host side: adds a call (type Calls.INCOMING_TYPE, OUTGOING_TYPE or MISSED_TYPE); returns its id. */
	public long addCall(String number, String name, int type, long date, long duration) {
		ContentValues values = new ContentValues();
		values.put(Calls.NUMBER, number);
		values.put(Calls.CACHED_NAME, name);
		values.put(Calls.TYPE, type);
		values.put(Calls.DATE, date);
		values.put(Calls.DURATION, duration);
		return ContentUris.parseId(insert(Calls.CONTENT_URI, values));
	}

	static void check(Uri uri) {
		if (MATCHER.match(uri) != 1) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		check(uri);
		return db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		check(uri);
		long id = db.insert("calls", null, values);
		getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
		return ContentUris.withAppendedId(Calls.CONTENT_URI, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		check(uri);
		int count = db.delete("calls", selection, selectionArgs);
		getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app does not update calls");
	}
}
