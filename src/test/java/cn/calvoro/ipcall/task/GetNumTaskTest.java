/*
 * Robolectric tests of GetNumTask, which obtains the phone number bound to the account. setUp
 * clears the stored uid, password, bound number and attempt count, then starts a stub backend. The
 * first test replays what registration stores and answers the task's SMS as a given phone. The
 * second starts on the last attempt and checks that the listener is told exactly once, on the main
 * thread. The listener only counts calls, so each test drives the main looper itself.
 */
package cn.calvoro.ipcall.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import android.app.Application;
import android.os.Looper;
import android.telephony.SmsManager;

import cn.calvoro.ipcall.main.Runtimes;
import cn.calvoro.ipcall.main.Settings;
import cn.calvoro.ipcall.proto.Request;
import cn.calvoro.ipcall.proto.Response;
import cn.calvoro.ipcall.proto.Session;
import cn.calvoro.ipcall.setting.AppSetting;
import cn.calvoro.ipcall.setting.UserSetting;
import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class GetNumTaskTest {

	Application app;
	BackendServer backend;
	/**
	 * Atomic because onGetNumFinish may run on a worker thread as well as the main one.
	 */
	final AtomicInteger finished = new AtomicInteger();
	/**
	 * Counts listener calls that did not run on the main looper; the second test requires this to
	 * stay 0.
	 */
	final AtomicInteger offMainThread = new AtomicInteger();

	GetNumTask.Listener listener = new GetNumTask.Listener() {
		public void onGetNumFinish() {
			finished.incrementAndGet();
			if (!Looper.getMainLooper().isCurrentThread()) {
				offMainThread.incrementAndGet();
			}
		}
	};

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Runtimes.init(app);
		Settings.init(app);
		UserSetting.init();
		UserSetting.putUid("");
		UserSetting.putPwd("");
		UserSetting.putBindnum("");
		AppSetting.setNumTimes(0);
		backend = BackendServer.startAsProxy();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/**
	 * Runs up to 300 rounds of about 100 ms each (roughly 30 s). Each round idles the main looper
	 * so callbacks posted there can run, and the loop stops at the first finish.
	 */
	void waitUntilFinished() throws InterruptedException {
		for (int i = 0; i < 300 && finished.get() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	@Test
	public void numberComesBackAfterTheRegistrationSms() throws Exception {
		// What RegisterTask keeps from the regauto reply before it starts the task.
		Response reg = Session.post(Request.create().putReq("t", "regauto").putReq("token", ""));
		AppSetting.markNeedNum(true);
		AppSetting.setNumPrio(reg.getResp("prio"));
		AppSetting.setNumSms(reg.getResp("sms"));

		new GetNumTask(app).execute(listener);

		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Polls for up to about 5 s until the task has sent its registration SMS.
		for (int i = 0; i < 100 && sms.getLastSentTextMessageParams() == null; i++) {
			Thread.sleep(50);
		}
		ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
		assertNotNull(sent);
		assertEquals(reg.getResp("sms"), sent.getDestinationAddress());
		// The backend is told this SMS came from 13812345678, and it must accept the text the task
		// sent.
		assertTrue(backend.receiveSms("13812345678", sent.getText()));

		waitUntilFinished();
		assertEquals(1, finished.get());
		// On success the task stores the bound number and the regauto account, and it clears the
		// need-number flag.
		assertEquals("13812345678", UserSetting.getBindnum());
		assertEquals(reg.getResp("uid"), UserSetting.getUid());
		assertEquals(reg.getResp("pwd"), UserSetting.getPwd());
		assertFalse(AppSetting.isNeedNum());
	}

	@Test
	public void lastAttemptNotifiesOnceOnTheMainThread() throws Exception {
		AppSetting.markNeedNum(true);
		AppSetting.setNumPrio(GetNumTask.GET_NUM_SMS);
		// With the attempt count already at 3, this run is the last attempt for the SMS method.
		AppSetting.setNumTimes(3);

		new GetNumTask(app).execute(listener);
		waitUntilFinished();
		// An extra wait and idle after the first finish let any second notification arrive before
		// the count is checked.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, finished.get());
		assertEquals(0, offMainThread.get());
		assertFalse(AppSetting.isNeedNum());
	}
}
