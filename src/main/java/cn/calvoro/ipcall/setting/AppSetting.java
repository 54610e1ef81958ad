/*
 * Static accessors that read and write named app settings through Settings, one preference key per
 * constant. Each setting has a getter that supplies a default when the key was never written, and
 * a setter or mark/finish method that stores a new value. The "first" flags default to true and
 * are switched to false by their finish method, so they report true only until that method is
 * first called. Other markers such as the guide, guide-page and shortcut flags start false and are
 * set to true instead.
 */
package cn.calvoro.ipcall.setting;

import cn.calvoro.ipcall.main.Settings;

public class AppSetting {

    /**
     * Stored key strings; changing one makes previously saved values unreachable under the new
     * name.
     */
    static final String firstBootKey = "app_first_boot";
    static final String appVerKey = "app_ver_boot";
    static final String viewGuide = "app_view_guid";
    static final String verUrlkey = "ver_url";
    static final String verMsgkey = "ver_msg";
    static final String verHintkey = "ver_hint";
    static final String callSetKey = "call_set";
    static final String serviceCallKey = "service_call";
    static final String safeKey = "safe_call";
    static final String hideKey = "hide_item";
    static final String updateApnKey = "update_apn";
    static final String needNum = "need_num";
    /**
     * These three constants share their names with the getter methods below; Java keeps fields and
     * methods apart, so Settings calls inside those methods use the strings.
     */
    static final String getNumPrio = "get_num_prio";
    static final String getNumSms = "get_num_sms";
    static final String getNumUrl = "get_num_url";
    static final String numTimes = "get_num_times";
    static final String manuReg = "manu_reg";
    static final String hintKey = "hint_register";
    static final String newInfoKey = "app_new_info";
    static final String guideTimes = "guide_times";

    static final String firstGuideCall = "first_guide_call";
    static final String firstGroupCall = "first_group_call";

    static final String firstGuideHelp = "first_guide_help";

    static final String GroupCallTip = "group_call_tip";

    static final String GuidePage = "guide_page_finish";

    static final String accountFreezeKey = "account_freeze";//账号冻结

    static final String shortcuts = "shortcuts";

    /**
     * Reads true on a fresh install; finishFirstBoot stores false so later launches read false.
     */
    public static boolean isFirstBoot() {
        return Settings.getBoolean(firstBootKey, true);
    }

    public static void finishFirstBoot() {
        Settings.putBoolean(firstBootKey, false);
    }

    public static void putAppVer(String appVer) {
        Settings.putString(appVerKey, appVer);
    }

    public static String getAppVer() {
        // An empty string means no version has been stored yet.
        return Settings.getString(appVerKey, "");
    }

    public static boolean isShortcutCreated() {
        return Settings.getBoolean(shortcuts, false);
    }

    public static void markShortcutCreated() {
        Settings.putBoolean(shortcuts, true);
    }

    public static boolean isGuideViewed() {
        return Settings.getBoolean(viewGuide, false);
    }

    public static void markGuideFinish() {
        Settings.putBoolean(viewGuide, true);
    }


    public static void putVerUrl(String verUrl) {
        Settings.putString(verUrlkey, verUrl);
    }

    public static String getVerUrl() {
        return Settings.getString(verUrlkey, "");
    }


    public static void putVerMsg(String verMsg) {
        Settings.putString(verMsgkey, verMsg);
    }

    public static String getVerMsg() {
        return Settings.getString(verMsgkey, "");
    }

    public static void putVerHint(int times) {
        Settings.putInt(verHintkey, times);
    }

    public static int getVerHint() {
        // Stored as a plain count; 0 when never set.
        return Settings.getInt(verHintkey, 0);
    }

    /**
     * Defaults to true, so StartReceiver intercepts outgoing calls until setCallBoot(false) is
     * stored.
     */
    public static boolean isCallBoot() {
        return Settings.getBoolean(callSetKey, true);
    }

    public static void setCallBoot(boolean isCallBoot) {
        Settings.putBoolean(callSetKey, isCallBoot);
    }

    public static void putServiceCall(String call) {
        Settings.putString(serviceCallKey, call);
    }

    public static String getServiceCall() {
        // The non-empty literal is the value returned until putServiceCall stores one.
        return Settings.getString(serviceCallKey, "012345678900");
    }

