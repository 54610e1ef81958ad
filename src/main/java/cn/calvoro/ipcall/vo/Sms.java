/*
 * Describes one SMS as both a Db.DbEntity for table Sms and a Serializable object. The recipients
 * array smsPeople has no column of its own; getSql lists cacheSmsPeople, a string form of the
 * recipients, in its place. sendDate is declared as an INTEGER column, with sendDateStr as a
 * String column beside it.
 */
package cn.calvoro.ipcall.vo;

import cn.calvoro.ipcall.db.Db;

import java.io.Serializable;
import java.util.Date;

public class Sms implements Db.DbEntity, Serializable {

	private static final long serialVersionUID = 7451463714690155787L;

	long _id;

	SmsPeople[] smsPeople;
	// 便于存入数据库需要转一下
	String cacheSmsPeople;
	String content;
	String sign;
	/**
	 * Kept as a Date on the object, although its column in getSql is typed INTEGER. sendDateStr
	 * carries a text form alongside it.
	 */
	Date sendDate;
	String sendDateStr;

	// 以下实现自Db.DbEntity的getTableName()、getSql()
	@Override
	public String getTableName() {
		return "Sms";
	}

	@Override
	public String[][] getSql() {
		return new String[][] { { "_id", "INTEGER PRIMARY KEY" },
				{ "cacheSmsPeople", "String" }, { "content", "String" },
				{ "sign", "String" }, { "sendDate", "INTEGER" },
				{ "sendDateStr", "String" } };
	}

	public String getSendDateStr() {
		return sendDateStr;
	}

	public void setSendDateStr(String sendDateStr) {
		this.sendDateStr = sendDateStr;
	}

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public SmsPeople[] getSmsPeople() {
		return smsPeople;
	}

	public void setSmsPeople(SmsPeople[] smsPeople) {
		this.smsPeople = smsPeople;
	}

	public String getCacheSmsPeople() {
		return cacheSmsPeople;
	}

	public void setCacheSmsPeople(String cacheSmsPeople) {
		this.cacheSmsPeople = cacheSmsPeople;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public Date getSendDate() {
		return sendDate;
	}

	public void setSendDate(Date sendDate) {
		this.sendDate = sendDate;
	}
}
