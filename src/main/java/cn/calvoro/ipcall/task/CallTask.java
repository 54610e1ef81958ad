/*
 * Asks the server to connect a caller number to a called number over the given network type, then
 * reports the returned IVR text and call mode. execute stores the numbers and the listener before
 * running the task. doInBackground posts a "call" request and keeps either the Response or the
 * IOException. onPostExecute passes the outcome to handleResult unless the task was cancelled. No
 * dialog is shown.
 */
package cn.calvoro.ipcall.task;

import android.content.Context;

import cn.calvoro.ipcall.proto.ErrCode;
import cn.calvoro.ipcall.proto.Request;
import cn.calvoro.ipcall.proto.RespHandler;
import cn.calvoro.ipcall.proto.Response;
import cn.calvoro.ipcall.proto.Session;
import cn.calvoro.ipcall.util.Contract;
import cn.calvoro.ipcall.util.Strings;
import cn.calvoro.ipcall.util.UserTask;

import java.io.IOException;

public class CallTask extends UserTask<Void, Void, String> {

	public interface Listener {

		void onCancel();

		void onSuccess( String message, String callmode );

		void onFail( String message );

		void onException( IOException e );
	}

	/**
	 * These default to empty strings, so a field the server leaves out reaches the listener as "".
	 */
	String mCallMode = "";
	String mIvr = "";
	String mCalledNum;
	String mCallerNum;
	String mNetWork;
	Context mCtx;

	Listener mListener;
	Response mResp;
	Request mReq;
	IOException mException;
	
	
	public CallTask( Context context ) {
		Contract.require( context != null, "context == null" );
		mCtx = context;
	}
	
	public CallTask execute( String caller, String called, String netWork, Listener listener ) {

		// Only caller, called and listener are checked; netWork may be null.
		Contract.require( caller != null, "caller is null or empty" );
		Contract.require( called != null, "called is null or empty" );



		Contract.require( listener != null, "listener == null" );
		mListener = listener;
		
		mCallerNum = caller;
		mCalledNum = called;
		mNetWork = netWork;

		execute();
		
		return this;
	}
	
	@Override
	public String doInBackground( Void... params ) {
		try { // call
			mReq = Request.create()
					.putReq( "t", "call" )
					.putReq( "caller", mCallerNum )
					.putReq( "called", mCalledNum )
					.putReq( "network", mNetWork );
			mResp = Session.post( mReq );

		}
		catch ( IOException e ) {

			mResp = null;
			mException = e;
		}

		return null;
	}

	@Override
	public void onPostExecute( String result ) {

		if ( !isCancelled() ) {

			handleResult();
		}
	}

	void handleResult() {

		if ( mException != null )
			mListener.onException( mException );
		else {
			Contract.invariant( mResp != null, "resp == null" );

			int errCode = mResp.getErrCode();

			// Errors that ErrCode.isOtherError accepts go straight to onFail with the server's
			// reason, before RespHandler sees the response.
			if ( ErrCode.isOtherError( errCode ) )
				mListener.onFail( mResp.getErrReason() );
			else {
				// RespHandler handle
				RespHandler handler = new RespHandler( mCtx, mResp );
				// The call counts as a success only when RespHandler.handle() returns false.
				if ( !handler.handle() ) {
					String ivr = mResp.getResp( "ivr" );
					String callMode = mResp.getResp( "callmode" );

					// Example: a response with callmode "x" and no ivr leads to onSuccess("",
					// "x"); the ivr text fills the listener's message parameter.
					if ( Strings.notEmpty( callMode ) )
						mCallMode = callMode;

					if ( Strings.notEmpty( ivr ) )
						mIvr = ivr;

					mListener.onSuccess( mIvr, mCallMode );
				}

			}
		}

	}

}
