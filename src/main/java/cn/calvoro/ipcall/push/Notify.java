package cn.calvoro.ipcall.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import cn.calvoro.ipcall.activity.MainActivity;
import cn.calvoro.ipcall.main.Settings;
import cn.calvoro.ipcall.util.Notifications;
import cn.calvoro.ipcall.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Notify {

	private int delay = 0;
	private String title = null;
	private String body = null;
	private String jump = null;
	private String url = null;
	private JSONObject json;

	private static Map<String, Class<?>> mActivitymaMap;

	private static ArrayList<String> mMainActivityList;

	private static Context mContext;

	private static int mNotifitionId = 1;

	public Notify(String body, String title, int delay, String jump) {
		this.body = body;
		this.title = title;
		this.delay = delay;
		this.jump = jump;
	}

	public Notify(JSONObject sonJson) {
		mNotifitionId = Settings.getInt("NotifitionId", 1);

		try {
			json = sonJson;
			this.body = json.getString("body");
			this.title = json.getString("title");
			this.jump = json.optString("intent", null);
			this.url = json.optString("url", null);
			this.delay = json.getInt("delay") * 1000;

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public int getDelay() {
		return delay;
	}

	public String getBody() {
		return body;
	}

	public String getTitle() {
		return title;
	}

	public String getJump() {
		return jump;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		return "Notify [delay=" + delay + ", title=" + title + ", body="
				+ body + ", jump=" + jump + "]";
	}

	public static void startNotify(final Notify instant, Context context) {
		if (instant == null || Strings.isEmpty(instant.body)
				|| Strings.isEmpty(instant.title) || instant.delay < 0) {
			return;
		}

		mContext = context;

		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				SetNotifitionsByJump(instant);
				timer.cancel();
			}
		}, instant.getDelay());

	}

	private synchronized static void SetNotifitionsByJump(final Notify instant) {
		initActivityList();
		initMainActivityList();

		Class<?> act = mActivitymaMap.get(instant.getJump());
		if (act != null) {

			if (act.equals(MainActivity.class)) {
				SetNotifitionsToMain(instant.getTitle(), instant.getBody(),
						mMainActivityList.indexOf(instant.getJump()));
			} else {
				SetNotifitions(instant.getTitle(), instant.getBody(), act);
			}
		} else {
			if ("web".equals(instant.getJump())) {
				SetNotifitionsTourl(instant.getTitle(), instant.getBody(),
						instant.getUrl());
			} else {
				SetNotifitions(instant.getTitle(), instant.getBody());
				Log.i("see", "No define such Activity");
			}
		}

		Settings.putInt("NotifitionId", mNotifitionId);
	}

	private static void initMainActivityList() {
		mMainActivityList = new ArrayList<String>();
		mMainActivityList.add("dial");
		mMainActivityList.add("contact");
		mMainActivityList.add("charge");
		mMainActivityList.add("setting");
	}

	private static void initActivityList() {
		mActivitymaMap = new HashMap<String, Class<?>>();
		mActivitymaMap.put("charge", MainActivity.class);
		mActivitymaMap.put("dial", MainActivity.class);
		mActivitymaMap.put("contact", MainActivity.class);
		mActivitymaMap.put("setting", MainActivity.class);
	}

	private static void SetNotifitions(String title, String body, Class<?> act) {
		Intent actIntent = new Intent();
		actIntent.setClass(mContext, act);
		actIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (title.length() < 1 || body.length() < 1)
			return;
		Notifications.show(mContext, title, body, actIntent, mNotifitionId++);
	}

	private static void SetNotifitionsToMain(String title, String body, int tab) {
		Intent tmpinent = new Intent();
		tmpinent.setData(Uri.parse("tab:" + tab));
		tmpinent.setClass(mContext, MainActivity.class);
		Notifications.show(mContext, title, body, tmpinent, mNotifitionId++);
	}

	private static void SetNotifitionsTourl(String title, String msg,
			String url) {
		Uri uri = Uri.parse(url);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);

		Notifications.show(mContext, title, msg, it, mNotifitionId++);
	}

	private static void SetNotifitions(String title, String msg) {
		Intent tmpinent = new Intent();
		Notifications.show(mContext, title, msg, tmpinent, mNotifitionId++);
	}
}
