/*
 * Stores pull-message records in a SQLite table through the shared Db helper, reached via a lazily
 * created singleton. Entities are turned into ContentValues for writes and rebuilt from cursor
 * rows for reads, with the _pos column as the lookup key. save() reads the newest row for a
 * position and uses that to choose between update and insert. handleSuccess() uses the same lookup
 * to set the handled flag, and the download task calls it after a resource has been fetched.
 */
package cn.calvoro.ipcall.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;

import cn.calvoro.ipcall.db.Db;
import cn.calvoro.ipcall.util.Exceptions;

import java.util.ArrayList;
import java.util.List;

public class DbPullMessage {

	/**
	 * Created on the first getDbInstance call and reused by every later call, whatever context
	 * that call passes.
	 */
	private static DbPullMessage dbpull= null;
	/**
	 * 数据操作对象
	 */
	private Db db = null;

	private DbPullMessage(Context context) {
		this.db = Db.getInstance(context);
	}

	/**
	 * 访问本对象的入口
	 */
	public static DbPullMessage getDbInstance(Context context) {
		if (dbpull == null) {
			dbpull = new DbPullMessage(context);
		}
		return dbpull;
	}

	/**
	 * 向数据库中增加新消息记录
	 */
	public boolean add(PullMessage entity) {
		System.out.println("new====>"+entity);
		boolean result = false;
		try {
			// insert returns -1 when the row could not be written, so only a non-negative row id
			// counts as success; a disk I/O error is swallowed and also reported as false.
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

	private ContentValues getContentValuesFromEntity(PullMessage content) {
		ContentValues cv = new ContentValues();
		cv.put(PullMessage.POS ,content.getPos());
		cv.put(PullMessage.BEGIN ,content.getBegin());
		cv.put(PullMessage.END ,content.getEnd());
		cv.put(PullMessage.COUNT ,content.getCount());
		cv.put(PullMessage.DISPLAY ,content.getDisplay());
		cv.put(PullMessage.DISPLAYCOUNT,content.getDisplaycount());
		cv.put(PullMessage.TYPE ,content.getType());
		cv.put(PullMessage.FREE ,content.getFree());
		cv.put(PullMessage.BODY ,content.getBody());
		// The handled flag is stored as the text "true" or "false", and getEntityFromCursor hands
		// that text back to setHandlerState(String).
		cv.put(PullMessage.HANDLERSTATE ,String.valueOf(content.isHandlerState()));
		return cv;
	}

	private PullMessage getEntityFromCursor(Cursor cursor) {
		PullMessage entity = new PullMessage();
		entity.setPos(cursor.getString(cursor.getColumnIndex(PullMessage.POS)));
		entity.setBegin(cursor.getString(cursor.getColumnIndex(PullMessage.BEGIN)));
		entity.setEnd(cursor.getString(cursor.getColumnIndex(PullMessage.END)));
		entity.setCount(cursor.getInt(cursor.getColumnIndex(PullMessage.COUNT)));
		entity.setDisplay(cursor.getInt(cursor.getColumnIndex(PullMessage.DISPLAY)));
		entity.setDisplaycount(cursor.getInt(cursor.getColumnIndex(PullMessage.DISPLAYCOUNT)));
		entity.setType(cursor.getInt(cursor.getColumnIndex(PullMessage.TYPE)));
		entity.setFree(cursor.getInt(cursor.getColumnIndex(PullMessage.FREE)));
		entity.setBody(cursor.getString(cursor.getColumnIndex(PullMessage.BODY)));
		entity.setHandlerState(cursor.getString(cursor.getColumnIndex(PullMessage.HANDLERSTATE)));

		return entity;
	}

	public boolean update(PullMessage msg){
		boolean result = false;
		try {
			// Rows are matched on _pos, so every row sharing the message's position is
			// overwritten; the result is true only when at least one row changed.
			int row = db.getWritableDatabase().update(msg.getTableName(),
					getContentValuesFromEntity(msg),
					"_pos=?", new String[] { String.valueOf(msg.getPos()) });
			if (row > 0) {
				result = true;
			}
		} catch (SQLiteDiskIOException e) {
			Exceptions.ignore(e);
		}
		return result;
	}
	  public void save(PullMessage entity) {
		  // getMessageShow returns a blank PullMessage when nothing matches, so a null position on
		  // the result means no stored row, and the entity is inserted instead.
		  PullMessage  pullmsg = getMessageShow(entity.getPos());
		  if (pullmsg.getPos()!=null){
			 
			  update(entity);
		  }else {
			  add(entity);
		  }
	  }
	  
	    public PullMessage getMessageShow(String  pos ){
	    	
	    	// Ordering by _id descending with a limit of 1 makes the loop below run at most once
	    	// and yield the newest row for this position.
	    	Cursor cur= db.getReadableDatabase().query(
	    		new PullMessage().getTableName(), null, "_pos=?", new String[] { String.valueOf(pos) }, null, null,
					"_id desc", "1");
	    	PullMessage msg= new PullMessage();
	    	
	    	while (cur.moveToNext()) msg =getEntityFromCursor(cur);
			cur.close();
	    	return msg;
	    }
	 
	public List<PullMessage> getAll() {	
		Cursor cursor = db.getReadableDatabase().query(
				new PullMessage().getTableName(), null, null, null, null, null,
				null);
		List<PullMessage> re = new ArrayList<PullMessage>();
		while (cursor.moveToNext()) {
			re.add(getEntityFromCursor(cursor));
		}
		cursor.close();
		return re;
	}
	
	//设置表示处理成功
		public void handleSuccess(String pos){
           
			// Reads the newest row for the position, marks it handled and writes it back, keyed by
			// the same position.
			PullMessage msg = dbpull.getMessageShow(pos);
			msg.setHandlerState(true);
			dbpull.update(msg);
		}
}
