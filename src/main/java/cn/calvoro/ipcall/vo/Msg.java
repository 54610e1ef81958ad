/*
 * Holds one message as a Db.DbEntity. getTableName names the table Msg, and getSql gives its
 * columns as name/type pairs whose names match the fields _id, ver, head, body, type, whenTime and
 * mNew. The flag mNew is declared as an INTEGER column, while isOpen is absent from the column
 * list and lives only on the object.
 */
package cn.calvoro.ipcall.vo;

import cn.calvoro.ipcall.db.Db;

public class Msg implements Db.DbEntity {
	long _id;
	boolean mNew;

	String ver;
	String head;
	String body;
	String type;
	String whenTime;
	// 是否展开
	boolean isOpen;

	public Msg() {
	}

	public Msg(String ver, String head, String body, String type,
			String whenTime, boolean mNew) {
		this.ver = ver;
		this.head = head;
		this.body = body;
		this.type = type;
		this.whenTime = whenTime;
		this.mNew = mNew;
	}

	// 以下实现自Db.DbEntity的getTableName()、getSql()
	@Override
	public String getTableName() {
		return "Msg";
	}

	/**
	 * Each inner array is {column name, column type}, with _id first as the INTEGER PRIMARY KEY.
	 */
	@Override
	public String[][] getSql() {
		return new String[][] { { "_id", "INTEGER PRIMARY KEY" },
				{ "ver", "String" }, { "head", "String" },
				{ "body", "String" }, { "type", "String" },
				{ "whenTime", "String" }, { "mNew", "INTEGER" } };
	}

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getWhenTime() {
		return whenTime;
	}

	public void setWhenTime(String whenTime) {
		this.whenTime = whenTime;
	}

	public boolean isOpen() {
		return isOpen;
	}

	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean ismNew() {
		return mNew;
	}

	public void setmNew(boolean mNew) {
		this.mNew = mNew;
	}
}
