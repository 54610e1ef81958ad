/*
 * Host glue (test scope): replaces Robolectric's fake ShadowTabActivity so that TabActivity's own
 * code runs (its LocalActivityManager then starts the tabs' activities, see
 * ShadowLocalActivityManager). Listed in robolectric.properties (shadows=).
 */
package cn.calvoro.ipcall.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(TabActivity.class)
public class CallThroughTabActivity extends ShadowActivity {
}
