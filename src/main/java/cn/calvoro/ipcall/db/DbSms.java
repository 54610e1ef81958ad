/*
 * Stores Sms records and their SmsPeople recipients in the shared database from Db.getInstance.
 * add writes one message and all its recipients in a single transaction, linking each recipient
 * through smsId, while the delete and cursor methods work on the Sms table alone. No exceptions
 * are caught here.
 */
package cn.calvoro.ipcall.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.calvoro.ipcall.vo.Sms;
import cn.calvoro.ipcall.vo.SmsPeople;

public class DbSms {

	private Db db;

	public DbSms(Context context) {
		db = Db.getInstance(context);
	}

	public boolean add(Sms entity) {
		SQLiteDatabase sqlDb = db.getWritableDatabase();
		// The transaction makes add all-or-nothing: without setTransactionSuccessful,
		// endTransaction rolls back the message row as well as any recipients already inserted.
		sqlDb.beginTransaction();

		long row = sqlDb.insert(entity.getTableName(), null,
				getContentValuesFromEntity(entity));
		boolean success = true;
		if (row > 0) {
			// Read on the same connection inside the transaction, so it gives the id of the Sms
			// row just inserted.
			Cursor cur = sqlDb.rawQuery("select LAST_INSERT_ROWID() ", null);
			cur.moveToFirst();
			long id = cur.getLong(0);
			cur.close();
			SmsPeople people[] = entity.getSmsPeople();

			for (SmsPeople item : people) {
				// Each recipient gets the message's id; the first failed insert stops the loop and
				// fails the whole add.
				item.setSmsId(id);
				if (sqlDb.insert(item.getTableName(), null,
						getContentValuesFromEntity(item)) < 0) {
					success = false;
					break;
				}
			}
		} else {
			success = false;
		}
		if (success)
			sqlDb.setTransactionSuccessful();
		sqlDb.endTransaction();
		return success;
	}

	private ContentValues getContentValuesFromEntity(SmsPeople entity) {
		ContentValues cv = new ContentValues();
		cv.put("smsId", entity.getSmsId());
		cv.put("num", entity.getNum());
		cv.put("name", entity.getName());
		cv.put("systemId", entity.getSystemId());
		return cv;
	}

	private ContentValues getContentValuesFromEntity(Sms entity) {
		ContentValues cv = new ContentValues();
		cv.put("cacheSmsPeople", entity.getCacheSmsPeople());
		cv.put("content", entity.getContent());
		cv.put("sign", entity.getSign());
		// Stored as epoch milliseconds, or null when no send date is set.
		cv.put("sendDate",
				entity.getSendDate() == null ? null : entity.getSendDate()
						.getTime());
		cv.put("sendDateStr", entity.getSendDateStr());
		return cv;
	}

	public boolean del(long _id) {
		SQLiteDatabase sqlDb = db.getWritableDatabase();
		int row = sqlDb.delete(new Sms().getTableName(), "_id=" + _id, null);
		// False when no row matched; delAll below likewise returns false on an empty table.
		if (row >= 1) {
			return true;
		}
		return false;
	}

	public boolean delAll() {
		SQLiteDatabase sqlDb = db.getWritableDatabase();
		int row = sqlDb.delete(new Sms().getTableName(), null, null);
		if (row >= 1) {
			return true;
		}
		return false;
	}

	/**
	 * Newest first by _id; the caller must close the cursor.
	 */
	public Cursor getCursor() {
		return db.getReadableDatabase().query(new Sms().getTableName(),
				null, null, null, null, null, "_id desc");
	}
}
