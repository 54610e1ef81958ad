/*
 * Host glue (test scope): the device and Android around the app under Robolectric, for the
 * launcher and for tests. start() starts the backend stand-in on a free loopback port (the app
 * reaches it through http.proxyHost/http.proxyPort), registers the contacts and call-log stand-in
 * providers, gives the device a phone number, passes each SMS the app sends to the backend's SMS
 * gateway when that is the addressee (ShadowSmsNetwork), and grants the permissions the manifest
 * asks for (Android grants them at install for the app's target). Then it acts as the activity
 * manager: launch() starts the manifest's launcher activity, and each turn of the main looper
 * (step) builds and shows every activity the app asked for (Robolectric records the requests),
 * pauses and stops the one below, and when an activity finishes, destroys it, hands its result to
 * the activity that asked for it and resumes the one below. The activity on top when a request is
 * seen counts as the one that asked (a tab's activity asks through its TabActivity, which is the
 * one on top); a tab's activity that finishes finishes its group, as finishFromChild does. Each
 * start of one of the app's services is handed to that service, created on its first start, and
 * a service that stops itself is destroyed. Intents for other apps (browser, dialer, installer)
 * are only logged.
 */
package cn.calvoro.ipcall.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityThread;
import android.app.Application;
import android.app.ComponentCaller;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import cn.calvoro.ipcall.db.Db;
import cn.calvoro.ipcall.main.IpcallApp;
import cn.calvoro.ipcall.main.Runtimes;
import cn.calvoro.ipcall.main.Settings;
import cn.calvoro.ipcall.record.CallLogDbHelper;

import stub.backend.BackendServer;
import stub.provider.CallLogProvider;
import stub.provider.ContactsProvider;

public final class Host {
	/** The device's own number (its SIM's line number). */
	public static final String PHONE_NUMBER = "13912345678";
	static final long TURN_MS = 10;
	static final long QUIET_MS = 500;

	static volatile Host current;

	public final Application app = RuntimeEnvironment.getApplication();
	public final BackendServer backend;
	public final ContactsProvider contacts;
	public final CallLogProvider callLog;
	/** What happened, in order: screens shown and closed, SMS passed on, intents for other apps. */
	public final List<String> log = new ArrayList<>();
	/** Every activity the host has shown, in order, closed ones included. */
	public final List<Activity> shown = new ArrayList<>();
	final List<Screen> stack = new ArrayList<>();
	/** The app's running services, by class, with the start id each was last given. */
	final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	final Map<Class<? extends Service>, Integer> lastStart = new LinkedHashMap<>();

	static final class Screen {
		ActivityController<? extends Activity> controller;
		Screen caller;
		int requestCode;
		Intent intent;
		int state;

		Activity activity() {
			return controller.get();
		}
	}

	private Host() throws IOException {
		backend = BackendServer.startAsProxy();
		contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		callLog = Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
		shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(PHONE_NUMBER);
		try {
			String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions;
			if (asked != null) {
				shadowOf(app).grantPermissions(asked);
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sets up the device and the stand-ins; stop() ends them. A device starts the app in a new
	 * process, but Robolectric keeps the app's static fields from one test to the next in the same
	 * JVM: when the app's once-a-process setup (IpcallApp.init, which Application.onCreate skips
	 * after its first run, and the settings it opens) was done for an earlier test's Application,
	 * it is done again for this one.
	 */
	public static Host start() throws IOException {
		Host host = new Host();
		if (Runtimes.getContext() != host.app) {
			CallLogDbHelper.terminate();
			ReflectionHelpers.setStaticField(Db.class, "sInstance", null);
			ReflectionHelpers.setStaticField(IpcallApp.class, "mIsInited", false);
			ReflectionHelpers.setStaticField(Settings.class, "prefer", null);
			IpcallApp.init(host.app);
		}
		current = host;
		return host;
	}

	public void stop() {
		current = null;
		backend.stop();
	}

	/** Called by ShadowSmsNetwork for each text the app sends. */
	static void smsSent(String to, String text) {
		Host host = current;
		if (host != null && BackendServer.GATEWAY.equals(to)) {
			boolean taken = host.backend.receiveSms(PHONE_NUMBER, text);
			host.note("SMS " + PHONE_NUMBER + " -> gateway " + to + (taken ? " (number bound)" : " (not understood)"));
		}
	}

	synchronized void note(String line) {
		log.add(line);
	}

	/** Starts the manifest's launcher activity, as the home screen does, and runs the looper once. */
	public Activity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (intent == null) {
			throw new IllegalStateException("the manifest names no MAIN/LAUNCHER activity");
		}
		show(intent, null, -1);
		step();
		return top();
	}

	/** Starts an activity of the app as if something outside the app asked for it. */
	public Activity open(Intent intent) {
		show(intent, null, -1);
		step();
		return top();
	}

	/**
	 * Turns the device: the top activity takes the new orientation itself where its manifest entry
	 * says so, else Android makes it again from its saved state.
	 */
	public Activity rotate() {
		Configuration c = new Configuration(app.getResources().getConfiguration());
		c.orientation = c.orientation == Configuration.ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_PORTRAIT
				: Configuration.ORIENTATION_LANDSCAPE;
		stack.get(stack.size() - 1).controller.configurationChange(c);
		step();
		return top();
	}

	/** Finishes each activity above base, the top one first, as Back or its own close button would. */
	public void finishAbove(Activity base) {
		for (int i = 0; i < 100 && top() != base && top() != null; i++) {
			top().finish();
			step();
		}
	}

	/** The activity on top, or null when none is left. */
	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
	}

