/*
 * Host glue (test scope): when an activity embedded in a TabActivity starts another for a result
 * (the group starts it for its child), Android keeps the child's id with the request and the
 * group hands the result to that child (ActivityGroup.dispatchActivityResult). Robolectric keeps no
 * id for such a start; this records it, for Host to pass on with the result. Listed in
 * robolectric.properties (shadows=).
 */
package cn.calvoro.ipcall.host;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Instrumentation.ActivityResult;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

@Implements(Instrumentation.class)
public class ShadowChildStart extends ShadowInstrumentation {
	static final Map<Intent, String> ASKED_BY = Collections.synchronizedMap(new WeakHashMap<Intent, String>());

	/** The id of the tab's activity that started this intent through its group, or null. */
	static String askedBy(Intent intent) {
		return ASKED_BY.get(intent);
	}

	@Override
	@Implementation
	protected ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target,
			Intent intent, int requestCode, Bundle options) {
		String child = target == null ? null : ReflectionHelpers.getField(target, "mEmbeddedID");
		if (child != null) {
			ASKED_BY.put(intent, child);
		}
		return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
	}
}
