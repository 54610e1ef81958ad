/*
 * Sends a list of phone numbers as the family field of a vipnum request and returns the numbers
 * the server lists back under the same key. execute stores the numbers, shows a cancelable spinner
 * and starts the task. doInBackground posts the request and keeps either the response or the
 * IOException. onPostExecute dismisses the spinner and, unless the task was cancelled, converts
 * the reply's JSON array into a String array for the Listener.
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

import org.json.JSONArray;
import org.json.JSONException;

/**
 * vipNUM服务
 * 
 */
public class VipNumTask extends UserTask<Void, Void, String> {

	Context mCtx;
	String[] mNums;

	Request mReq;
	Response mResp;

	ProgressDialog mProcess;
	Listener mListener;
	IOException mException;

	/**
	 * 构造函数
	 * @param context 上下文
	 */
	public VipNumTask(Context context) {
		Contract.require(context != null, "context == null");
		mCtx = context;
	}

	/**
	 * 
	 * @param nums
	 *            电话number列表
	 * @param listener
	 *            vipNum发送监听
	 * @return vipNumTask对象
	 */
	public VipNumTask execute(String[] nums, Listener listener) {
		// The array is stored before the null check and sent unchanged; an empty array passes the
		// check.
		mNums = nums;
		Contract.require(nums != null, "nums == null");
		Contract.require(listener != null, "listener == null");
		mListener = listener;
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
					// cancel(true) makes isCancelled() true, so onPostExecute dismisses the
					// spinner but skips handleResult; the listener hears only onCancelled.
					VipNumTask.this.cancel(true);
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
				mProcess = null;
			}
		}
	}

	@Override
	public String doInBackground(Void... params) {
		try {

			// The numbers array goes into the request as is under family; only IOException from
			// post is turned into mException.
			mReq = Request.create().putReq("t", "vipnum")
					.putReq("family", mNums);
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
		if (!this.isCancelled()) {
			handleResult(result);
		}
	}

	private void handleResult(String result) {
		if (null != mException) {
			mListener.onException(mException);
		} else {
			// Neither an exception nor a response at this point is reported through
			// Contract.invariant before the response is used.
			if (null == mResp) {
				Contract.invariant(false, "exception and resp all null");
			}
			RespHandler helper = new RespHandler(mCtx, mResp);
			if (!helper.handle()) {
				// Each element is copied by index, so a reply family of ["a","b"] yields
				// {"a","b"}.
				JSONArray familyNum = mResp.getRespJSONArray("family");
				String[] strs = null;
				try {
					// If familyNum is null, length() throws before strs is assigned and strs stays
					// null; a JSONException partway through leaves the remaining entries null.
					strs = new String[familyNum.length()];
					for (int i = 0; i < familyNum.length(); i++) {
						strs[i] = familyNum.getString(i);

					}
				} catch (NullPointerException e) {
					Exceptions.ignore(e);
				} catch (JSONException e) {
					Exceptions.ignore(e);
				}

				// Called even when conversion failed, so the listener may receive null or a partly
				// filled array.
				mListener.onSuccess(strs);
			}
		}
	}

	/**
	 * Vip用户点击替换显号事件
	 */
	public interface Listener {

		/**
		 * vip用户号码替换监听实现方法
		 * @param num 替换的显号
		 */
		public void onSuccess(String[] num);

		/**
		 * vip用户点击替换显示取消时提示
		 */
		public void onCancelled();

		/**
		 * vip用户点击替换显示时异常提示
		 * @param e 异常信息
		 */
		public void onException(IOException e);

	}

}
