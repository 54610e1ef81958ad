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

public class ModifyTask extends UserTask<Void, Void, String>{
	Context mCtx;
	Listener mListener;
	ProgressDialog mProcess;
	String    mOldPwd;
	String    mNewPwd;
	
	Request mReq;
	Response mResp;
	IOException mException;
	
	public ModifyTask(Context context) {
	   mCtx = context;
	}
	
	public interface Listener {
		void onSuccess();
		void onException(IOException exception);
		void onCancelled();
	}

	public ModifyTask execute(final String oldPwd, final String newPwd, Listener listener)
	{
		Contract.require(oldPwd != null, "oldPwd is null or empty");
		Contract.require(newPwd != null, "newPwd is null or empty");
		Contract.require(listener != null, "listener == null");
		
		mListener = listener;
		mOldPwd = oldPwd;
		mNewPwd = newPwd;
		execute();
		return this;
	}
	
	@Override
    public void onPreExecute() {
		super.onPreExecute();
        mProcess = new ProgressDialog(mCtx);
        mProcess.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProcess.setMessage(mCtx.getString(R.string.modify_modifying));
        mProcess.setCancelable(true);
        mProcess.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(mListener != null) {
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
                mProcess = null;
            }
        }
	}
	
	@Override
	public String doInBackground(Void... values) {
		try {
			mReq = Request.create()
				.putReq("t", "setpwd")
				.putReq("old", mOldPwd)
				.putReq("new", mNewPwd);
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
        if (!isCancelled()) {
        	handleResult(result);
        }
    }
	
	private void handleResult(String result) {
        if(mException != null) {
        	mListener.onException(mException);
        } else {
            if (mResp == null)
            {
                Contract.invariant(false, "exception and resp all null");
            }
            RespHandler handler = new RespHandler(mCtx, mResp);
            if(!handler.handle()) {
                mListener.onSuccess();
            }
        }
	}
}
