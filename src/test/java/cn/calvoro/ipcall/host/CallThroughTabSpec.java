/*
 * Host glue (test scope): replaces Robolectric's fake TabSpec shadow so that TabHost.TabSpec's own
 * code runs (setIndicator, setContent). Listed in robolectric.properties (shadows=).
 */
package cn.calvoro.ipcall.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class CallThroughTabSpec {
}
