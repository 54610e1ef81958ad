/*
 * Verifies a registration with a "regverify" request that sends an account and a number, then
 * stores the returned account. execute checks the listener and the number, starts the task and
 * sets the do-register flag. onPreExecute shows a cancelable spinner, and doInBackground posts the
 * request into mResp or mException. onPostExecute dismisses the spinner and, unless the task was
 * cancelled, runs handleResult. handleResult clears the registering flag. When
 * RespHandler.handle() returns false and uid, pwd and num are all present, it saves them, using
 * num as both the bound number and the caller.
 */
package cn.calvoro.ipcall.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.proto.Request;
import cn.calvoro.ipcall.proto.RespHandler;
import cn.calvoro.ipcall.proto.Response;
import cn.calvoro.ipcall.proto.Session;
import cn.calvoro.ipcall.setting.MsgSetting;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.util.Contract;
import cn.calvoro.ipcall.util.Exceptions;
import cn.calvoro.ipcall.util.Strings;
import cn.calvoro.ipcall.util.UserTask;

import java.io.IOException;

/*
 * 注册验证, 成功后保存帐号和绑定号码
 */
public class RegverifyTask extends UserTask<Void , Void, String>{
	public interface Listener {
		void		onException(Exception e);
		void		onCancelled();
		void		onSuccess();
	}
	
	Context			mCtx;
	String			mAccount, mPwd;
	Listener		mListener;
	Request			mReq;
	Response		mResp;
	IOException		mException;
	ProgressDialog	mProcess;
	
	public RegverifyTask(Context ctx) {
		Contract.require(ctx != null, "context == null");
		mCtx = ctx;
	}
	
	/**
	 * Only number is checked, so account may be null or empty and is sent as given. The number is
	 * kept in mPwd and goes out as the "pwd" parameter.
	 */
	public RegverifyTask execute(String account, String number, Listener handler) {
		Contract.require(Strings.notEmpty(number), "number is null or empty");
		Contract.require(handler != null, "listener == null");
		mAccount = account;
		mPwd = number;
		mListener = handler;
		execute();
		markDoRegister();
		return this;
	}
	
	@Override
	public void onPreExecute() {
		mProcess = new ProgressDialog(mCtx);
		mProcess.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProcess.setMessage(mCtx.getString(R.string.forget_send));
		mProcess.setCancelable(true);
		// Cancelling the dialog only calls onCancelled on the listener; the task itself is not
		// cancelled here.
		mProcess.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mListener.onCancelled();
			}
		});
		mProcess.show();
	}
	
	@Override
	public void onCancelled() {
		super.onCancelled();
		dismissProgress();
	}
	
	void dismissProgress() {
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

	@Override
	public String doInBackground(Void... params) {
		try {
			mReq = Request.create()			
					.putReq("t", "regverify")
					.putReq("account", mAccount)
					.putReq("pwd", mPwd);
			mResp = Session.post(mReq);
		} catch (IOException e) {
			mResp = null;
			mException = e;
		}
		return null;
	}

	@Override
	public void onPostExecute(String result) {
		// super.onPostExecute runs before the dialog is dismissed and before the cancellation
		// check.
		super.onPostExecute(result);
		
		dismissProgress();
		if (!isCancelled()) {
			handleResult(result);
		}
	}

	/* 
	 * 处理结果
	 */
	private void handleResult(String result) {
		// The registering flag is cleared on every completed, uncancelled run, before any
		// callback.
		markIsRegistering(false);
		if (mException != null) {
			mListener.onException(mException);
		} else {
			if (mResp == null) {
				Contract.invariant(false, "exception and resp all null");
			}
			RespHandler h = new RespHandler(mCtx, mResp);
			if (!h.handle()) {
				// uid, pwd and num are checked in that order, and the first empty one is reported
				// through onException with nothing stored.
				for (String key : new String[] {"uid", "pwd", "num"}) {
					if (Strings.isEmpty(mResp.getResp(key))) {
						mListener.onException(Exceptions.create("register response has no: " + key));
						return;
					}
				}
				
				String uid = mResp.getResp("uid");
				String pwd = mResp.getResp("pwd");
				String num = mResp.getResp("num");
				
				if (Strings.isEmpty(uid)) {
					mListener.onException(Exceptions.create("uid is empty"));
					return;
				}

				if (Strings.isEmpty(pwd)) {
					mListener.onException(Exceptions.create("pwd is empty"));
					return;
				}
				
				if (Strings.isEmpty(num)) {
					mListener.onException(Exceptions.create("num is empty"));
					return;
				}
				
				// These writes run only after all three checks pass, so a partial response never
				// leaves the account half updated in UserSetting.
				UserSetting.putUid(uid);
				UserSetting.putPwd(pwd);
				UserSetting.putBindnum(num);
				UserSetting.putCaller(num);
				
				// A non-empty server reason is kept in MsgSetting, while an empty one leaves the
				// stored reason unchanged.
				String reason = mResp.getErrReason();
				if (Strings.notEmpty(reason)) {
					MsgSetting.putReason(reason);
				}
				
				mListener.onSuccess();
			}
		}
	}
	
	/*
	 * 是否注册成功
	 */
	public static boolean isRegSuccess() {
		// Unlike the RegisterTask version, a true result here also marks the user as new, in
		// addition to setting need-balance.
		String uid = UserSetting.getUid();
		String pwd = UserSetting.getPwd();
		if (Strings.notEmpty(uid) && Strings.notEmpty(pwd)) {
			UserSetting.markisNeedBalance(true);
			UserSetting.markIsNewUser(true);
			return true;
		}
		return false;
	}
	
	/*
	 * 是否进行过注册
	 */
	public static boolean isDoRegister() {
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
