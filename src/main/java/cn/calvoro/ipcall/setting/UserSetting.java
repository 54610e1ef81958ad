/*
 * Keeps the account's saved state as static get/put pairs over the shared Settings store. Each
 * pair is bound to one key constant and returns a fixed default when that key is unset. init
 * derives an identifier once and writes it back through putGuid, which also copies it to a file on
 * external storage so getGuid can recover it when the store is empty. Flags, counters and
 * call-mode values are stored separately, and nothing here links one key to another, so callers
 * decide how they combine.
 */
package cn.calvoro.ipcall.setting;

import android.os.Environment;

import cn.calvoro.ipcall.main.Runtimes;
import cn.calvoro.ipcall.main.Settings;
import cn.calvoro.ipcall.util.Exceptions;
import cn.calvoro.ipcall.util.FileUtils;
import cn.calvoro.ipcall.util.Randoms;
import cn.calvoro.ipcall.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

public final class UserSetting {
	
	/**
	 * Each key string is the name a value is saved under. Renaming one makes values saved under
	 * the old name unreadable, because the getters then fall back to their defaults.
	 */
	static final String guidKey = "account_guid";
	static final String uidKey = "account_uid";
	static final String pwdKey = "account_pwd";
	static final String callerKey = "account_caller";
	static final String loginedKey = "account_logined";
	static final String simnum = "sim_num";
	static final String simnumTimes="simnum_times";

	/**
	 * 账户余额
	 */
	static final String capitalKey = "capital";
	/**
	 * 新手礼包金额
	 */
	static final String giftValueKey = "gift_value";
	/**
	 * vip标准
	 */
	static final String vipValueKey = "vip_value";
	/**
	 * 积分
	 */
	static final String scoreValueKey = "score_value";
	/**
	 * 是否有新手礼包
	 */
	static final String newGiftKey = "new_gifts";
	/**
	 * 可用余额
	 */
	static final String balanceKey = "balance";
	/**
	 * 绑定号码
	 */
	static final String bindnumKey = "bindnum";
	/**
	 * 业务设置
	 */
	static final String businessSetKey = "business_set";
	/**
	 * 业务设置信息 显示 （多个业务用^隔开）
	 */
	static final String businessKey = "business_msg";
	/**
	 * 多号码回拨方式
	 */
	static final String callHandleKey = "call_handle";
	/**
	 * 验证方式
	 */
	static final String verifyway="verify_way";
	/**
	 * 标记：用户首次注册
	 */
	static final String isDoRegisterKey = "user_isDoRegister";
	
	static final String isNewUserKey = "user_isNewUser";
	/**
	 * 标记：用户是否已有账户并登陆验证过
	 */
	static final String isDoLoginKey="user_beLogin";
	/**
	 * 用户注册状态，防止重复注册
	 */
	static final String isRegisteringKey = "user_isRegistering";
	/**
	 * 标记：用户是否已经登录过
	 */
	static final String isLoginKey = "user_isLogin";
	/**
	 * 标记：是否需要更新余额信息
	 */
	static final String isNeedBalanceKey = "user_isNeedBalance";
	/**
	 * 获取token
	 */
	final static String token="token";
	/**
	 * 用户获取token的时间
	 */
	final static String when="when";
	/**
	 * TmidTime 用于获取sim的次数 
	 */
	static final String TmidTime="GetTmidTime";

	/**
	 * The constructor is package-private, and since every member is static, an instance carries no
	 * state.
	 */
	UserSetting() {}

	/**
	 * 初始化操作
	 */
	public static void init() {

		// An identifier already in the store or in the external file wins, so init keeps it for as
		// long as either copy survives.
		String guid = getGuid();

		if (Strings.isEmpty(guid)) {
			guid = Runtimes.Imsi.get();// 从手机获取
			// Because matches() needs the whole string to be 1 to 15 digits, the reluctant
			// quantifier and the $ anchor change nothing here. For example, a 16-digit value fails
			// the pattern and goes to the last branch, while an 8-digit value passes it but is
			// then replaced because its length is not 15.
			Pattern pattern = Pattern.compile("[0-9]{1,15}?$");

			if (Strings.isEmpty(guid)) {
				// 手机中无法获取imsi,则随机获取imsi
				guid = cn.calvoro.ipcall.util.Randoms.guid();
			} else if (pattern.matcher(guid).matches()) {
				// 手机获取的imsi是都为"460030911111111"特殊需要随机生成,或者长度不为15  
				if(guid.equals("460030911111111")||guid.length()!=15){
					guid = cn.calvoro.ipcall.util.Randoms.guid();
				}
			}else{
				// 手机获取的imsi不是纯数字,随机生成
				guid = cn.calvoro.ipcall.util.Randoms.guid();
			}
		}

		// This runs even when the identifier came from the store, so every init rewrites the store
		// value and refreshes the external copy.
		putGuid(guid);
		// Every init asks for a balance refresh.
		markisNeedBalance(true);
	}

