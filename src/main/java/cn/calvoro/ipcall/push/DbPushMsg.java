/*
 * Keeps pending pull requests from push messages in a SQLite table via the shared Db helper, one
 * row per PushId holding the pull's delay, wait and retry values. DistributeMsg adds a row when a
 * push carries pull data and reads all rows to pick the next one. After a failed attempt it writes
 * back a lowered retry count, and it deletes the row once the pull succeeds or runs out of
 * retries.
 */
package cn.calvoro.ipcall.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;

import cn.calvoro.ipcall.db.Db;
import cn.calvoro.ipcall.util.Exceptions;

import java.util.ArrayList;
import java.util.List;

public class DbPushMsg {

	private Db db = null;

	public DbPushMsg(Context context) {
		this.db = Db.getInstance(context);
	}

	/**
	 * 向数据库中增加新消息记录
	 */
	public boolean add(PushMessage entity) {
		boolean result = false;
		try {
			// A row id of -1 from insert means failure; a disk I/O error is swallowed and reported
			// as false.
			long rowid = db.getWritableDatabase().insert(
					entity.getTableName(), null,
					this.getContentValuesFromEntity(entity));
			if (rowid >= 0)
				result = true;
		} catch (SQLiteDiskIOException e) {
			Exceptions.ignore(e);
			result = false;
		}
		return result;
	}
	
	
	public boolean update(PushMessage msg){
		boolean result = false;
		try {
			int row = db.getWritableDatabase().update(msg.getTableName(),
					getContentValuesFromEntity(msg),
					"PushId=?", new String[] { String.valueOf(msg.mId) });
			if (row > 0) {
				result = true;
			}
		} catch (SQLiteDiskIOException e) {
			Exceptions.ignore(e);
		}
		return result;
	}
	
	public boolean del(String  mid){
		 boolean result = true;		
		    try {
			  SQLiteDatabase sqldb = db.getWritableDatabase();
			  int row = sqldb.delete(new PushMessage().getTableName(), "PushId=?", new String[] { String.valueOf(mid) });
			  // No deleted row means the id was not stored, and this is reported as false, the
			  // same as a disk I/O error.
			  if(row < 1) {return false;}
		    } catch (SQLiteDiskIOException e) {
			  Exceptions.ignore(e);
			  result = false;
		    }
		  return result;		
	  }
	
	public List<PushMessage> getAll() {	
		Cursor cursor = db.getReadableDatabase().query(
				new PushMessage().getTableName(), null, null, null, null, null,
				null);
		List<PushMessage> re = new ArrayList<PushMessage>();
		while (cursor.moveToNext()) {
			re.add(getEntityFromCursor(cursor));
		}
		cursor.close();
		return re;
	}
	
	private PushMessage getEntityFromCursor(Cursor cursor) {
		PushMessage entity = new PushMessage();
		entity.mId = cursor.getString(cursor.getColumnIndex("PushId"));
		entity.pull.setDelay(cursor.getInt(cursor.getColumnIndex("delay")));
		entity.pull.setWait(cursor.getInt(cursor.getColumnIndex("wait")));
		entity.pull.setRetry(cursor.getInt(cursor.getColumnIndex("retry")));	
		return entity;
	}

	private ContentValues getContentValuesFromEntity(PushMessage content) {
		ContentValues cv = new ContentValues();
		cv.put("PushId" , content.mId);
		cv.put("delay" , content.pull.getDelay());
		cv.put("wait" ,content.pull.getWait());
		cv.put("retry" , content.pull.getRetry());
		return cv;
	}

}
