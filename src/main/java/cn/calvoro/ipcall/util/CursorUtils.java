/*
 * Treats a cursor as empty when it is null or has zero rows.
 */
package cn.calvoro.ipcall.util;

import android.database.Cursor;

public final class CursorUtils {
	CursorUtils(){
		
	}
	public static boolean isEmpty(Cursor cursor){
		return cursor == null || cursor.getCount() == 0;
	}
}
