/*
 * Asks the server for update information with a request that carries only t=update, and hands the
 * result to a Listener. onPreExecute shows a cancelable spinner, and doInBackground posts the
 * request and keeps either the response or the IOException. onPostExecute dismisses the spinner
 * and, if the task was not cancelled, dispatches the stored outcome. execute(listener) sets
 * mListener before the task starts, since both the dialog and the result path call it.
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
import cn.calvoro.ipcall.util.UserTask;

import java.io.IOException;

/**
 * 更新异步操纵
 * 
 */
public class UpdateTask extends UserTask<Void, Void, String> {

	Context mCtx;
	ProgressDialog mProcess;

	Request mReq;
	Response mResp;
	/**
	 * Non-null only after post threw IOException; it takes precedence over mResp in handleResult.
	 */
	IOException mException;
	Listener mListener;

	/**
	 * @param context
	 *            上下文
	 */
	public UpdateTask(Context context) {
		Contract.require(context != null, "context == null");
		mCtx = context;
	}

	/**
	 * @param listener
	 *            监听事件
	 * @return this
	 */
	public UpdateTask execute(Listener listener) {
		Contract.require(listener != null, "listener == null");
		mListener = listener;
		this.execute();
		return this;
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();

		// show dialog
		mProcess = new ProgressDialog(mCtx);
		mProcess.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProcess.setMessage(mCtx.getString(R.string.update_fetching_version));
		mProcess.setCancelable(true);
		mProcess.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (mListener != null) {
					// Cancelling the dialog only informs the listener and does not cancel the
					// task, so a result can still be delivered afterwards unless isCancelled() is
					// true.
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
				// Nulling in finally makes a second call, from onCancelled and then onPostExecute,
				// do nothing even if dismiss threw.
				mProcess = null;
			}
		}
	}

	@Override
	public String doInBackground(Void... params) {

		try {
			// Only the request type is sent; failures other than IOException are not caught here.
			mReq = Request.create().putReq("t", "update");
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
		if (mException != null) {
			mListener.onException(mException);
		} else {
			Contract.invariant(mResp != null, "resp == null");

			RespHandler helper = new RespHandler(mCtx, mResp);
			if (!helper.handle()) {
				// Reached only when handle() returns false. The value passed as the update reason
				// is the response's getErrReason().
				mListener.onSuccess(this.mResp.getErrReason());
			}
		}
	}

	/**
	 * 更新异步操纵时间处理接口
	 */
	public interface Listener {

		/**
		 * 成功获取更新信息回调
		 * 
		 * @param reason
		 *            更改原因
		 */
		public void onSuccess(String reason);

		/**
		 * 取消更新回调
		 */
		public void onCancelled();

		/**
		 * 获取更新信息异常回调
		 * 
		 * @param e
		 *            异常信息
		 */
		public void onException(IOException e);

	}

}
