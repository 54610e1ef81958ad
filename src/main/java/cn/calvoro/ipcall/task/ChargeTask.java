/*
 * Recharges the account with a serial number and password, optionally naming a number to notify,
 * and reports the server's reason text. execute stores the inputs and the listener, then runs the
 * task. onPreExecute shows a cancellable spinner. doInBackground posts a "charge" request and
 * keeps either the Response or the IOException. onPostExecute closes the spinner and calls
 * handleResult unless the task was cancelled.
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

public class ChargeTask extends UserTask<Void, Void, String>{

	public interface Listener {

		void onCancel();

		void onSuccess( String message );

		void onException( IOException e );
	}
	ProgressDialog progressDialog = null;
	Listener mListener;
	Context mCtx;
	Request mReq;
	Response mResp;
	String mSerialNum;
	String mPwd;
	/**
	 * Sent as the "notify" field; unlike serial and password it is not checked, so it may be null.
	 */
	String mRcvMsgNum;
	
	IOException mException;
	
	
	public ChargeTask( Context context) {

		Contract.require( context != null, "context == null" );
		mCtx = context;
	}
	
	public ChargeTask execute(String serial,String password, String num, Listener listener) {
		
		Contract.require( serial != null, "serial is null or empty" );
		Contract.require( password != null, "password  is null or empty" );

		Contract.require( listener != null, "listener == null" );
		
		mListener = listener;
		mSerialNum = serial;
		mPwd = password;
		mRcvMsgNum = num;
		
		execute();
		return this;
	}

	
	@Override
	public void onPreExecute() {
		super.onPreExecute();
		
		progressDialog = new ProgressDialog( mCtx );

		progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		progressDialog.setMessage( mCtx.getString(
				R.string.charge_is_running) );
		progressDialog.setCancelable( true );
		progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel( DialogInterface dialog ) {
				// Cancelling the dialog only notifies the listener and does not cancel this task.
				if(mListener!=null)
					mListener.onCancel();
			}
		} );

		progressDialog.show();
		
	}
	
	@Override
	public String doInBackground( Void... params ) {
		
		try {
			mReq = Request.create()
			.putReq( "t", "charge" )
			.putReq( "num", mSerialNum )
			.putReq( "pwd", mPwd )
			.putReq( "notify", mRcvMsgNum );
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
		super.onPostExecute( result );

		// The spinner is closed before the cancellation check, so it disappears on both paths.
		dismissProgress();
		
		if ( !isCancelled() ) {
			handleResult();
		}

	}
	
	void dismissProgress() {
		// progressDialog is nulled in finally, so repeated calls do nothing; errors from
		// dismissing are swallowed.
		if ( progressDialog != null )
			try {
				progressDialog.dismiss();
			}
			catch ( Exception ignore ) {
				Exceptions.ignore( ignore );
			}
			finally {
				progressDialog = null;
			}
	}

	@Override
	public void onCancelled() {
		super.onCancelled();

		// On cancellation the spinner is closed here, because onPostExecute does not deliver a
		// result for a cancelled task.
		dismissProgress();

	}

	void handleResult(){
		if ( mException != null )
			mListener.onException( mException );

		else {
			// Without an exception, a response must be present.
			Contract.invariant( mResp != null, "resp == null" );

			RespHandler handler = new RespHandler( mCtx, mResp );
			// When RespHandler.handle() returns false, the response's "reason" field is passed to
			// onSuccess as the message.
			if ( !handler.handle() ) {
				String reason = mResp.getResp( "reason" );
				mListener.onSuccess( reason );
			}
		}
	}
	
}
