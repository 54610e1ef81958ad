/*
 * Static accessors for message, promotion and notification settings kept through Settings, each
 * pairing a getter with a default and a setter. Message bodies are stored per version under a key
 * built from a prefix plus the version text. The next-notification time is stored as epoch
 * milliseconds, with -1 standing for no time. The class is final and its constructor is not
 * public, so it is used only through its static members.
 */
package cn.calvoro.ipcall.setting;

import android.content.Context;

import cn.calvoro.ipcall.main.Settings;
import cn.calvoro.ipcall.util.IOUtils;

import java.util.Date;

public final class MsgSetting {

    static final String verkey = "msg_ver";//广告版号
    /**
     * The default "0|0|0" keeps the same pipe-separated three-part layout that this key's values
     * use.
     */
    static final String mverkey = "msg_ver_new";//广告版号A|R|V

    static final String msgkey = "msg";
    static final String favourkey = "msg_favor";
    static final String favorhead = "favor_head";//推广的头像地址

    static final String newMsgkey = "new_msg";//是否有最新消息
    static final String newMsgView = "new_msg_View";//查看新消息

    static final String difverkey = "diffe_val_ver";//差值轮询次数

    static final String pagekey = "page_time";//广告轮询次数

    static final String newfavor = "new_favor";

    static final String reasonkey = "reason_key";

    static final String nextNotificationTime = "nextNotificationTime";

    static final String newUmengItem = "new_umeng_item";

    static final String toastTipKey = "toast_tips";

    MsgSetting() {
    }

    public static void init(Context ctx) {
    }

    public static void putVer(int ver) {
        Settings.putInt(verkey, ver);
    }

    public static int getVer() {
        // Defaults to 1, not 0, when no version has been stored.
        return Settings.getInt(verkey, 1);
    }

    public static void putMver(String mver) {
        Settings.putString(mverkey, mver);
    }

    public static String getMver() {
        return Settings.getString(mverkey, "0|0|0");
    }


    public static void setNewMsg(boolean newMsg) {
        Settings.putBoolean(newMsgkey, newMsg);
    }

    public static boolean isNewMsg() {
        // isNewMsg, isNewMsgView, isNewFavour and isNewUmeng all read true until something stores
        // false.
        return Settings.getBoolean(newMsgkey, true);
    }


    public static void setNewMsgView(boolean newMsg) {
        Settings.putBoolean(newMsgView, newMsg);
    }

    public static boolean isNewMsgView() {
        return Settings.getBoolean(newMsgView, true);
    }

    public static void putDifVer(int difver) {
        Settings.putInt(difverkey, difver);
    }

    public static int getDifVer() {
        return Settings.getInt(difverkey, 0);
    }


    /**
     * The key is the prefix plus the version text, e.g. ver "3" reads key "msg3". An unknown
     * version yields "" before the IOUtils.toUnixString conversion is applied.
     */
    public static String getMsg(String ver) {
        String msg = Settings.getString(msgkey + ver, "");
        return IOUtils.toUnixString(msg);
    }

    /**
     * Stored as given; only getMsg applies the IOUtils conversion when reading back.
     */
    public static void putMsg(String msg, String ver) {
        Settings.putString(msgkey + ver, msg);
    }

    public static String getReason() {
        return Settings.getString(reasonkey, "");
    }

    public static void putReason(String reason) {
        Settings.putString(reasonkey, reason);
    }

    public static String getFavour() {
        return Settings.getString(favourkey, "");
    }

    public static void putFavour(String favour) {
        Settings.putString(favourkey, favour);
    }

    public static String getFavorHead() {
        return Settings.getString(favorhead, "");
    }

    public static void putFavorHead(String favour) {
        Settings.putString(favorhead, favour);
    }

    public static void setNewFavour(Boolean newFavour) {
        Settings.putBoolean(newfavor, newFavour);
    }

    public static boolean isNewFavour() {
        return Settings.getBoolean(newfavor, true);
    }

    /**
     * -1 marks "no time", so a missing key or a stored null both read back as null. A Date exactly
     * one millisecond before the epoch would also come back as null.
     */
    public static Date getNextNotificationTime() {
        long nTime = Settings.getLong(nextNotificationTime, -1);
        return nTime == -1 ? null : new Date(nTime);
    }

    public static void putNextNotificationTime(Date time) {
        // A null Date is written as -1, so getNextNotificationTime returns null for it.
        Settings.putLong(nextNotificationTime, time == null ? -1 : time.getTime());
    }

    public static void putPage(int ver) {
        Settings.putInt(pagekey, ver);
    }

    /**
     * A plain counter that reads 0 until putPage writes it.
     */
    public static int getPage() {
        return Settings.getInt(pagekey, 0);
    }

    public static boolean isNewUmeng() {
        return Settings.getBoolean(newUmengItem, true);
    }

    public static void finishUmengTip() {
        Settings.putBoolean(newUmengItem, false);
    }

    public static String getToastTips(){
        // An empty string means no tip text has been stored.
        return Settings.getString(toastTipKey, "");
    }

    public static void putToastTips(String toastTips){
        Settings.putString(toastTipKey, toastTips);
    }


}
