/*
 * Stand-in for the Alipay secure-payment plugin (billing), which the app would find installed on
 * the phone and hand its orders to. It reports the plugin present, and every payment answers not
 * paid (result status 4000) unless a test has called setPayForTest(true).
 */
package cn.calvoro.ipcall.alipay;

import android.content.Context;
import android.os.Handler;

public class MobileSecurePayHelper {

	public static final String STATUS_PAID = "9000";
	public static final String STATUS_NOT_PAID = "4000";

	private static boolean sPay = false;

	public MobileSecurePayHelper(Context context) {
	}

	/** Whether the payment plugin is installed. */
	public boolean detectMobile_sp() {
		return true;
	}

	/**
	 * Pays the order; the result comes to the handler as message "what", its obj the plugin's
	 * result text: resultStatus={status};memo={...};result={order}.
	 */
	public boolean pay(String orderInfo, Handler callback, int what) {
		String status = sPay ? STATUS_PAID : STATUS_NOT_PAID;
		String memo = sPay ? "" : "not paid";
		callback.obtainMessage(what, "resultStatus={" + status + "};memo={" + memo + "};result={"
				+ orderInfo + "}").sendToTarget();
		return true;
	}

	/** Only a test calls this. */
	public static void setPayForTest(boolean pay) {
		sPay = pay;
	}
}