    public static void putSafe(String safe) {
        Settings.putString(safeKey, safe);
    }

    public static String getSafe() {
        // Kept as a string rather than a boolean, with "0" as the default text.
        return Settings.getString(safeKey, "0");
    }

    /**
     * Defaults to false; setHide is its only writer here.
     */
    public static boolean hideItem() {
        return Settings.getBoolean(hideKey, false);
    }

    public static void setHide(boolean isHide) {
        Settings.putBoolean(hideKey, isHide);
    }

    public static boolean isUpdateApn() {
        return Settings.getBoolean(updateApnKey, false);
    }

    public static void setUpdateApn(boolean isUpdateApn) {
        Settings.putBoolean(updateApnKey, isUpdateApn);
    }

    public static void markNeedNum(boolean need) {
        Settings.putBoolean(needNum, need);
    }

    public static boolean isNeedNum() {
        return Settings.getBoolean(needNum, false);
    }

    public static void setNumPrio(String prio) {
        Settings.putString(getNumPrio, prio);
    }

    public static String getNumPrio() {
        // A string setting whose default is the text "0", like getSafe.
        return Settings.getString(getNumPrio, "0");
    }

    public static void setNumSms(String sms) {
        Settings.putString(getNumSms, sms);
    }

    public static String getNumSms() {
        return Settings.getString(getNumSms, "");
    }

    public static void setNumUrl(String url) {
        Settings.putString(getNumUrl, url);
    }

    public static String getNumUrl() {
        return Settings.getString(getNumUrl, "");
    }


    /**
     * Shares the int pattern with getguideTimes: 0 until a count is written.
     */
    public static int getNumTimes() {
        return Settings.getInt(numTimes, 0);
    }

    public static void setNumTimes(int value) {
        Settings.putInt(numTimes, value);
    }

    public static boolean isManuReg() {
        return Settings.getBoolean(manuReg, false);
    }

    public static void markManuReg(boolean val) {
        Settings.putBoolean(manuReg, val);
    }

    public static boolean needHint() {
        return Settings.getBoolean(hintKey, false);
    }

    public static void setHint(boolean setHint) {
        Settings.putBoolean(hintKey, setHint);
    }

    public static boolean needNewInfo() {
        return Settings.getBoolean(newInfoKey, true);
    }

    public static void finishNewInfo() {
        Settings.putBoolean(newInfoKey, false);
    }

    public static int getguideTimes() {
        return Settings.getInt(guideTimes, 0);
    }

    public static void setguideTimes(int value) {
        Settings.putInt(guideTimes, value);
    }


    /**
     * getFirstCall, isGroupCall, isFirstHelp and isGroupTip each default to true and are cleared
     * by their matching finish method.
     */
    public static boolean isFirstCall() {
        return Settings.getBoolean(firstGuideCall, true);
    }

    public static void finishFirstCall() {
        Settings.putBoolean(firstGuideCall, false);
    }


    public static boolean isGroupCall() {
        return Settings.getBoolean(firstGroupCall, true);
    }

    public static void finishGroupCall() {
        Settings.putBoolean(firstGroupCall, false);
    }


    public static boolean isFirstHelp() {
        return Settings.getBoolean(firstGuideHelp, true);
    }

    public static void finishFirstHelp() {
        Settings.putBoolean(firstGuideHelp, false);
    }

    public static boolean isGroupTip() {
        return Settings.getBoolean(GroupCallTip, true);
    }

    public static void finishGroupTip() {
        Settings.putBoolean(GroupCallTip, false);
    }

    /**
     * Opposite polarity to the "first" flags: false until finishGuidePage stores true.
     */
    public static boolean isGuidePage() {
        return Settings.getBoolean(GuidePage, false);
    }

    public static void finishGuidePage() {
        Settings.putBoolean(GuidePage, true);
    }

    /**
     * Defaults to false, meaning not frozen, until setFreeze(true) is stored.
     */
    public static boolean isFreeze() {
        return Settings.getBoolean(accountFreezeKey, false);
    }

    public static void setFreeze(boolean setFreeze){
        Settings.putBoolean(accountFreezeKey, setFreeze);
    }

}
