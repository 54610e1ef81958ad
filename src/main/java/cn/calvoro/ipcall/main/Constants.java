/*
 * Collects fixed string keys, one action-style name and small int codes in a holder with a
 * package-private constructor. Only the two DIAL_TITLT_ANIM entries are not final, so code could
 * reassign them at runtime.
 */
package cn.calvoro.ipcall.main;

public final class Constants {
	Constants() {
	}

	public static final String SHORT_CUT = "shortcut";
	public static final String SHORT_CUTS = "shortcuts";

	public static final int COMMON = 0;

	public static final String INFOR_KEY = "charge_infor";
	public static final String TITLE_KEY = "charge_title";
	public static final String TYPE_KEY = "charge_type";
	public static final String MORE_CHARGE_URL = "more_charge_url";
	public static final String alipay_KEY = "alipaykey";
	public static final int alipay = 1;
	public static final int requestCode = 0;
	public static final int resultCode = 1;

	public static String DIAL_TITLT_ANIM_OPEN = "dial_title_anim_open";
	public static String DIAL_TITLT_ANIM_CLOSE = "dial_title_anim_close";

	public static final String DIAL_NUMBER_TEXT = "number";
	public static final String DIAL_NUMBER_TEXT_CHANGE = "cn.calvoro.ipcall.dial.change";

	public static final String RECOVERY_PRIOR_SPINNER_ITEM = "recovery.prior.spinner.item";
	
	public static final String INTENT_DATA_SMS = "INTENT_DATA_SMS";
	
	public static final String HTC200_IMSI = "460030911111111";
}
