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

public class GetPasswordTask extends UserTask<Void, Void, String>  
{
	Context mCtx;
	String  mNumber;
	Listener    mListener;
	ProgressDialog mProcess;
	
	Request mReq;
	Response mResp;
	IOException mException;
	
	public interface Listener
	{
		void onSuccess();
		void onCancelled();
		void onException(IOException exception);
	}
	
	public GetPasswordTask(Context context) 
	{
		Contract.require(context != null, "context == null");
		mCtx = context;
	}
	
	public GetPasswordTask execute(final String number, Listener listener)
	{
		Contract.require(Strings.notEmpty(number), "number is null or empty");
		Contract.require(listener != null, "listener == null");
		
		mNumber = number;
		mListener = listener;
		execute();
		return this;
	}
	
	@Override
    public void onPreExecute()
    {
        mProcess = new ProgressDialog(mCtx);
        mProcess.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProcess.setMessage(mCtx.getString(R.string.forget_send));
        mProcess.setCancelable(true);
        mProcess.setOnCancelListener(new DialogInterface.OnCancelListener() 
        {
            @Override
            public void onCancel(DialogInterface dialog) 
            {
                mListener.onCancelled();
            }
        });
        mProcess.show();
    }
	
	@Override 
	public void onCancelled()
	{
		super.onCancelled();
		dismissProgress();
	}
	
	void dismissProgress()
	{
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
	public String doInBackground(Void... params) 
	{
		try 
		{
			mReq = Request.create()
				.putReq("t", "findpwd")
				.putReq("num", mNumber);
			mResp = Session.post(mReq);
        }
		catch (IOException e) 
		{
			mResp = null;
			mException = e;
        }
		return null;
	}
	
	@Override
    public void onPostExecute(String result) 
    {
        super.onPostExecute(result);
        dismissProgress();
        if (!isCancelled()) {
        	handleResult(result);
        }
    }
	
	private void handleResult(String result) 
	{
        if(mException != null) {
        	mListener.onException(mException);
        }
		else 
		{
            if (mResp == null)
            {
                Contract.invariant(false, "exception and resp all null");
            }
            
            RespHandler handler = new RespHandler(mCtx, mResp);
            if(!handler.handle())
            {
                mListener.onSuccess();
            }
        }
	}
}
