package cn.calvoro.ipcall.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.proto.Request;
import cn.calvoro.ipcall.proto.RespHandler;
import cn.calvoro.ipcall.proto.Response;
import cn.calvoro.ipcall.proto.Session;
import cn.calvoro.ipcall.setting.AppSetting;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.util.Contract;
import cn.calvoro.ipcall.util.Exceptions;
import cn.calvoro.ipcall.util.Strings;
import cn.calvoro.ipcall.util.UserTask;

import java.io.IOException;

public class LoginTask extends UserTask<Void, Void, String>
{
	Context mCtx;
	Listener mListener;
	String mLoginName;
	String mLoginPwd;
	ProgressDialog mProcess;
	Response mResp;
    IOException mException;

    public LoginTask(Context context)
    {
        Contract.require(context != null, "context == null");
        mCtx = context;
    }
	
	public interface Listener
	{
		void onSuccess();
		void onCancelled();
		void onException(Exception exception);
	}
	
	public LoginTask execute(final String name, final String password, Listener listener)
	{
		Contract.require(Strings.notEmpty(name), "name is null or empty");
		Contract.require(Strings.notEmpty(password), "pwd is null or empty");
        Contract.require(listener != null, "listener == null");
        
		mLoginName = name;
		mLoginPwd = password;
		mListener = listener;
		execute();
		markDoLogin();
		return this;
	}
	
	public void showProcess()
	{
        mProcess = new ProgressDialog(mCtx);
        mProcess.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProcess.setMessage(mCtx.getString(R.string.login_going));
        mProcess.setCancelable(true);
        mProcess.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
	
	@Override
	public String doInBackground(Void... params) 
	{
		try 
		{
			Request req = Request.create()
				.putReq("t", "login")
				.putReq("account", mLoginName)
				.putReq("pwd", mLoginPwd);
			mResp = Session.post(req);
        }
		catch (IOException e) 
		{
			mResp = null;
			mException = e;
        }
		return null;
	}
	
	@Override
    public void onPostExecute(String result) {
        dismissProgress();
        if (!isCancelled()) {
        	handleResult();
        }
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
	
    void handleResult()
    {
        if (mException != null) {
        	mListener.onException(mException);
        }
        else {
            if(mResp == null)
            {
                Contract.invariant(false, "exception and resp all null");
            }
            
            RespHandler handler = new RespHandler(mCtx, mResp);
            if (!handler.handle()) {
            	String uid = mResp.getResp("uid");
            	String pwd = mResp.getResp("pwd");
            	String bindnum = mResp.getResp("num");

                UserSetting.putUid(uid);
                UserSetting.putPwd(pwd);
                UserSetting.putBindnum(bindnum);
                if (Strings.notEmpty(bindnum)) {
                    UserSetting.putCaller(bindnum);
                }
                AppSetting.markManuReg(false);
                
                // save SIP information
                String sipurl = mResp.getResp("sipurl");
                String sipid = mResp.getResp("sipid");
                String sippwd = mResp.getResp("sippwd");
                UserSetting.putSipurl(sipurl);
                UserSetting.putSipid(sipid);
                UserSetting.putSippwd(sippwd);

                mListener.onSuccess();
                setTmidTimes();
            }
        }
    }
    private void setTmidTimes(){
        UserSetting.putTmidTime(5);
    }
    static void markDoLogin() {
		UserSetting.markDoLogin(true);
	}
}
