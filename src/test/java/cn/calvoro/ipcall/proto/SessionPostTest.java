/*
 * Robolectric tests that send real requests through Session.post to a stub backend, which setUp
 * starts as a proxy and tearDown stops. setUp initialises Runtimes, Settings and UserSetting
 * before anything is posted, because the request Session builds takes its context from that stored
 * state. One test checks that regauto hands out an account and that a second regauto from the same
 * device returns it again; the other checks the error code for an account the backend does not
 * know.
 */
package cn.calvoro.ipcall.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.net.ConnectivityManager;

import cn.calvoro.ipcall.main.Runtimes;
import cn.calvoro.ipcall.main.Settings;
import cn.calvoro.ipcall.setting.UserSetting;
import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SessionPostTest {

	BackendServer backend;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Runtimes.init(app);
		Settings.init(app);
		UserSetting.init();
		// Each test gets its own backend, and tearDown stops it even when an assertion fails.
		backend = BackendServer.startAsProxy();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void regautoAnswersTheDevicesAccount() throws Exception {
		Response first = Session.post(Request.create().putReq("t", "regauto").putReq("token", ""));
		assertEquals(0, first.getErrCode());
		assertEquals("regauto", first.getResp("t"));
		// The new account is an 8-digit uid with a 6-digit password, and exist "false" marks it as
		// freshly created.
		assertTrue(first.getResp("uid").matches("\\d{8}"));
		assertTrue(first.getResp("pwd").matches("\\d{6}"));
		assertEquals("false", first.getResp("exist"));
		assertEquals("1", first.getResp("prio"));

		// a device with no wifi at all reaches the server too
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// With the wifi entry cleared, the second post must still reach the backend, and the same
		// uid comes back with exist "true".
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		Response again = Session.post(Request.create().putReq("t", "regauto").putReq("token", ""));
		assertEquals(first.getResp("uid"), again.getResp("uid"));
		assertEquals("true", again.getResp("exist"));
	}

	@Test
	public void unknownUidIsAccountNotExist() throws Exception {
		// Nothing registered this uid at the freshly started backend, so the expected answer is
		// error code 2.
		UserSetting.putUid("12345678");
		UserSetting.putPwd("123456");
		Response resp = Session.post(Request.create().putReq("t", "balance"));
		assertEquals(2, resp.getErrCode());
	}
}
