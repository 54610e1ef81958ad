/*
 * Runs automatic registration with a "regauto" request and turns the reply into stored account
 * state and listener callbacks. execute sets the do-register and registering flags and starts the
 * task, and doInBackground posts the request into mResp or mException. Unless the task was
 * cancelled, onPostExecute runs handleResult, which dispatches on the reply's "t" value: "regauto"
 * goes to handleRegauto, while any other value, and any "other" error code, goes to handleRegua.
 * Both paths store uid, pwd and numbers in UserSetting, may start a GetNumTask when no number came
 * back, and may fall back to manual registration through onManuReg. The static mBindNum flag keeps
 * a bind-number run from changing the new-user flag.
 */
package cn.calvoro.ipcall.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.activity.ModifyPwdActivity;
import cn.calvoro.ipcall.main.Runtimes;
import cn.calvoro.ipcall.proto.ErrCode;
import cn.calvoro.ipcall.proto.Request;
import cn.calvoro.ipcall.proto.RespHandler;
import cn.calvoro.ipcall.proto.Response;
import cn.calvoro.ipcall.proto.Session;
import cn.calvoro.ipcall.setting.AppSetting;
import cn.calvoro.ipcall.setting.MsgSetting;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.util.Contract;
import cn.calvoro.ipcall.util.Exceptions;
import cn.calvoro.ipcall.util.Notifications;
import cn.calvoro.ipcall.util.Strings;
import cn.calvoro.ipcall.util.UserTask;
import cn.calvoro.ipcall.vo.Balance;

import java.io.IOException;

import org.json.JSONException;

/**
 * 自动注册
 * @see	GetNumTask
 */
public class RegisterTask	extends UserTask<Void , Void, String>{
	public interface Listener {
		void		onException(Exception e);
		void		onCancelled();
		void		onSuccess();
		void		onGetNumFinish();
		void		onFail(String msg);
		void		onManuReg();
	}
	
	Context			mCtx = null;
	Listener		mListener = null;
	/**
	 * Static, so setForBindNum on one instance affects every RegisterTask and the static
	 * isDoRegister; the value stays until it is set again.
	 */
	static boolean  mBindNum = false;
	
	Response		mResp = null;
	IOException		mException = null;
	ProgressDialog	mProcess = null;
	
	public RegisterTask(Context ctx) {
		Contract.require(ctx != null, "context == null");
		mCtx = ctx;
	}
	
	/**
	 * Marks both do-register and registering. Only the registering flag is cleared, in
	 * handleResult or onCancelled.
	 */
	public RegisterTask execute(Listener handler) {
		Contract.require(handler != null, "listener == null");
		mListener = handler;
		execute();
		markDoRegister();
		markIsRegistering(true);
		return this;
	}

	public void setForBindNum(boolean forBind){
		mBindNum = forBind;
	}
	
	/**
	 * Manual registration is marked in AppSetting before the listener is told, so the flag is
	 * already set when onManuReg runs.
	 */
	void startManuReg() {
		AppSetting.markManuReg(true);
		mListener.onManuReg();
	}
	
	public void showProgress() {
		
	}
	
	/*
	 * 取消进度框
	 */
	void cancelProgress() {
		if (mProcess != null) {
			try {
				mProcess.dismiss();
			} catch (Exception e) {
				Exceptions.ignore(e);
			} finally {
				mProcess = null;
			}
		}
	}

	/*
	 * 执行注册(发送请求, 得到响应结果)
	 */
	@Override
	public String doInBackground(Void... params) {
		try {
			Request req = createRegRequest();
			mResp = Session.post(req);
		} catch (IOException e) {
			mResp = null;
			mException = e;
		}
		
		return null;
	}

	/*
	 * 初始化注册请求参数
	 */
	Request createRegRequest() throws IOException {
		Request req = Request.create()
				.putReq("t", "regauto")
				.putReq("token", "");
		
		Contract.ensure(req != null, "req == null");
		return req;
	}

	/*
	 * 处理注册返回结果
	 */
	@Override
	public void onPostExecute(String result) {
		cancelProgress();
		
		if (!isCancelled()) {
			handleResult();
		}
	}
	
	@Override
	public void onCancelled() {
		cancelProgress();
		markIsRegistering(false);
	}

