/*
 * Opens the app's single SQLite database and, when it is first created, builds one table per
 * entity from that entity's table name and column list.
 */
package cn.calvoro.ipcall.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.calvoro.ipcall.push.PullMessage;
import cn.calvoro.ipcall.push.PushMessage;
import cn.calvoro.ipcall.vo.Msg;
import cn.calvoro.ipcall.vo.Sms;
import cn.calvoro.ipcall.vo.SmsPeople;

/**
 * The app's one database. Each entity names its table and its columns.
 */
public class Db extends SQLiteOpenHelper {

	public interface DbEntity {

		String getTableName();

		/**
		 * { column name, declared type } pairs.
		 */
		String[][] getSql();
	}

	private static final String NAME = "ipcall.db";

	private static final int VERSION = 1;

	private static Db sInstance;

	/**
	 * Synchronized so that concurrent first calls create one helper; it keeps the application
	 * context, not the context passed in.
	 */
	public static synchronized Db getInstance(Context ctx) {
		if (sInstance == null) {
			sInstance = new Db(ctx.getApplicationContext());
		}
		return sInstance;
	}

	private Db(Context ctx) {
		super(ctx, NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Instances are made here only to read their table names and columns.
		DbEntity[] entities = { new Msg(), new Sms(), new SmsPeople(), new PushMessage(), new PullMessage() };
		for (DbEntity entity : entities) {
			StringBuilder sql = new StringBuilder("CREATE TABLE " + entity.getTableName() + " (");
			String[][] columns = entity.getSql();
			for (int i = 0; i < columns.length; i++) {
				// e.g. {"_pos", "String"} becomes "_pos TEXT", and {"_id", "INTEGER PRIMARY KEY"}
				// passes through unchanged.
				sql.append(i == 0 ? "" : ", ").append(columns[i][0]).append(' ').append(columnType(columns[i][1]));
			}
			db.execSQL(sql.append(')').toString());
		}
	}

	/**
	 * "String" would give a column numeric affinity, which drops a phone number's leading 0.
	 */
	private static String columnType(String type) {
		if ("String".equals(type)) {
			return "TEXT";
		}
		// The Java name "int" maps to INTEGER; any other type string is used as written.
		return "int".equals(type) ? "INTEGER" : type;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
