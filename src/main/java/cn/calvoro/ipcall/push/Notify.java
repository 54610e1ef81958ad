/*
 * Builds a push notification either from explicit values or from a JSON object, then posts it
 * after a delay with a tap target chosen from its jump key. startNotify checks the notification,
 * keeps the context in a static field and schedules a one-shot Timer whose thread calls
 * SetNotifitionsByJump. That synchronized method rebuilds two lookup tables and picks one of four
 * posting helpers: a MainActivity tab, another activity, a web URL, or a notification with no
 * target. Notification ids come from a static counter that the JSON constructor loads from
 * Settings and that is written back after each dispatch.
 */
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

	/**
	 * Milliseconds until posting; the JSON constructor converts from seconds, while the
	 * four-argument constructor stores the value as given.
	 */
	private int delay = 0;
	private String title = null;
	private String body = null;
	private String jump = null;
	private String url = null;
	private JSONObject json;

	private static Map<String, Class<?>> mActivityMap;

	private static ArrayList<String> mMainActivityList;

	private static Context mContext;

	/**
	 * Next notification id, shared by all instances; each posting helper uses it and then
	 * increments it.
	 */
	private static int mNotifitionId = 1;

	public Notify(String body, String title, int delay, String jump) {
		this.body = body;
		this.title = title;
		this.delay = delay;
		this.jump = jump;
	}

	/**
	 * The keys are read in order, so if one required key (body, title, delay) is missing the
	 * JSONException skips the rest and those fields keep their defaults, e.g. a missing title
	 * leaves jump, url and delay unset.
	 */
	public Notify(JSONObject sonJson) {
		mNotifitionId = Settings.getInt("NotifitionId", 1);

		try {
			json = sonJson;
			this.body = json.getString("body");
			this.title = json.getString("title");
			this.jump = json.optString("intent", null);
			this.url = json.optString("url", null);
			// Seconds to milliseconds, e.g. 5 becomes 5000.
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

	/**
	 * A null notification, an empty body or title, or a negative delay posts nothing; each
	 * accepted call gets its own Timer.
	 */
	public static void startNotify(final Notify pushNotify, Context context) {
		if (pushNotify == null || Strings.isEmpty(pushNotify.body)
				|| Strings.isEmpty(pushNotify.title) || pushNotify.delay < 0) {
			return;
		}

		mContext = context;

		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				SetNotifitionsByJump(pushNotify);
				// Cancelling after the single run ends the timer's background thread instead of
				// leaving it waiting for more tasks.
				timer.cancel();
			}
		}, pushNotify.getDelay());

	}

	/**
	 * Synchronized so timers firing together do not interleave updates to the shared id counter; a
	 * jump missing from the map, including null, falls through to the web check and then to the
	 * targetless notification.
	 */
	private synchronized static void SetNotifitionsByJump(final Notify pushNotify) {
		initActivityList();
		initMainActivityList();

		Class<?> act = mActivityMap.get(pushNotify.getJump());
		if (act != null) {

			if (act.equals(MainActivity.class)) {
				// The tab index is the jump's position in the list: dial 0, contact 1, charge 2,
				// setting 3.
				SetNotifitionsToMain(pushNotify.getTitle(), pushNotify.getBody(),
						mMainActivityList.indexOf(pushNotify.getJump()));
			} else {
				SetNotifitions(pushNotify.getTitle(), pushNotify.getBody(), act);
			}
		} else {
			if ("web".equals(pushNotify.getJump())) {
				SetNotifitionsTourl(pushNotify.getTitle(), pushNotify.getBody(),
						pushNotify.getUrl());
			} else {
				SetNotifitions(pushNotify.getTitle(), pushNotify.getBody());
				Log.i("see", "No define such Activity");
			}
		}

		// Saved even when the helper posted nothing, so the next JSON-built Notify starts from the
		// current counter.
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
		mActivityMap = new HashMap<String, Class<?>>();
		mActivityMap.put("charge", MainActivity.class);
		mActivityMap.put("dial", MainActivity.class);
		mActivityMap.put("contact", MainActivity.class);
		mActivityMap.put("setting", MainActivity.class);
	}

	private static void SetNotifitions(String title, String body, Class<?> act) {
		Intent actIntent = new Intent();
		actIntent.setClass(mContext, act);
		actIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The empty-text check comes after the intent is built; returning here skips the
		// increment, so the id is not consumed.
		if (title.length() < 1 || body.length() < 1)
			return;
		Notifications.show(mContext, title, body, actIntent, mNotifitionId++);
	}

	private static void SetNotifitionsToMain(String title, String body, int tab) {
		Intent tabIntent = new Intent();
		// The tab index travels as URI data, e.g. "tab:2" for the charge jump.
		tabIntent.setData(Uri.parse("tab:" + tab));
		tabIntent.setClass(mContext, MainActivity.class);
		Notifications.show(mContext, title, body, tabIntent, mNotifitionId++);
	}

	private static void SetNotifitionsTourl(String title, String msg,
			String url) {
		Uri uri = Uri.parse(url);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);

		Notifications.show(mContext, title, msg, it, mNotifitionId++);
	}

	private static void SetNotifitions(String title, String msg) {
		// An intent with no component or action, so the notification has no specific tap target.
		Intent emptyIntent = new Intent();
		Notifications.show(mContext, title, msg, emptyIntent, mNotifitionId++);
	}
}
