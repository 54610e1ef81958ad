/*
 * Plain data holder for one call record: an id, a date, a call type code and a duration, each read
 * and written through a getter and setter pair.
 */
package cn.calvoro.ipcall.record;

import java.util.Date;

public class CallItem {
	long id=0;
	Date date=null;
	int  callTpye=0;
	long duration=0;
	
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public int getCallTpye() {
		return callTpye;
	}
	public void setCallTpye(int callTpye) {
		this.callTpye = callTpye;
	}
	public long getDuration() {
		return duration;
	}
	public void setDuration(long durtion) {
		this.duration = durtion;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	
}
