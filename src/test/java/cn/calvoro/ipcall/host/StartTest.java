/*
 * Runs the app's first and second start on a fresh Host for each test. The first start goes from
 * the welcome screen to a main screen that has a dial tab and a guide on top. It then waits for
 * the stored account and for one notification. After every screen is closed, the second start must
 * show only the welcome and main screens. The find helper looks up a live activity by type for
 * these checks.
 */
package cn.calvoro.ipcall.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.calvoro.ipcall.activity.DialActivity;
import cn.calvoro.ipcall.activity.GuideActivity;
import cn.calvoro.ipcall.activity.MainActivity;
import cn.calvoro.ipcall.activity.WelcomeActivity;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.util.Strings;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	Host host;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own host, and tearDown stops it again.
		host = Host.start();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void firstStartShowsMainScreenAndRegistersTheDevice() {
		// a device whose list of running processes lacks the app's own
		shadowOf(host.app.getSystemService(ActivityManager.class)).setProcesses(new ArrayList<>());
		// Calls the application's onCreate by hand after the process list is set, so its start-up
		// code runs against the emptied list.
		host.app.onCreate();
		host.launch();
		assertTrue(host.shown.get(0) instanceof WelcomeActivity);
		assertTrue(host.until(() -> find(MainActivity.class) != null, 5_000));
		MainActivity main = find(MainActivity.class);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof DialActivity);
		assertEquals(4, main.getTabWidget().getTabCount());
		assertTrue(host.top() instanceof GuideActivity);
		assertNull(find(WelcomeActivity.class));

		// The bound number gets a 30 s wait, longer than the screen changes; the uid and password
		// must be set by then too.
		assertTrue(host.until(() -> Strings.notEmpty(UserSetting.getBindnum()), 30_000));
		assertFalse(Strings.isEmpty(UserSetting.getUid()));
		assertFalse(Strings.isEmpty(UserSetting.getPwd()));
		assertEquals(Host.PHONE_NUMBER, UserSetting.getBindnum());
		NotificationManager nm = host.app.getSystemService(NotificationManager.class);
		assertTrue(host.until(() -> shadowOf(nm).size() == 1, 5_000));

		// the user closes the guide (and the welcome), leaves the app and starts it again: only the
		// splash and the main screen show
		host.finishAbove(main);
		// Marks where the second start's screens begin in host.shown, so only those are compared.
		int from = host.shown.size();
		host.finishAbove(null);
		host.launch();
		host.settle(10_000);
		List<Class<?>> shown = new ArrayList<>();
		for (Activity a : host.shown.subList(from, host.shown.size())) {
			shown.add(a.getClass());
		}
		assertEquals(List.of(WelcomeActivity.class, MainActivity.class), shown);
	}

	/**
	 * Returns the first live activity of type c in the order host.activities() gives them, or null
	 * when none is live. The isInstance check covers the unchecked cast.
	 */
	@SuppressWarnings("unchecked")
	<T extends Activity> T find(Class<T> c) {
		for (Activity a : host.activities()) {
			if (c.isInstance(a)) {
				return (T) a;
			}
		}
		return null;
	}
}
