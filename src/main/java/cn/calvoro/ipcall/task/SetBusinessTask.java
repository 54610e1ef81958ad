/*
 * Sends a setbusiness request carrying the chosen business string, shows a cancelable spinner
 * while it runs, and reports the outcome to a Listener. execute(business, listener) stores both
 * inputs and starts the task. onPreExecute shows the dialog, and doInBackground posts the request
 * and stores either mResp or mException. onPostExecute dismisses the dialog and, unless the task
 * is cancelled, hands the stored outcome to handleResult.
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
import cn.calvoro.ipcall.util.Exceptions;
import cn.calvoro.ipcall.util.Strings;
import cn.calvoro.ipcall.util.UserTask;

import java.io.IOException;

/**
 * 设置显号异步操作
 * 
 */
public class SetBusinessTask extends UserTask<Void, Void, String> {

	Context mCtx;
	String mBusiness;
	Request mReq;
	Response mResp;
	Listener mListener;
	/**
	 * Set only when Session.post throws IOException; handleResult checks it before mResp.
	 */
	IOException mException;
	ProgressDialog mProcess;

	public SetBusinessTask(Context context) {
		mCtx = context;
	}

	public SetBusinessTask execute(String business, Listener listener) {
		Contract.require(Strings.notEmpty(business), "mS == null or empty");
		Contract.require(listener != null, "listener == null");

		mListener = listener;
		mBusiness = business;

		this.execute();
		return this;
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();

		mProcess = new ProgressDialog(mCtx);
		mProcess.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProcess.setMessage(mCtx.getString(R.string.setting_show_number));
		mProcess.setCancelable(true);
		// Backing out of the dialog only notifies the listener and never calls cancel on the task,
		// so onPostExecute still runs and isCancelled() decides whether handleResult follows.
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
				// Clearing the field in finally, even if dismiss threw, makes later calls do
				// nothing, so onCancelled and onPostExecute can both call this without dismissing
				// twice.
				mProcess = null;
			}
		}
	}

	@Override
	public String doInBackground(Void... params) {

		try {
			// The request carries t=setbusiness, m=1 and s set to the business given to execute.
			// Only IOException is caught, so other failures from post are not turned into
			// mException.
			mReq = Request.create().putReq("t", "setbusiness").putReq("m", "1")
					.putReq("s", mBusiness);
			mResp = Session.post(mReq);
		} catch (IOException e) {
			mResp = null;
			mException = e;
		}

		return null;
	}

	@Override
	public void onPostExecute(String result) {
		super.onPostExecute(result);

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
			// When handle() returns true no listener method is called; when it returns false, the
			// response's msg value goes to onSuccess.
			if (!helper.handle()) {
				mListener.onSuccess(mResp.getResp("msg"));
			}
		}
	}

	/**
	 * 设置显号异步操纵事件
	 * 
	 */
	public interface Listener {
		/**
		 * 设置显号成功
		 * 
		 * @param s
		 *            服务器返回数据
		 */
		public void onSuccess(String s);

		/**
		 * 异步操纵中途取消
		 */
		public void onCancelled();

		/**
		 * 异步操纵中途异常
		 * 
		 * @param e
		 *            异常
		 */
		public void onException(IOException e);
	}

}
