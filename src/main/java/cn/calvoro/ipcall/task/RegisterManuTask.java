/*
 * Registers a user-entered number with a "regmanu" request. execute checks the number and
 * listener, starts the task and sets the registering flag in UserSetting. onPreExecute shows a
 * cancelable spinner, and doInBackground posts the request into mResp or mException. onPostExecute
 * dismisses the spinner and, unless the task was cancelled, runs handleResult. handleResult routes
 * the reply to onException, onFail or onSuccess, and it saves account fields in UserSetting only
 * when the server's "verify" value is "false". The static helpers only read or write UserSetting
 * flags.
 */
package cn.calvoro.ipcall.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.proto.ErrCode;
import cn.calvoro.ipcall.proto.Request;
import cn.calvoro.ipcall.proto.RespHandler;
import cn.calvoro.ipcall.proto.Response;
import cn.calvoro.ipcall.proto.Session;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.util.Contract;
import cn.calvoro.ipcall.util.Exceptions;
import cn.calvoro.ipcall.util.Strings;
import cn.calvoro.ipcall.util.UserTask;

import java.io.IOException;

/**
 * 手动注册(输入号码)
 * @see	RegverifyTask
 */
public class RegisterManuTask extends UserTask<Void, Void, String> {
	public interface Listener {
		void		onException(Exception e);
		void		onCancelled();
		void		onSuccess(String msg, String verify);
		void		onFail(String msg);
	}
	
	Context			mCtx = null;
	Listener		mListener = null;
	Response		mResp = null;
	IOException		mException = null;
	ProgressDialog	mProcess = null;
	
	String			mNumber;
	RegverifyTask	mRegverify;
	
	public RegisterManuTask(Context ctx) {
		Contract.require(ctx != null, "context == null");
		mCtx = ctx;
	}
	
	/**
	 * Starts the "regmanu" request for a non-empty number. The registering flag set here is
	 * cleared in handleResult before any listener callback, or in onCancelled.
	 */
	public RegisterManuTask execute(String number, Listener handler) {
		Contract.require(Strings.notEmpty(number), "number is null or empty");
		Contract.require(handler != null, "listener == null");
		mNumber = number;
		mListener = handler;
		execute();
		UserSetting.markIsRegistering(true);
		return this;
	}
	
	@Override
	public void onPreExecute() {
		super.onPreExecute();
		
		mProcess = new ProgressDialog(mCtx);
		mProcess.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProcess.setMessage(mCtx.getString(R.string.register_registering));
		mProcess.setCancelable(true);
		// Cancelling the dialog only informs the listener and does not cancel the task, so
		// onPostExecute still runs handleResult unless the task is cancelled elsewhere.
		mProcess.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mListener != null) {
					mListener.onCancelled();
				}
			}
		});
		mProcess.show();
	}
	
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
	
	@Override
	public String doInBackground(Void... params) {
		try {
			Request req = createRegRequest();
			mResp = Session.post(req);
		} catch (IOException e) {
			mResp = null;
			mException = e;
			Exceptions.ignore(e);
		}
		
		return null;
	}

	/**
	 * Declared to throw IOException, so a failure while building the request lands in mException
	 * through the catch in doInBackground, just like a failed post.
	 */
	Request createRegRequest() throws IOException {
		Request req = Request.create()
				.putReq("t", "regmanu")
				.putReq("num", mNumber)
				.putReq("token", "");
		return req;
	}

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
		UserSetting.markIsRegistering(false);
	}

	/*
	 * 处理注册结果(解析注册结果参数, 填充下一步操作界面)
	 */
	void handleResult() {
		// Cleared before any callback, so a listener that checks isRegistering already sees the
		// registration as over.
		UserSetting.markIsRegistering(false);
		if (mException != null) {
			mListener.onException(mException);
		} else {
			Contract.invariant(mResp != null, "exception and resp all null");
			
			int errCode = mResp.getErrCode();
			// Error codes that ErrCode.isOtherError accepts go to onFail with the server's reason
			// and skip RespHandler. Every other code is offered to RespHandler first, and
			// processing continues only when handle() returns false.
			if (ErrCode.isOtherError(errCode)) {
				mListener.onFail(mResp.getErrReason());
			} else {
				RespHandler handler = new RespHandler(mCtx, mResp);
				if (!handler.handle()) {
					// Both "exist" and "verifyway" must be non-empty. The first missing key,
					// checked in that order, is reported through onException and stops processing
					// before anything is saved.
					for (String key : new String[] {"exist", "verifyway"}) {
						if (Strings.isEmpty(mResp.getResp(key))) {
							mListener.onException(Exceptions.create("register response has no: " + key));
							return;
						}
					}
					
					String uid = mResp.getResp("uid");
					String pwd = mResp.getResp("pwd");
					String num = mResp.getResp("num");
					String exist = mResp.getResp("exist");
					String verifyOrExpired = mResp.getResp("verify");
					String verifyWay = mResp.getResp("verifyway");
					String reason = mResp.getErrReason();
					
					if (Strings.isEmpty(exist)) {
						mListener.onException(Exceptions.create("exist is empty"));
						return;
					}
					
					// 无需验证时直接保存帐号
					if (Strings.equals("false", verifyOrExpired)) {
						// uid, pwd and num are stored as returned, with num serving as both the
						// bound number and the caller. Any other "verify" value, including null,
						// leaves the stored account untouched.
						UserSetting.putUid(uid);
						UserSetting.putPwd(pwd);
						UserSetting.putBindnum(num);
						UserSetting.putCaller(num);
					}
					// The verify way is saved on every success path, whatever "verify" holds. The
					// raw "verify" value is passed to the caller as the second onSuccess argument.
					UserSetting.putVerifyWay(verifyWay);
					mListener.onSuccess(reason, verifyOrExpired);
				}
			}
		}
	}
	
	/**
	 * These static helpers are thin wrappers over UserSetting. markDoRegister and
	 * markIsRegistering are package-private, and the rest are public.
	 */
	public static boolean isDoRegister() {
		return UserSetting.isDoRegister();
	}
	
	static void markDoRegister() {
		UserSetting.markDoRegister(true);
	}
	
	public static void markDoRegisterFinish() {
		UserSetting.markDoRegister(false);
	}
	
	public static boolean isRegistering() {
		return UserSetting.isRegistering();
	}
	
	static void markIsRegistering(boolean is) {
		UserSetting.markIsRegistering(is);
	}
}
