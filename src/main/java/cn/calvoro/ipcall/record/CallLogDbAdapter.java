/*
 * Wraps a helper for the "calllog.db" database at version 1; open gets a writable handle and close
 * releases it.
 */
package cn.calvoro.ipcall.record;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own call-log database, opened at start and closed at the end.
 */
public class CallLogDbAdapter {

	private final SQLiteOpenHelper mHelper;

	private SQLiteDatabase mDb;

	public CallLogDbAdapter(Context context) {
		mHelper = new SQLiteOpenHelper(context, "calllog.db", null, 1) {

			// Creates no tables, so a new database starts empty.
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * Returns this so construction and open can be chained; getWritableDatabase throws if the file
	 * cannot be opened.
	 */
	public CallLogDbAdapter open() throws SQLException {
		mDb = mHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mHelper.close();
	}
}
