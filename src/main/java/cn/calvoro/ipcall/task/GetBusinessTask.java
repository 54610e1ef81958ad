/*
 * Loads business settings with a "getbusiness" request whose "m" field is "1", and saves the
 * response's "m" and "s" values through UserSetting.putBusiness and putBusinessSet. execute stores
 * the listener and runs the task. onPreExecute shows a cancellable spinner. doInBackground keeps
 * either the Response or the IOException. onPostExecute closes the spinner and, unless the task
 * was cancelled, handles the outcome.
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
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.util.Contract;
import cn.calvoro.ipcall.util.Exceptions;
import cn.calvoro.ipcall.util.UserTask;

import java.io.IOException;

public class GetBusinessTask extends UserTask<Void, Void, String> {

	public interface Listener {

		void onCancelled();

		void onException( IOException e );

		void onSuccess();
	}

	Listener mListener;
	IOException mException;
	Response mResp;
	Request mReq;
	Context mCtx;
	ProgressDialog mProcess;
	/**
	 * Unlike the other tasks, the constructor does not run a Contract check on the context.
	 */
	public GetBusinessTask(Context activity) {
		this.mCtx = activity;
	}
	
	public GetBusinessTask execute(Listener listener){
		Contract.require( listener != null, "listener == null" );
		mListener = listener;
		
		execute();
		
		return this;
	}

	@Override
	public void onPreExecute() {

		super.onPreExecute();

		mProcess = new ProgressDialog( mCtx );

		mProcess.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		mProcess.setMessage( mCtx.
				getString( R.string.business_get_set) );
		mProcess.setCancelable( true );
		mProcess.setOnCancelListener( new DialogInterface.OnCancelListener() {

			public void onCancel( DialogInterface dialog ) {
				// Cancelling the dialog only notifies the listener and does not cancel the task.
				if(mListener!=null)
					mListener.onCancelled();
			}
		} );

		mProcess.show();

	}
	
	@Override
	public void onCancelled() {
		
		super.onCancelled();
		// Closing the spinner here covers cancellation, since onPostExecute skips a cancelled
		// task.
		dismissProgress();
	}
	
	void dismissProgress() {

		// mProcess is nulled in finally, so a second call does nothing; errors from dismissing are
		// swallowed.
		if ( mProcess != null ) {
			try {
				mProcess.dismiss();
			}
			catch ( Exception ignore ) {
				Exceptions.ignore( ignore );
			}
			finally {
				mProcess = null;
			}
		}
	}

	@Override
	public String doInBackground( Void... values ) {
		
		try {
			mReq = Request.create().putReq("t", "getbusiness").putReq("m", "1");
			mResp = Session.post( mReq );
		}
		catch ( IOException e ) {

			mResp = null;
			mException = e;
		}

		return null;
	}
	
	@Override
	public void onPostExecute(String result) {
		super.onPostExecute( result );

		dismissProgress();

		if ( !isCancelled() ){
			handleResult( result );
		}
	}
	
	
	private void handleResult( String result) {

		if ( mException != null )
			mListener.onException( mException );

		else {
			// Reaching this point with neither an exception nor a response breaks the invariant.
			if ( mResp == null )
				Contract.invariant( false, "exception and resp all null" );

			RespHandler handler = new RespHandler( mCtx, mResp );
			// The values are stored only when RespHandler.handle() returns false.
			if ( !handler.handle() ){
				String msg = mResp.getResp( "m" );
				String set = mResp.getResp( "s" );
				// Both settings are written before onSuccess, so the listener can read them
				// straight away.
				UserSetting.putBusiness( msg );
				UserSetting.putBusinessSet( set );
				mListener.onSuccess();
			}
		}
	}

}
