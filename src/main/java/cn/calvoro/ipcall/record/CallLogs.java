package cn.calvoro.ipcall.record;

import java.util.ArrayList;

/**
 * The calls of one number in the call log, newest first.
 */
public class CallLogs {
	String name = null;
	String phone = null;
	long contactID = 0;
	ArrayList<CallItem> phoneList = new ArrayList<CallItem>();

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public long getContactID() {
		return contactID;
	}
	public ArrayList<CallItem> getPhoneList() {
		return phoneList;
	}
	public void setPhoneList(ArrayList<CallItem> phoneList) {
		this.phoneList = phoneList;
	}
	/**
	 * Appends, so calls read newest first stay in that order.
	 */
	public void putPhone(CallItem item) {
		phoneList.add(item);
	}
}
