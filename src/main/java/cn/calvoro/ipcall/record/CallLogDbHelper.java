/*
 * Keeps one shared CallLogDbAdapter in a static field: initialize creates and opens it, getDb
 * hands it out and terminate closes it, so initialize must run first.
 */
package cn.calvoro.ipcall.record;

import android.content.Context;
import android.database.SQLException;

import cn.calvoro.ipcall.util.Exceptions;

public class CallLogDbHelper {
	
	static CallLogDbAdapter mCallLog = null;

	public static void initialize(Context context) {
		mCallLog = new CallLogDbAdapter(context);
		// An SQLException from open is swallowed, and the field keeps the adapter that was not
		// opened.
		try {
			mCallLog = mCallLog.open();
		} catch (SQLException e) {
			Exceptions.ignore(e);
		}
	}

	public static void terminate() {
		mCallLog.close();
	}

	public static CallLogDbAdapter getDb() {
		return mCallLog;
	}

}
