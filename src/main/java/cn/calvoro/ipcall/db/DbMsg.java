/*
 * Stores and reads Msg rows in the table named by Msg.getTableName(), through the shared Db helper
 * taken in the constructor. Writes go through getContentValuesFromEntity and reads through
 * getEntityFromCursor, so the two must name the same columns, with mNew kept as 1 or 0. The write
 * methods turn a SQLiteDiskIOException into a false result, while the read methods let exceptions
 * pass. The cursor from getCursor is left open for the caller; the other queries close their own.
 */
package cn.calvoro.ipcall.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.util.Log;

import cn.calvoro.ipcall.util.Exceptions;
import cn.calvoro.ipcall.vo.Msg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DbMsg {

	private Db db;

	public DbMsg(Context context) {
		db = Db.getInstance(context);
	}

	public boolean add(Msg entity) {
		boolean result = false;
		try {
			SQLiteDatabase sqlDb = db.getWritableDatabase();
			long row = sqlDb.insert(entity.getTableName(), null,
					getContentValuesFromEntity(entity));
			// insert reports failure as -1, so any row id of zero or more counts as success.
			if (row >= 0) {
				result = true;
			}
		} catch (SQLiteDiskIOException e) {
			Exceptions.ignore(e);
			return false;
		}
		return result;
	}

	public boolean del(long _id) {
		boolean result = true;
		try {
			SQLiteDatabase sqlDb = db.getWritableDatabase();
			int row = sqlDb.delete(new Msg().getTableName(), "_id=" + _id, null);
			// False when no row had this _id.
			if (row < 1) {
				result = false;
			}
		} catch (SQLiteDiskIOException e) {
			Exceptions.ignore(e);
			return false;
		}
		return result;
	}

	public boolean delAll() {
		boolean result = true;
		try {
			SQLiteDatabase sqlDb = db.getWritableDatabase();
			int row = sqlDb.delete(new Msg().getTableName(), null, null);
			// An already empty table also gives false, since no rows were removed.
			if (row < 1) {
				result = false;
			}
		} catch (SQLiteDiskIOException e) {
			Exceptions.ignore(e);
			return false;
		}
		return result;
	}
	
	/**
	 * Returns every Msg row; the caller owns the cursor and must close it.
	 */
	public Cursor getCursor() {
		return db.getReadableDatabase().query(
				new Msg().getTableName(), null, null, null, null, null, null);
	}

	public List<Msg> getAll() {
		Cursor cursor = db.getReadableDatabase().query(
				new Msg().getTableName(), null, null, null, null, null, null);
		List<Msg> re = new ArrayList<Msg>();
		while (cursor.moveToNext()) {
			re.add(getEntityFromCursor(cursor));
		}
		cursor.close();
		return re;
	}

	/**
	 * Takes the row of the given type with the highest _id, or returns an empty new Msg when none
	 * match, so the result is never null.
	 */
	public Msg getNew(String type) {
		Cursor cur = db.getReadableDatabase().query(new Msg().getTableName(), null, "type=" + type, null, null, null,
				"_id desc", "1");
		Msg msg = new Msg();
		if (cur.moveToNext()) {
			msg = getEntityFromCursor(cur);
		}
		cur.close();
		return msg;
	}

	public boolean update(Msg msg) {
		boolean result = false;
		try {
			SQLiteDatabase sqlDb = db.getWritableDatabase();
			int row = sqlDb.update(msg.getTableName(),
					getContentValuesFromEntity(msg), "_id=" + msg.get_id(),
					null);
			if (row > 0) {
				result = true;
			}
		} catch (SQLiteDiskIOException e) {
			Exceptions.ignore(e);
		}
		return result;
	}

	/**
	 * _id is not among the values, so update never changes a row's key.
	 */
	private ContentValues getContentValuesFromEntity(Msg entity) {
		ContentValues cv = new ContentValues();
		cv.put("ver", entity.getVer());
		cv.put("head", entity.getHead());
		cv.put("body", entity.getBody());
		cv.put("type", entity.getType());
		cv.put("whenTime", entity.getWhenTime());
		cv.put("mNew", entity.ismNew() ? 1 : 0);
		return cv;
	}

	private Msg getEntityFromCursor(Cursor cursor) {
		Msg entity = new Msg();
		entity.set_id(cursor.getLong(cursor.getColumnIndex("_id")));
		entity.setVer(cursor.getString(cursor.getColumnIndex("ver")));
		entity.setHead(cursor.getString(cursor.getColumnIndex("head")));
		entity.setBody(cursor.getString(cursor.getColumnIndex("body")));
		entity.setType(cursor.getString(cursor.getColumnIndex("type")));
		entity.setWhenTime(cursor.getString(cursor.getColumnIndex("whenTime")));
		// Any stored value other than 1 reads as false, matching the 1 or 0 written by
		// getContentValuesFromEntity.
		entity.setmNew((cursor.getInt(cursor.getColumnIndex("mNew"))) == 1);
		return entity;
	}

	public List<Msg> getAllNotLikeType(String[] type) {
		// Builds one "type not like ?" clause per pattern joined by " and ", e.g. two patterns
		// give "type not like ? and type not like ?", with the array itself as the bound
		// arguments.
		String types = "";
		for (int i = 0; i < type.length; i++) {
			types += "type not like ?";
			if (i != type.length - 1) {
				types += " and ";
			}
		}
		Cursor cursor = db.getReadableDatabase().query(
				new Msg().getTableName(), null, types, type, null, null,
				"_id desc");
		List<Msg> re = new ArrayList<Msg>();
		while (cursor.moveToNext()) {
			re.add(getEntityFromCursor(cursor));
		}
		cursor.close();
		// newest date first
		Collections.sort(re, new Comparator<Msg>() {

			@Override
			public int compare(Msg a, Msg b) {
				int re = 0;
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					// Each run of non-digits becomes '-', so any separators fit the yyyy-MM-dd
					// pattern; parse reads only up to the day and ignores what follows.
					String ad = a.getWhenTime().replaceAll("[^0-9]+", "-");
					String bd = b.getWhenTime().replaceAll("[^0-9]+", "-");
					// b minus a puts later days first; signum turns the long difference into -1, 0
					// or 1. Equal days give 0, and since Collections.sort is stable those keep the
					// _id desc order of the query.
					re = Long.signum(sdf.parse(bd).getTime() - sdf.parse(ad)
							.getTime());
				} catch (Exception e) {
					Exceptions.ignore(e);
					Log.e("DbMsg", "\u8be5\u5347\u7ea7\u4e86");
				}
				return re;
			}
		});
		return re;
	}

	/**
	 * True when at least one row has mNew = 1 and a type that is neither '5' nor '1'.
	 */
	public boolean isNew() {
		Cursor cur = db.getReadableDatabase().query(
				new Msg().getTableName(),
				null,
				"type not like '5' and type not like '1' and mNew = 1 ",
				null, null, null, null, null);
		boolean result = false;
		if (cur.moveToNext()) {
			result = true;
		}
		cur.close();
		return result;
	}

}