	/*
	 * 处理注册返回结果
	 */
	void handleResult() {
		markIsRegistering(false);
		if (mException != null) {
			mListener.onException(mException);
		} else {
			Contract.invariant(mResp != null, "exception and resp all null");

			String method = mResp.getResp("t");
			int err = mResp.getErrCode();
			// On an "other" error the listener gets onFail, and then handleRegua still runs on the
			// same response, so it may store credentials or start manual registration after the
			// failure was reported.
			if (ErrCode.isOtherError(err)) {
				mListener.onFail(mResp.getErrReason());
				
				handleRegua();
				return;
			}
			
			// When RespHandler.handle() returns true, processing ends with no listener callback.
			RespHandler handler = new RespHandler(mCtx, mResp);
			if (handler.handle()) {
				return;
			}
			
			if (Strings.equals(method, "regauto")) {
				handleRegauto();
			} else {
				handleRegua();
			}
		}
	}
	
	/*
	 * 处理响应结果, 并且
	 * 1 保存uid和pwd, 判断登录状态值
	 * 2 如未存在帐号则提示修改密码
	 */
	void handleRegauto() {
		// The first missing key among uid, pwd and exist, checked in that order, is reported
		// through onException before anything is stored.
		for (String key : new String[] {"uid", "pwd", "exist"}) {
			if (Strings.isEmpty(mResp.getResp(key))) {
				mListener.onException(Exceptions.create("register response has no: " + key));
				return;
			}
		}
		
		final String uid = mResp.getResp("uid");
		final String pwd = mResp.getResp("pwd");
		String num = mResp.getResp("num");
		String exist = mResp.getResp("exist");
		
		if (Strings.isEmpty(uid)) {
			mListener.onException(Exceptions.create("uid is empty"));
			return;
		}

		if (Strings.isEmpty(pwd)) {
			mListener.onException(Exceptions.create("pwd is empty"));
			return;
		}
		
		UserSetting.putUid(uid);
		UserSetting.putPwd(pwd);
		AppSetting.markManuReg(false);
		// A returned number becomes the bound number. Without one, handleGetnum decides whether to
		// fetch a number, and its completion reaches the listener as onGetNumFinish.
		if (Strings.notEmpty(num)) {
			UserSetting.putBindnum(num);
			if(Strings.isEmpty(UserSetting.getCaller())){// 绑定过号码不用存
				UserSetting.putCaller(num);
			}
			
		} else {
			handleGetnum(new GetNumTask.Listener() {
				@Override
				public void onGetNumFinish() {
					mListener.onGetNumFinish();
				}
			});
		}
		
		// Any exist value other than "true", including null, counts as a new account, and a
		// notification carrying the returned password is posted from a new thread. An existing
		// account is instead marked as logged in with "1".
		if (Strings.notEquals("true", exist)) {
			// 新帐号, 通知提示修改密码
			new Thread(new Runnable() {
				@Override
				public void run() {
					Context ctx = Runtimes.getContext();
					String title = ctx.getString(R.string.register_notify_title);
					String message = String.format(ctx.getString(R.string.register_notify_msg), pwd);
					Notifications.show(ctx, title, message, ModifyPwdActivity.class);
				}
			}).start();
		} else {
			UserSetting.markIsLogin("1"); // 更新登陆过状态
		}

		// During a bind-number run (mBindNum true) the new-user flag is left as it was.
		if(!mBindNum){
			if (Strings.equals("true", exist)) { // 帐号是否为新用户(未存在帐号)
				UserSetting.markIsNewUser(false);
			} else {
				UserSetting.markIsNewUser(true);
			}
		}
		
		String reason = mResp.getErrReason();
		if (Strings.notEmpty(reason)) {
			MsgSetting.putReason(reason);
		}
		
		// A JSONException from balance parsing is ignored, which leaves the stored balance values
		// and the need-balance flag unchanged. The finally block means onSuccess fires either way.
		try {
			Balance balance = Balance.createFromResponse(mResp);
			String base = balance.getBaseValue();
			String gift = balance.getGiftValue();
			UserSetting.putCapitalValue(base);
			UserSetting.putGiftValue(gift);
			UserSetting.markisNeedBalance(false);
		} catch (JSONException e) {
			Exceptions.ignore(e);
		} finally {
			mListener.onSuccess();
		}
	}

	/*
	 * 处理获取号码参数, 需要时启动获取号码任务
	 */
	void handleGetnum(GetNumTask.Listener listener) {
		// When "prio" is present and not "0", the code flags that a number is needed, stores prio,
		// sms and url in AppSetting, and starts a GetNumTask that calls the listener later. When
		// prio is missing or "0", it clears the flag and calls the listener at once. For example,
		// prio "2" starts the task, while prio "0" finishes immediately.
		String prio = mResp.getResp("prio");
		
		if(Strings.notEmpty(prio)&&Strings.notEquals(prio, "0")){
			AppSetting.markNeedNum(true);
			AppSetting.setNumPrio(prio);
			String sms = mResp.getResp("sms");
			String url = mResp.getResp("url");
			AppSetting.setNumSms(sms);
			AppSetting.setNumUrl(url);
			new GetNumTask(Runtimes.getContext()).execute(listener);
		}else{
			AppSetting.markNeedNum(false);
			listener.onGetNumFinish();
		}
	}
	
