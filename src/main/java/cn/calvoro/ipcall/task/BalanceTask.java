/*
 * Fetches the account balance with a "balance" request and stores the raw balance JSON plus the
 * base, gift and score values in UserSetting. execute(Listener) starts a PullTask, stores the
 * listener and runs the task. doInBackground keeps either the Response or the IOException in
 * fields. onPostExecute then closes the spinner and, unless the task was cancelled, passes the
 * outcome to handleResult. showProcess is optional: it shows a cancellable spinner whose cancel
 * notifies the listener and stops the running task.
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
import cn.calvoro.ipcall.push.PullTask;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.util.Contract;
import cn.calvoro.ipcall.util.Exceptions;
import cn.calvoro.ipcall.util.Strings;
import cn.calvoro.ipcall.util.UserTask;
import cn.calvoro.ipcall.vo.Balance;

import java.io.IOException;

import org.json.JSONException;

public class BalanceTask extends UserTask<Void, Void, String> {

	public interface Listener {

		void onCancelled();

		void onException( IOException e );

		void onSuccess();
	}

	/**
	 * doInBackground fills exactly one of mException and mResp, and handleResult checks mException
	 * first.
	 */
	IOException    mException;
	Listener       mListener;
	ProgressDialog mProcess;
	Request        mReq;
	Response       mResp;
	/**
	 * Becomes "true" once any base package's getV() equals "true"; this decides whether setNewGift
	 * gets "1" or "0".
	 */
	String mGift = "false";

	Context mCtx;

	public BalanceTask( Context context ) {

		Contract.require( context != null, "context == null" );

		mCtx = context;
		getTmid( mCtx );

	}

	public BalanceTask execute( Listener listener ) {

		Contract.require( listener != null, "listener == null" );
		// The pull task is started before the balance request and does not depend on its outcome.
		startPullTask();
		mListener = listener;

		execute();

		return this;
	}

	public void showProcess() {

		mProcess = new ProgressDialog( mCtx );

		mProcess.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		mProcess.setMessage( mCtx.getString( R.string.setting_get_amount ) );
		mProcess.setCancelable( true );
		mProcess.setOnCancelListener( new DialogInterface.OnCancelListener() {

			public void onCancel( DialogInterface dialog ) {
				// If the dialog is cancelled before execute(Listener) stores a listener, nothing
				// happens; otherwise the listener is told first and the task is then cancelled
				// only while it is still running.
				if(mListener!=null){
					mListener.onCancelled();
					if ( isRunning() ) {
						cancel( true );

					}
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

		// mProcess is nulled in finally, so the second call from onCancelled or onPostExecute does
		// nothing; errors from dismissing are swallowed.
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

		try { // balance
			mReq = Request.create().putReq( "t", "balance" );

			mResp = Session.post( mReq );

		}
		catch ( IOException e ) {

			mResp = null;
			mException = e;
		}

		// The result is always null; the outcome travels through mResp and mException.
		return null;
	}

	@Override
	public void onPostExecute( String result ) {

		dismissProgress();
		if ( !isCancelled() ) {

			handleResult( result );
		}
	}

	public void handleResult( String result ) {

		if ( mException != null )
			mListener.onException( mException );

		else {
			// Reaching this point with neither an exception nor a response breaks the task's
			// invariant.
			if ( mResp == null )
				Contract.invariant( false, "exception and resp all null" );

			RespHandler handler = new RespHandler( mCtx, mResp );

			// The response is parsed as a balance only when RespHandler.handle() returns false.
			if ( !handler.handle() )
				try {
					Balance balance = Balance.createFromResponse( mResp );
					String balanceJson = balance.toString();
					String baseValue = balance.getBaseValue();
					String giftValue = balance.getGiftValue();
					String scoreValue = balance.getScore();
					Balance.BasePackage[] packages = balance.getBasePackage();
					// Example: packages whose getV() values are "false" then "true" set mGift to
					// "true", so setNewGift("1") runs.
					for(int i = 0;i<packages.length;i++){
						String newGift = packages[i].getV();
						if(Strings.equals( "true", newGift ))
							mGift = "true";
					}
					if(Strings.equals( "true", mGift ))
						UserSetting.setNewGift( "1" );
					else if(Strings.equals( "false", mGift ))
						UserSetting.setNewGift( "0" );

					UserSetting.putBalance( balanceJson );
					UserSetting.putCapitalValue( baseValue );
					UserSetting.putGiftValue( giftValue );
					UserSetting.putScoreValue( scoreValue );

					// The values are saved and the balance is marked as no longer needed before
					// the listener hears success.
					UserSetting.markisNeedBalance( false );
					mListener.onSuccess();
				}
				catch ( JSONException ignore ) {

					Exceptions.ignore( ignore );
					// A JSON parse failure is wrapped in an IOException, so the listener sees a
					// single error type.
					mListener.onException( new IOException( ignore ) );
				}

		}

	}

	private void getTmid( Context mCtx ) {
	}

	private void startPullTask() {
		new PullTask( mCtx.getApplicationContext() ).execute( "", null );
	}

}