	/** The live activities, bottom first. */
	public List<Activity> activities() {
		List<Activity> list = new ArrayList<>();
		for (Screen s : stack) {
			list.add(s.activity());
		}
		return list;
	}

	/**
	 * One turn: the main looper runs what is due (its clock moving with real time), then the
	 * activities the app asked for are shown and finished ones are closed.
	 */
	public void step() {
		try {
			Thread.sleep(TURN_MS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(TURN_MS));
		boolean changed = true;
		while (changed) {
			changed = startRequested() | startServices() | closeFinished();
			if (changed) {
				ShadowLooper.shadowMainLooper().idle();
			}
		}
	}

	/** Runs turns until the condition holds; false if it did not within timeoutMs. */
	public boolean until(BooleanSupplier condition, long timeoutMs) {
		for (long waited = 0; waited <= timeoutMs; waited += TURN_MS) {
			step();
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs turns until the app's background work is done: no thread is in the app's or the
	 * stand-ins' code and the main looper has nothing due, for half a second; at most timeoutMs.
	 */
	public boolean settle(long timeoutMs) {
		long quiet = 0;
		for (long waited = 0; waited <= timeoutMs; waited += TURN_MS) {
			step();
			quiet = busy() ? 0 : quiet + TURN_MS;
			if (quiet >= QUIET_MS) {
				return true;
			}
		}
		return false;
	}

	boolean busy() {
		if (!ShadowLooper.shadowMainLooper().isIdle()) {
			return true;
		}
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey() == Thread.currentThread() || waitsInLooper(e.getValue())) {
				continue;
			}
			for (StackTraceElement frame : e.getValue()) {
				String c = frame.getClassName();
				if (c.startsWith("cn.calvoro.ipcall.") && !c.startsWith("cn.calvoro.ipcall.host.")
						|| c.startsWith("net.ot24.") || c.startsWith("stub.")) {
					return true;
				}
			}
		}
		return false;
	}

	/** A thread of the app's that waits for messages in its own Looper is idle. */
	static boolean waitsInLooper(StackTraceElement[] stack) {
		for (StackTraceElement frame : stack) {
			if (frame.getClassName().startsWith("cn.calvoro.ipcall.") || frame.getClassName().startsWith("net.ot24.")) {
				return false;
			}
			if (frame.getClassName().equals("android.os.MessageQueue") && frame.getMethodName().equals("nativePollOnce")) {
				return true;
			}
		}
		return false;
	}

	/** The app's activity class an intent starts, or null when it is for another app. */
	static Class<? extends Activity> activityClass(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
			cn = ri == null || ri.activityInfo == null ? null
					: new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
		}
		return appClass(cn, Activity.class);
	}

	static <T> Class<? extends T> appClass(ComponentName cn, Class<T> kind) {
		if (cn == null || !RuntimeEnvironment.getApplication().getPackageName().equals(cn.getPackageName())) {
			return null;
		}
		try {
			return Class.forName(cn.getClassName(), true, Host.class.getClassLoader()).asSubclass(kind);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("no class for " + cn.getClassName(), e);
		}
	}

	/**
	 * Takes each start request from the instrumentation's list with request codes. Robolectric
	 * also keeps every start in the application's list (getNextStartedActivity), which the host
	 * leaves to the tests: read from there, the starts already shown would be shown again.
	 */
	boolean startRequested() {
		boolean any = false;
		while (true) {
			Screen top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
			IntentForResult next = ReflectionHelpers.callInstanceMethod(
					shadowOf(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()),
					"getNextStartedActivityForResult");
			if (next == null) {
				return any;
			}
			any = true;
			show(next.intent, top, next.requestCode);
		}
	}

