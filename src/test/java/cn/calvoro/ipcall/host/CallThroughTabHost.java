/*
 * Host glue (test scope): replaces Robolectric's fake ShadowTabHost so that TabHost's own code
 * runs: tab indicators in the TabWidget, and each tab's content, an activity's window for an
 * intent tab, shown in the tab content frame. Listed in robolectric.properties (shadows=).
 */
package cn.calvoro.ipcall.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class CallThroughTabHost extends ShadowViewGroup {
}