	/**
	 * 获取sdcard中guid的目录
	 */
	static final String guidSdcardPath = Environment
			.getExternalStorageDirectory() + "/pytcall-data-user-guid";

	/**
	 * 用户id
	 * 
	 * @return
	 */
	public static String getGuid() {
		// The store is checked first, and the external file is only a fallback when the store has
		// no value.
		String guid = Settings.getString(guidKey, "");
		if (Strings.notEmpty(guid)) {
			return guid;
		}

		// 读取已经存在的guid作为该账户的唯一标示
		File guidFile = new File(guidSdcardPath);
		// If the file is missing or cannot be read, the value read from the store is returned
		// unchanged. The file's content is not copied back into the store here; init does that
		// through putGuid.
		if (guidFile.exists()) {
			try {
				guid = FileUtils.readFileToString(guidFile);
			} catch (IOException e) {
				Exceptions.ignore(e);
			}
		}

		return guid;
	}

	public static void putGuid(String guid) {
		// The store is written before the file, so a failure on the file side still leaves the
		// store updated.
		Settings.putString(guidKey, guid);

		// 将guid保存到sdcard
		File guidFile;
		try {
			guidFile = new File(guidSdcardPath);
			if (!guidFile.exists()) {
				// The file is created only when absent, and the write below replaces its content.
				guidFile.createNewFile();
			}

			FileUtils.writeStringToFile(guidFile, guid);
		} catch (IOException e) {

			// IO and security failures on the external copy are ignored, so the caller gets no
			// sign that the copy is out of date.
			Exceptions.ignore(e);
		} catch (SecurityException e) {
			Exceptions.ignore(e);
		}
	}

	/**
	 * 用户id
	 * 
	 * @return
	 */
	public static String getUid() {
		return Settings.getString(uidKey, "");
	}

	public static void putUid(String uid) {
		Settings.putString(uidKey, uid);
	}

	/**
	 * 用户注册密码
	 * 
	 * @return
	 */
	public static String getPwd() {
		return Settings.getString(pwdKey, "");
	}

	public static void putPwd(String pwd) {
		Settings.putString(pwdKey, pwd);
	}

	/**
	 * 用户注册手机号
	 * 
	 * @return
	 */
	public static String getCaller() {
		return Settings.getString(callerKey, "");
	}

	public static void putCaller(String caller) {
		Settings.putString(callerKey, caller);
	}

	/**
	 * 用户是否已经登录过
	 * 
	 * @return
	 */
	public static boolean isLastLogined() {
		// loginedKey, isLoginKey and isDoLoginKey are three separate keys; marking one leaves the
		// others unchanged.
		return Settings.getBoolean(loginedKey, false);
	}

	public static void markLogined() {
		Settings.putBoolean(loginedKey, true);
	}

	/**
	 * 用户绑定号码
	 * 
	 * @return
	 */
	public static String getBindnum() {
		return Settings.getString(bindnumKey, "");
	}

	public static void putBindnum(String bindnum) {
		Settings.putString(bindnumKey, bindnum);
	}

	/**
	 * 业务类别
	 * 
	 * @return
	 */
	public static String getBusinessSet() {
		// When unset this reads as "0", unlike most string getters here, which default to empty.
		return Settings.getString(businessSetKey, "0");
	}

	public static void putBusinessSet(String businesssets) {
		Settings.putString(businessSetKey, businesssets);
	}

	/**
	 * 业务信息 显示（多个业务用^隔开）
	 * 
	 * @return
	 */
	public static String getBusiness() {
		return Settings.getString(businessKey, "");
	}