	/**
	 * Hands each start of one of the app's services to it (onStartCommand), creating it on its
	 * first start; destroys a service that stopped itself (stopSelf, or stopSelf with its last
	 * start id), so that its next start creates it again.
	 */
	boolean startServices() {
		boolean any = false;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; any = true) {
			Class<? extends Service> c = appClass(i.getComponent(), Service.class);
			if (c == null) {
				note("service for another app: " + i);
				continue;
			}
			ServiceController<? extends Service> s = services.get(c);
			if (s == null) {
				s = Robolectric.buildService(c, i).create();
				services.put(c, s);
				lastStart.put(c, 0);
			}
			lastStart.put(c, lastStart.get(c) + 1);
			note("start " + c.getSimpleName());
			s.withIntent(i).startCommand(0, lastStart.get(c));
		}
		for (Class<? extends Service> c : new ArrayList<>(services.keySet())) {
			ShadowService shadow = shadowOf(services.get(c).get());
			if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStart.get(c))) {
				services.remove(c).destroy();
				note("stop " + c.getSimpleName());
				any = true;
			}
		}
		return any;
	}

	void show(Intent intent, Screen caller, int requestCode) {
		Class<? extends Activity> c = activityClass(intent);
		if (c == null) {
			note("for another app: " + intent);
			return;
		}
		Screen same = find(c);
		if (same != null && singleInstance(c, intent, same)) {
			for (int i = stack.size() - 1; stack.get(i) != same; i--) {
				close(stack.get(i));
			}
			if (same.state == ShadowLocalActivityManager.STOPPED) {
				same.controller.restart();
			}
			same.controller.newIntent(intent);
			same.controller.resume();
			same.state = ShadowLocalActivityManager.RESUMED;
			note("new intent to " + c.getSimpleName());
			return;
		}
		Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null && below.state == ShadowLocalActivityManager.RESUMED) {
			below.controller.pause();
			below.state = ShadowLocalActivityManager.PAUSED;
		}
		Screen s = new Screen();
		s.caller = requestCode >= 0 ? caller : null;
		s.requestCode = requestCode;
		s.intent = intent;
		s.controller = Robolectric.buildActivity(c, intent);
		if (s.caller != null) {
			shadowOf(s.activity()).setCallingActivity(s.caller.activity().getComponentName());
		}
		stack.add(s);
		shown.add(s.activity());
		note("show " + c.getSimpleName());
		s.controller.setup();
		s.state = ShadowLocalActivityManager.RESUMED;
		if (below != null && below.state == ShadowLocalActivityManager.PAUSED) {
			below.controller.stop();
			below.state = ShadowLocalActivityManager.STOPPED;
		}
	}

	Screen find(Class<? extends Activity> c) {
		for (Screen s : stack) {
			if (s.activity().getClass() == c && !s.activity().isFinishing()) {
				return s;
			}
		}
		return null;
	}

	boolean singleInstance(Class<? extends Activity> c, Intent intent, Screen same) {
		try {
			ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, c), 0);
			boolean onTop = same == stack.get(stack.size() - 1);
			return info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
					|| info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
					|| (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
							|| (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) && onTop
					|| (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	boolean closeFinished() {
		boolean any = false;
		for (Screen s : stack) {
			if (s.activity() instanceof ActivityGroup && !s.activity().isFinishing()) {
				Activity tab = ((ActivityGroup) s.activity()).getLocalActivityManager().getCurrentActivity();
				if (tab != null && tab.isFinishing()) {
					s.activity().finish();
				}
			}
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (i < stack.size() && stack.get(i).activity().isFinishing()) {
				close(stack.get(i));
				any = true;
			}
		}
		return any;
	}

	void close(Screen s) {
		boolean wasTop = s == stack.get(stack.size() - 1);
		if (s.state == ShadowLocalActivityManager.RESUMED) {
			s.controller.pause();
		}
		stack.remove(s);
		Screen top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (wasTop && top != null && top.state == ShadowLocalActivityManager.STOPPED) {
			top.controller.restart();
			top.state = ShadowLocalActivityManager.PAUSED;
		}
		if (s.caller != null && stack.contains(s.caller)) {
			// as the system does: through the caller's dispatchActivityResult, which hands it to the tab's
			// activity that asked through the caller (ActivityGroup), else to the caller itself
			ReflectionHelpers.callInstanceMethod(s.caller.activity(), "dispatchActivityResult",
					ClassParameter.from(String.class, ShadowChildStart.askedBy(s.intent)),
					ClassParameter.from(int.class, s.requestCode),
					ClassParameter.from(int.class, shadowOf(s.activity()).getResultCode()),
					ClassParameter.from(Intent.class, shadowOf(s.activity()).getResultIntent()),
					ClassParameter.from(ComponentCaller.class, null), ClassParameter.from(String.class, "result"));
		}
		if (wasTop && top != null && top.state == ShadowLocalActivityManager.PAUSED) {
			top.controller.resume();
			top.state = ShadowLocalActivityManager.RESUMED;
		}
		if (s.state >= ShadowLocalActivityManager.PAUSED) {
			s.controller.stop();
		}
		s.controller.destroy();
		s.state = ShadowLocalActivityManager.DESTROYED;
		note("close " + s.activity().getClass().getSimpleName());
	}

	/** The texts an activity shows (its visible TextViews and Buttons, its tabs' screens included). */
	public static List<String> texts(Activity a) {
		List<String> out = new ArrayList<>();
		collect(a.getWindow().getDecorView(), out);
		return out;
	}

	static List<String> collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE || v.getWidth() > 0 && !v.getGlobalVisibleRect(new Rect())) {
			return out;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) {
				out.add(t.toString().trim());
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
		return out;
	}

	/** Draws an activity's window into a PNG (needs GraphicsMode NATIVE for real pixels). */
	public static File screenshot(Activity a, File png) throws IOException {
		View decor = a.getWindow().getDecorView();
		if (decor.getWidth() == 0 || decor.getHeight() == 0) {
			DisplayMetrics dm = a.getResources().getDisplayMetrics();
			decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
		}
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return png;
	}
}
