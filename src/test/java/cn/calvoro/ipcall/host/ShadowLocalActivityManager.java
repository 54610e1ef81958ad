/*
 * Host glue (test scope): the part of Android's activity manager that runs a TabActivity's tabs.
 * The real LocalActivityManager starts a tab's activity through ActivityThread.startActivityNow,
 * which fails under Robolectric; here each tab's activity is built with Robolectric as a child of
 * the group (mParent, mEmbeddedID = the tab's tag), brought up to resumed, and the previous tab's
 * activity is paused. The group's own lifecycle (ActivityGroup's dispatch calls) reaches the tab
 * on show. Listed in robolectric.properties (shadows=).
 */
package cn.calvoro.ipcall.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
	static final int DESTROYED = 0;
	static final int STOPPED = 1;
	static final int PAUSED = 2;
	static final int RESUMED = 3;

	@RealObject
	LocalActivityManager real;

	final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
	final Map<String, Integer> states = new HashMap<>();
	String current;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> child = children.get(id);
		if (child == null) {
			Activity parent = ReflectionHelpers.getField(real, "mParent");
			child = Robolectric.buildActivity(Host.activityClass(intent), intent);
			shadowOf(child.get()).setParent(parent);
			child.create();
			ReflectionHelpers.setField(Activity.class, child.get(), "mParent", parent);
			ReflectionHelpers.setField(Activity.class, child.get(), "mEmbeddedID", id);
			child.start().postCreate(null);
			children.put(id, child);
			states.put(id, PAUSED);
		}
		if (current != null && !current.equals(id)) {
			moveTo(current, PAUSED);
		}
		current = id;
		moveTo(id, RESUMED);
		return child.get().getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current == null ? null : children.get(current).get();
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> child = children.get(id);
		return child == null ? null : child.get();
	}

	@Implementation
	protected void dispatchResume() {
		if (current != null) {
			moveTo(current, RESUMED);
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		if (current != null) {
			moveTo(current, PAUSED);
		}
	}

	@Implementation
	protected void dispatchStop() {
		for (String id : children.keySet()) {
			moveTo(id, STOPPED);
		}
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (String id : new ArrayList<>(children.keySet())) {
			moveTo(id, DESTROYED);
		}
		children.clear();
		current = null;
	}

	/** The tabs' activities that have been started, in the order they were first shown. */
	public List<Activity> children() {
		List<Activity> list = new ArrayList<>();
		for (ActivityController<? extends Activity> child : children.values()) {
			list.add(child.get());
		}
		return list;
	}

	void moveTo(String id, int target) {
		ActivityController<? extends Activity> child = children.get(id);
		int state = states.get(id);
		if (target == RESUMED) {
			if (state == STOPPED) {
				child.restart();
			}
			if (state != RESUMED) {
				child.resume();
			}
		} else {
			if (state == RESUMED) {
				child.pause();
			}
			if (target <= STOPPED && state >= PAUSED) {
				child.stop();
			}
			if (target == DESTROYED && state != DESTROYED) {
				child.destroy();
			}
		}
		states.put(id, target == RESUMED ? RESUMED : Math.min(state, target));
	}
}
