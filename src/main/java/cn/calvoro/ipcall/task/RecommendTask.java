/*
 * Sends a "recommend" request carrying an array of numbers and reports the outcome through a
 * Listener. execute stores the numbers and listener and starts the task. doInBackground builds and
 * posts the request, leaving either the response or the IOException in fields. onPostExecute
 * dismisses the progress dialog, if one was shown, and, unless the task was cancelled, hands the
 * stored outcome to the listener. showProcess is a separate call that shows a cancelable spinner
 * whose cancel notifies the listener and cancels the task.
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
import cn.calvoro.ipcall.vo.Sms;

import java.io.IOException;

public class RecommendTask extends UserTask<Void, Void, String> {
	public interface Listener {
		void		onException(IOException exception);
		void		onCancelled();
		void		onSuccess();
		Sms			getSms();
	}
	
	Context			mCtx = null;
	Listener		mListener = null;
	
	String[]		mNums = null;
	Response		mResp = null;
	IOException		mException = null;
	ProgressDialog	mProcess = null;
	Request			mReq = null;

	public RecommendTask(Context ctx) {
		Contract.require(ctx != null, "context == null");
		mCtx = ctx;
	}
	
	public RecommendTask execute(String[] nums, Listener listener) {
		mNums = nums;
		
		Contract.require(nums != null, "nums == null");
		// The listener is stored before execute() so that every later callback finds it.
		Contract.require(listener != null, "listener == null");
		mListener = listener;
		
		execute();
		return this;
	}
	
	public void showProcess() {
		// show waiting info
		mProcess = new ProgressDialog(mCtx);
		mProcess.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProcess.setMessage(mCtx.getString(R.string.connect_info));
		mProcess.setCancelable(true);
		// Cancelling the dialog first tells the listener, then calls cancel(true), so the
		// isCancelled check in onPostExecute keeps handleResult from running.
		mProcess.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mListener != null) {
					mListener.onCancelled();
					cancel(true);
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
	
	/**
	 * Dismissal errors are swallowed and the field is cleared in finally, so a repeat call from
	 * onCancelled or onPostExecute does nothing.
	 */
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
					.putReq("t", "recommend")
					.putReq("friend", mNums);
			mResp = Session.post(mReq);
		} catch (IOException e) {
			mResp = null;
			mException = e;
		}
		return null;
	}

	@Override
	public void onPostExecute(String result) {
		dismissProgress();
		if (!isCancelled()) {
			handleResult(result);
		}
	}
	
	/* 
	 * 处理结果
	 */
	private void handleResult(String result) {
		// The exception takes priority. With no exception a response is required, and onSuccess
		// fires only when RespHandler.handle() returns false, so a true result ends without any
		// listener callback.
		if (mException != null) {
			mListener.onException(mException);
		} else {
			if (mResp == null) {
				Contract.invariant(false, "exception and resp all null");
			}
			RespHandler handler = new RespHandler(mCtx, mResp);
			if (!handler.handle()) {
				mListener.onSuccess();
			}
		}
	}
}
