/*
 * Records one recipient of an SMS as a Db.DbEntity for table SmsPeople, with smsId as an INTEGER
 * column alongside num, name and systemId. The one-number and three-argument constructors fall
 * back to num for name, so name stays non-blank whenever a number is given.
 */
package cn.calvoro.ipcall.vo;

import cn.calvoro.ipcall.db.Db;

import java.io.Serializable;

public class SmsPeople implements Db.DbEntity, Serializable {
	private static final long serialVersionUID = 8956137419821910735L;

	long _id;

	long smsId;
	String num;
	String name;
	long systemId;

	public SmsPeople() {
	};

	public SmsPeople(String num) {
		this.num = num;
		this.name = num;
	}

	public SmsPeople(long systemId, String name, String num) {
		this.systemId = systemId;
		this.name = name;
		this.num = num;
		// A null or whitespace-only name is replaced by num. For example, (5, "  ", "123") gives
		// name "123".
		if (name == null || name.trim().equals(""))
			this.name = num;
	}

	// 以下实现自Db.DbEntity的getTableName()、getSql()
	@Override
	public String getTableName() {
		return "SmsPeople";
	}

	@Override
	public String[][] getSql() {
		return new String[][] { { "_id", "INTEGER PRIMARY KEY" },
				{ "smsId", "INTEGER" }, { "num", "String" },
				{ "name", "String" }, { "systemId", "INTEGER" } };
	}

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public long getSmsId() {
		return smsId;
	}

	public void setSmsId(long smsId) {
		this.smsId = smsId;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSystemId() {
		return systemId;
	}

	public void setSystemId(long systemId) {
		this.systemId = systemId;
	}
}
