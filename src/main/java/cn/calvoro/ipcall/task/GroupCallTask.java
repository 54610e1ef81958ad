package cn.calvoro.ipcall.task;

import android.content.Context;

import cn.calvoro.ipcall.proto.ErrCode;
import cn.calvoro.ipcall.proto.Request;
import cn.calvoro.ipcall.proto.RespHandler;
import cn.calvoro.ipcall.proto.Response;
import cn.calvoro.ipcall.proto.Session;
import cn.calvoro.ipcall.util.Contract;
import cn.calvoro.ipcall.util.UserTask;

import java.io.IOException;

public class GroupCallTask extends UserTask<Void, Void, String> 
{
	Context mCtx;
	Listener mListener;
	String mCallerNum;
	String[] mCalledNum;
	
	Request mReq;
	Response mResp;
	IOException mException;
	
	public GroupCallTask(Context context)
	{
		Contract.require(context != null, "context == null");
		mCtx = context;
	}
	
	public interface Listener
	{
		void onSuccess();
		void onFail(String reason);
		void onCancel();
		void onException(IOException exception);
	}

	public GroupCallTask execute(final String caller, final String[] called, Listener listener)
	{
		Contract.require(caller != null, "caller is null or empty");
		Contract.require(called != null, "called is null or empty");
		Contract.require(listener != null, "listener == null");
		
		mListener = listener;
		mCallerNum = caller;
		mCalledNum = called;
		execute();
		return this;
	}
	
	@Override 
	public String doInBackground(Void... params) 
	{
		try 
		{
			mReq = Request.create()
						.putReq("t", "groupcall") // 群呼
						.putReq("caller", mCallerNum)
						.putReq("calleds", mCalledNum);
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
        if (!isCancelled()) {
        	handleResult();
        }
    }
	
	void handleResult()
	{
		if(mException != null) {
        	mListener.onException(mException);
        }
		else {
			Contract.invariant(mResp != null, "resp == null");
			int errCode = mResp.getErrCode();
			if(ErrCode.isOtherError(errCode)) {
				mListener.onFail(mResp.getErrReason());
			}
			else {
				RespHandler handler = new RespHandler(mCtx, mResp);
				if(!handler.handle()) {
					mListener.onSuccess();
				}
			}
		}
	}
}