	public static void putBusiness(String s) {
		Settings.putString(businessKey, s);
	}

	/**
	 * 用户余额资金
	 * 
	 * @return
	 */
	public static String getCapitalValue() {
		return Settings.getString(capitalKey, "");
	}

	public static void putCapitalValue(String capital) {
		Settings.putString(capitalKey, capital);
	}

	/**
	 * 用户礼包资金
	 */
	public static String getGiftValue() {
		return Settings.getString(giftValueKey, "");
	}

	public static void putGiftValue(String giftValue) {
		Settings.putString(giftValueKey, giftValue);
	}

	/**
	 * 是否vip
	 * 
	 * @return
	 */
	public static String getVipValue() {
		return Settings.getString(vipValueKey, "");
	}

	public static void putVipValue(String vipValue) {
		Settings.putString(vipValueKey, vipValue);
	}

	/**
	 * 获取用户积分
	 * 
	 * @return
	 */
	public static String getScoreValue() {
		return Settings.getString(scoreValueKey, "");
	}

	public static void putScoreValue(String scoreValue) {
		Settings.putString(scoreValueKey, scoreValue);
	}

	/**
	 * 是否有新的新手礼包
	 * 
	 * @return
	 */
	public static String isNewGift() {
		// This returns a string flag rather than a boolean; an unset value reads as "0".
		return Settings.getString(newGiftKey, "0");
	}

	public static void setNewGift(String isNew) {
		Settings.putString(newGiftKey, isNew);
	}

	/**
	 * 可用余额
	 * 
	 * @return
	 */
	public static String getBalance() {
		// An unset balance reads as "0" rather than empty, so parsing an unset value as a number
		// yields zero.
		return Settings.getString(balanceKey, "0");
	}

	public static void putBalance(String balance) {
		Settings.putString(balanceKey, balance);
	}

	/**
	 * 用户是否注册过
	 * 
	 * @return
	 */
	public static boolean isDoRegister() {
		// This defaults to true, so it reads as true until markDoRegister(false) has been stored.
		return Settings.getBoolean(isDoRegisterKey, true);
	}

	public static void markDoRegister(boolean state) {
		Settings.putBoolean(isDoRegisterKey, state);

	}

	/**
	 * 用户是否处在注册状态中
	 * 
	 * @return
	 */
	public static boolean isRegistering() {
		return Settings.getBoolean(isRegisteringKey, false);
	}

	public static void markIsRegistering(boolean state) {
		Settings.putBoolean(isRegisteringKey, state);
	}

	
	//判断是否的新增加的用户
	
	public static boolean isNewUser() {
		return Settings.getBoolean(isNewUserKey, false);
	}

	public static void markIsNewUser(boolean state) {
		Settings.putBoolean(isNewUserKey, state);
	}
	
	
	
	/**
	 * 用户是否登录过 0 从来没登录， 1已经登陆过
	 * 
	 * @return
	 */
	public static String isLogin() {
		return Settings.getString(isLoginKey, "0");
	}

	/**
	 * The string is stored as given; nothing here limits it to the two documented values.
	 */
	public static void markIsLogin(String state) {
		Settings.putString(isLoginKey, state);
	}

	/**
	 * 登录后需不需要更新余额信息
	 * 
	 * @return
	 */
	public static boolean isNeedBalance() {
		return Settings.getBoolean(isNeedBalanceKey, false);
	}

	public static void markisNeedBalance(boolean state) {
		Settings.putBoolean(isNeedBalanceKey, state);
	}

	/**
	 * 多号码回拨方式
	 */

	public static String getCallHandle() {
		// An unset value reads as "1".
		return Settings.getString(callHandleKey, "1");
	}

	public static void setCallHandle(String s) {
		Settings.putString(callHandleKey, s);
	}

	/**
	 * 验证方式
	 */
	public static String getVerifyWay(){
		return Settings.getString(verifyway, "");
	}
	
	public static void putVerifyWay(String verifyWay){
		Settings.putString(verifyway,verifyWay);
	}
	
	
	/**
	 * 获取到的simnum
	 * 
	 * @return
	 */
	public static String getSimNum() {
		return Settings.getString(simnum, "");
	}

