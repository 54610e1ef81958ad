/*
 * Sends an SMS through the server and reports the result to a Listener. It collects the numbers of
 * the message's recipients and posts them with the content and a bracketed sign. execute shows a
 * cancelable progress dialog itself before starting the task. doInBackground stores either mResp
 * or mException, then onPostExecute dismisses the dialog and, unless the task was cancelled,
 * passes the stored outcome to handleResult.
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
import cn.calvoro.ipcall.util.Contract;
import cn.calvoro.ipcall.util.UserTask;
import cn.calvoro.ipcall.vo.Sms;
import cn.calvoro.ipcall.vo.SmsPeople;

import java.io.IOException;

/**
 * SMS服务<br>
 * 发送短信
 * 
 */
public class SmsTask extends UserTask<Void, Void, String> {

	Context mCtx;
	Sms mSms;
	Request mReq;
	Response mResp;

	ProgressDialog mProcess;
	Listener mListener;
	IOException mException;

	public SmsTask(Context context) {
		Contract.require(null != context, "context == null");
		mCtx = context;
	}

	public SmsTask execute(Sms sms, Listener listener) {
		mSms = sms;
		Contract.require(null != sms, "Sms == null");
		Contract.require(null != listener, "listener == null");
		mListener = listener;
		// The dialog is shown here, before the task starts, rather than in onPreExecute, so
		// execute itself has to be called where a dialog can be shown.
		showProcess();
		this.execute();
		return this;
	}

	public void showProcess() {
		mProcess = new ProgressDialog(mCtx);
		mProcess.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProcess.setMessage(mCtx.getString(R.string.connect_info));
		mProcess.setCancelable(true);
		mProcess.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mListener != null) {
					mListener.onCancelled();
					// After the listener is told, cancel(true) makes isCancelled() true, so
					// onPostExecute only dismisses the dialog and skips handleResult.
					SmsTask.this.cancel(true);
				}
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
				e.printStackTrace();
			} finally {
				mProcess = null;
			}
		}
	}

	@Override
	public String doInBackground(Void... params) {
		try {

			SmsPeople[] smsPeoples = mSms.getSmsPeople();
			// One receiver per SmsPeople entry, in the same order; two recipients give a
			// two-element array of their numbers.
			String[] smsNums = new String[smsPeoples.length];
			for (int i = 0; i < smsPeoples.length; i++) {
				smsNums[i]=smsPeoples[i].getNum();
			}
			mReq = Request.create().putReq("t", "sms")
					.putReq("receiver", smsNums)
					.putReq("content", mSms.getContent())
					.putReq("sign", "(" + mSms.getSign() + ")");
			mResp = Session.post(mReq);
		} catch (IOException e) {
			mResp = null;
			mException = e;
		}
		return null;
	}

	@Override
	public void onPostExecute(String result) {

		// Unlike the other overrides in this class, this one does not call its super method before
		// dismissing.
		dismissProgress();

		if (!this.isCancelled()) {
			handleResult(result);
		}

	}

	private void handleResult(String result) {
		if (null != mException) {
			mListener.onException(mException);
		} else {
			Contract.invariant(null != mResp, "exception and resp all null");

			RespHandler helper = new RespHandler(mCtx, mResp);
			if (!helper.handle()) {
				// Reached only when handle() returns false. The listener receives the response's t
				// value rather than a message field.
				mListener.onSuccess(mResp.getResp("t"));
			}
		}
	}

	/**
	 * 短信事件响应
	 * 
	 */
	public interface Listener {

		/**
		 * 发送短信是成功
		 * 
		 * @param reply
		 *            服务器返回数据
		 */
		public void onSuccess(String reply);

		/**
		 * 短信异常抛出,显示异常
		 * 
		 * @param e
		 *            异常
		 */
		public void onException(IOException e);

		/**
		 * 发送短信是取消提示
		 */
		public void onCancelled();

	}

}