	/*
	 * 处理临时注册(游客注册)响应结果, 并且
	 * 1 本地无帐号时保存uid和pwd
	 * 2 未存在帐号则提示修改密码
	 */
	void handleRegua() {
		Log.i("see", "regua start");
		
		final String uid = mResp.getResp("uid");
		final String pwd = mResp.getResp("pwd");
		if (Strings.notEmpty(uid) && Strings.notEmpty(pwd)) {
			AppSetting.markManuReg(false);
			markDoRegister();
			
			// Credentials already stored take precedence: the returned uid and pwd are saved only
			// when both cached values are empty. Even so, manual registration is cleared,
			// do-register is marked and onSuccess is called whenever both values came back.
			String cacheUid = UserSetting.getUid();
			String cachePwd = UserSetting.getPwd();
			if (Strings.isEmpty(cacheUid) && Strings.isEmpty(cachePwd)) {
				UserSetting.putUid(uid);
				UserSetting.putPwd(pwd);
			}
			
			String num = mResp.getResp("num");
			if (Strings.notEmpty(num)) {
				UserSetting.putBindnum(num);
				if(Strings.isEmpty(UserSetting.getCaller())){
					UserSetting.putCaller(num);
				}
			} else {
				handleGetnum(new GetNumTask.Listener() {
					@Override
					public void onGetNumFinish() {
						mListener.onGetNumFinish();
					}
				});
			}
			
			String exist = mResp.getResp("exist"); // 帐号是否存在
			if (Strings.notEquals("true", exist)) {
				// 新帐号, 通知提示修改密码
				new Thread(new Runnable() {
					@Override
					public void run() {
						Context ctx = Runtimes.getContext();
						String title = ctx.getString(R.string.register_notify_title);
						String message = String.format(ctx.getString(R.string.register_notify_msg), pwd);
						Notifications.show(ctx, title, message, ModifyPwdActivity.class);
					}
				}).start();
			}

			// Here only an exist value of exactly "false" marks a new user; null or any other
			// value marks an existing one. The notification check above instead treats anything
			// but "true" as new.
			if(!mBindNum){
				if (Strings.equals(exist, "false")) {
					UserSetting.markIsNewUser(true);
				} else {
					UserSetting.markIsNewUser(false);
				}
			}
			
			mListener.onSuccess();
		} else if (Strings.equals(mResp.getResp("manu"), "true")) {
			startManuReg();
		}else if(Strings.equals(mResp.getResp("prio"), "0")){
			startManuReg();
		} else {
			handleGetnum(new GetNumTask.Listener() {
				@Override
				public void onGetNumFinish() {
					if (isRegSuccess()) {
						mListener.onSuccess();
					} else {
						if (AppSetting.isManuReg() || !AppSetting.isNeedNum()) {
							startManuReg();
						}
					}
				}
			});
		}
	}
	
	
	/*
	 * 是否注册成功
	 */
	public static boolean isRegSuccess() {
		// Whenever both uid and pwd are stored, this also sets the need-balance flag, so every
		// true result has that side effect.
		String uid = UserSetting.getUid();
		String pwd = UserSetting.getPwd();
		if (Strings.notEmpty(uid) && Strings.notEmpty(pwd)) {
			UserSetting.markisNeedBalance(true);
			return true;
		}
		return false;
	}
	
	/*
	 * 是否进行过注册, 绑定号码时先清除该标记
	 */
	public static boolean isDoRegister() {
		// During a bind-number run the do-register flag is cleared before it is read, so the value
		// returned reflects the cleared state.
		if(mBindNum){
			UserSetting.markDoRegister(false);
		}
		return UserSetting.isDoRegister();
	}
	
	/*
	 * 标记正在注册
	 */
	static void markDoRegister() {
		UserSetting.markDoRegister(true);
	}
	
	/*
	 * 标记注册过程结束
	 */
	public static void markDoRegisterFinish() {
		UserSetting.markDoRegister(false);
	}
	
	/*
	 * 是否正在注册
	 */
	public static boolean isRegistering() {
		return UserSetting.isRegistering();
	}
	
	/*
	 * 标记是否正在注册
	 */
	static void markIsRegistering(boolean is) {
		UserSetting.markIsRegistering(is);
	}
}
