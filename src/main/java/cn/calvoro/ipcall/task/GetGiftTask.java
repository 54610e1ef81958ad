/*
 * Claims a gift package by id with a "getgift" request. On success it clears the new-gift flag and
 * gives the listener the response's "t" value as the balance. execute(id, listener) shows a
 * cancellable spinner itself before running the task. doInBackground keeps either the Response or
 * the IOException, and onPostExecute closes the spinner and handles the outcome unless the task
 * was cancelled. Cancelling the dialog notifies the listener and cancels the task, so no result is
 * delivered.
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

public class GetGiftTask extends UserTask<Void, Void, String> {

	public interface Listener {

		void onCancelled();

		void onException( IOException e );

		void onSuccess( String balance );
	}

	Listener mListener;
	IOException mException;
	ProgressDialog mProcess;
	Response mResp;
	Request mReq;
	String mId;
	Context mCtx;

	public GetGiftTask( Context activity ) {
		Contract.require( activity != null, "context == null" );
		this.mCtx = activity;
	}

	public GetGiftTask execute( String id, Listener listener ) {
		// The id is stored before it is checked.
		this.mId = id;
		Contract.require( id != null, "id == null" );
		Contract.require( listener != null, "listener == null" );
		this.mListener = listener;

		// The spinner is shown here, before execute, rather than in onPreExecute.
		showProcess();

		execute();

		return this;
	}

	public void showProcess() {

		mProcess = new ProgressDialog( mCtx );

		mProcess.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		mProcess.setMessage( mCtx.getString( R.string.connect_info ) );
		mProcess.setCancelable( true );
		mProcess.setOnCancelListener( new DialogInterface.OnCancelListener() {

			public void onCancel( DialogInterface dialog ) {
				if ( mListener != null ) {
					mListener.onCancelled();
					// cancel(true) is called without checking whether the task is still running.
					cancel( true );
				}
			}
		} );

		mProcess.show();
	}

	@Override
	public void onCancelled() {

		super.onCancelled();

		dismissProgress();
	}

	void dismissProgress() {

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
	public String doInBackground( Void... params ) {

		try {
			mReq = Request.create()
					.putReq( "t", "getgift" )
					.putReq( "package", mId );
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
		// The spinner is closed before the cancellation check, so it closes on both paths.
		dismissProgress();
		if ( !isCancelled() )
			handleResult( result );
	}

	private void handleResult( String result ) {
		if ( mException != null )
			mListener.onException( mException );
		else {
			if ( mResp == null )
				Contract.invariant( false, "exception and resp all null" );
			RespHandler handler = new RespHandler( mCtx, mResp );
			if ( !handler.handle() ){
				// Clears the flag that BalanceTask sets to "1" when a base package reports "true".
				UserSetting.setNewGift( "0" );
				// The response's "t" field is passed to the listener as the balance.
				String balance = mResp.getResp( "t" );
				mListener.onSuccess( balance );
			}

		}
	}
}
