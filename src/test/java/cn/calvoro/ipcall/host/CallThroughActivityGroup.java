/*
 * Host glue (test scope): replaces Robolectric's fake ShadowActivityGroup so that ActivityGroup's
 * own code runs (it hands its lifecycle to its LocalActivityManager). Listed in
 * robolectric.properties (shadows=).
 */
package cn.calvoro.ipcall.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(ActivityGroup.class)
public class CallThroughActivityGroup extends ShadowActivity {
}