	public static void putSimNum(String simnum) {
		Settings.putString(UserSetting.simnum, simnum);
	}
	/**
	 * 保存获取的token
	 * @return
	 */
	public static String gettoken(){
		return Settings.getString(token, "");
	}

	public static void puttoken(String tid){
		Settings.putString(token,tid);
	}
	
	/**
	 * 获取到的次数
	 * @return
	 */
	public static int getTmidTimes(){
		// An unset value reads as -1, which tells a count that was never stored apart from a
		// stored zero.
		return Settings.getInt(TmidTime, -1);
	}
	public static void putTmidTime(int time){
		Settings.putInt(TmidTime, time);
	}
	/**
	 * 获取时间
	 * @return
	 */
	public static long getwhen(){
		// An unset time reads as 0.
		return Settings.getLong(when, 0l);
	}
	public static void putwhen(long whennum){
		Settings.putLong(when, whennum);
	}
	/**
	 * 获取小时数
	 * @return
	 */
	public static long gethours(){
		return Settings.getLong(hours, 0l);
	}
	final static String hours="hours";
	public static void puthours(Long hour){
		Settings.putLong(hours,hour);
	}
	
	/**
	 * 用户是否登录过
	 * @return
	 */
	public static boolean isDoLogin(){
		return Settings.getBoolean(isDoLoginKey, false);
	}
	public static void markDoLogin(boolean state){
		Settings.putBoolean(isDoLoginKey, state);
	}
	
	/**
	 *  获取号码的次数
	 *  @return
	 */
	public static int getSimnumTime(){
		// Unlike getTmidTimes, an unset count reads as 0.
		return Settings.getInt(simnumTimes, 0);
	}
	public static void putSimnumTime(int time){
		Settings.putInt(simnumTimes,time);
	}
	/**
	 * 通过Wap形式获取的次数
	 * @return
	 */
	static final String wapTimes="wap_times";
	public static int getWapTime(){
		return Settings.getInt(wapTimes, 0);
	}
	public static void putWapTime(int time){
		Settings.putInt(wapTimes,time);
	}
	/**
	 * 获取到的sms验证码形式的次数
	 * @return
	 */
	static final String smsTimes="sms_times";
	public static int getSmsTime(){
		return Settings.getInt(smsTimes, 0);
	}
	public static void putSmsTime(int time){
		Settings.putInt(smsTimes,time);
	}
	
	/**
	 * 动APN的状态
	 */
	static final String updateAPNKey="update_apn";
	public static boolean isupdateAPN(){
		return Settings.getBoolean(updateAPNKey, false);
	}
	public static void markupdateAPN(boolean state){
		Settings.putBoolean(updateAPNKey, state);
	}

	// ===========================================================================call mode
	//呼叫模式
	static final String callModeKey = "call_mode";
	static final String sipurlKey = "sip_url";
	static final String sipidKey="sip_id";
	static final String sippwdKey = "sip_pwd";
	static final String callModeRefresh = "call_mode_refresh";
	/**
	 * 获取呼叫模式默认为回拨
	 * @return
	 */
    public static String getCallMode() {
        // An unset mode reads as "back". The SIP values below are read by SQTSipManger.tryRegister
        // when it registers.
        return Settings.getString(callModeKey, "back");
    }
    public static void setCallMode(String mode){
    	 Settings.putString(callModeKey,mode);
    }
    
    public static String getSipurl() {
        // The URL is stored as host or host:port; splitting it is left to tryRegister.
        return Settings.getString(sipurlKey, "");
    }
    public static void putSipurl(String sipurl){
    Settings.putString(sipurlKey,sipurl);  
    }
    public static String getSipid() {
        return Settings.getString(sipidKey, "");
    }
    public static void putSipid(String sipid){
    Settings.putString(sipidKey,sipid);  
    }
    public static String getSippwd() {
        return Settings.getString(sippwdKey, "");
    }
    public static void putSippwd(String sippwd){
    Settings.putString(sippwdKey,sippwd);  
    }
    /**
     * 标记是否已经刷新过
     */
    public static boolean isRefresh(){
    	// An unset value reads as false.
    	return Settings.getBoolean(callModeRefresh, false);
    }
    public static void markRefresh(boolean state){
    	Settings.putBoolean(callModeRefresh,state);  
    }
    
}
