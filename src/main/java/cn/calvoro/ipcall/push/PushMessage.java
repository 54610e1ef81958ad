/*
 * Parses one push payload into its version, id, sip and optional pull and notify sections, and
 * describes the table it maps to. Constructing from a string does all parsing up front; each
 * lookup failure is logged and leaves a default.
 */
package cn.calvoro.ipcall.push;

import cn.calvoro.ipcall.db.Db;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage implements Db.DbEntity {

	
	public long _id;
	
	public String mVersion;
	public String mId;
	private JSONObject mJson;
	public JSONObject mPullJson = null,mNotifyJson = null;

	public String mSip = null;

	public Pull pull=null;
	public Notify notify=null;
	/**
	 * Pull timing settings; the defaults are no delay, 3 retries and 10000 ms wait. Seconds in the
	 * JSON are stored as milliseconds.
	 */
	class Pull{
		private JSONObject json;
		private int delay=0;
		private int retry=3;
		private int wait=10*1000;
 
		private Pull() {
			
		}
		public Pull(JSONObject subJson) {
			try{
			json = subJson;
			// Keys are read in order and an exception stops the rest. Example:
			// {"delay":2,"retry":5} gives delay 2000 and retry 5, and wait keeps 10000 because
			// reading "wait" throws.
			delay =  json.getInt("delay")*1000;
			retry = json.getInt("retry");
			wait =  json.getInt("wait")*1000;
		}catch(JSONException e){
			e.printStackTrace();
		}catch(NumberFormatException numbere){
			numbere.printStackTrace();
		}
		}
		public int getDelay(){
			return delay;
		}
		public int getRetry(){
			return retry;
		}
		public int getWait(){
			return wait;
		}
		public void setDelay(int delay) {
			this.delay = delay;
		}
		public void setRetry(int retry) {
			this.retry = retry;
		}
		public void setWait(int wait) {
			this.wait = wait;
		}
		public String toString() {
			return "Pull [json=" + json + ", delay=" + delay + ", retry="
					+ retry + ", wait=" + wait + "]";
		}
		
	}
	
	/**
	 * Gives an empty message a Pull with default timings.
	 */
	public PushMessage() {
		pull = new Pull();
	}
	
	/**
	 * If the string is not JSON, every field stays null; pull and notify stay null when their
	 * sections are absent.
	 */
	public PushMessage(String str) {
		
		if (initJSONObject(str)){
			mVersion = getString("v");
			mId = getString("pushid");
			mPullJson = getJSONObject("pull");
			mNotifyJson = getJSONObject("notify");
			mSip = getString("sip");
			
			if(mPullJson!=null){
				pull = new Pull(mPullJson);
			}
			
			if(mNotifyJson!=null){
				notify = new Notify(mNotifyJson);
			}
			
			if (mSip != null)
				System.out.println("siptest ======> " + mSip);
		}
	}
	
	private boolean initJSONObject(String str) {
		try {
			mJson = new JSONObject(str);
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}
		
	/**
	 * Returns "" for a missing key, while getJSONObject returns null, so the string fields are
	 * non-null whenever parsing succeeded.
	 */
	private String getString(String key) {
		String value = "";
		try {
			value = mJson.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}
	
	private JSONObject getJSONObject(String key) {
		JSONObject object = null;
		try {
			object = mJson.getJSONObject(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	@Override
	public String toString() {
		return "PushMessage [json=" + mJson + "]pull"+ pull + mId;
	}
	
	@Override
	public String getTableName() {
		return "PushID";
	}

	/**
	 * Pairs of column name and declared type for the PushID table.
	 */
	@Override
	public String[][] getSql() {
		return new String[][] { { "_id", "INTEGER PRIMARY KEY" }, 
				{ "PushId", "String" }, 
				{ "delay", "int" },
				{ "wait", "int" }, 
				{ "retry", "int" }};
	}

	
}
