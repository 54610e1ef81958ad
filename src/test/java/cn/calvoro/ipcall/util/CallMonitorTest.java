/*
 * Drives the telephony call state through Robolectric's shadow and records which
 * CallMonitor.Listener callbacks fire after listenAndAnswer.
 */
package cn.calvoro.ipcall.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.calvoro.ipcall.main.Settings;

@RunWith(RobolectricTestRunner.class)
public class CallMonitorTest {

	@Test
	public void reportsTheServersCallAnsweredThenEnded() {
		Context ctx = RuntimeEnvironment.getApplication();
		Settings.init(ctx);
		final List<String> reports = new ArrayList<String>();
		new CallMonitor(ctx).listenAndAnswer(new CallMonitor.Listener() {
			public void onListenTimeOvered() {
				reports.add("time over");
			}

			public void onCallRingWithoutAnswer() {
				reports.add("no answer");
			}

			public void onCallEnd() {
				reports.add("end");
			}

			public void onCallAnswered() {
				reports.add("answered");
			}
		});
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));

		// A call that rings and then goes off-hook reports only "answered".
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "075500000000");
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals(Arrays.asList("answered"), reports);

		// After the call goes idle, a further ring that returns to idle unanswered must add no
		// report, so the list ends as exactly "answered" then "end".
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "075500000000");
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(Arrays.asList("answered", "end"), reports);
	}
}
