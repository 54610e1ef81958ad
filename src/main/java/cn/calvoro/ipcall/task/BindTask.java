/*
 * Binds a phone number by running a RegisterTask in bind mode behind a cancellable spinner, and
 * reports the result through its own Listener. execute(Listener) stores the listener, shows the
 * dialog, then starts registration. The registration callbacks close the dialog and forward
 * failures, exceptions and manual-registration requests. Success is reported only when UserSetting
 * holds a non-empty bind number, either right after registration succeeds or once the number
 * lookup finishes. cancel(boolean) closes the dialog and cancels a RegisterTask that is still
 * running.
 */
package cn.calvoro.ipcall.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.push.PullTask;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.util.Contract;
import cn.calvoro.ipcall.util.Exceptions;
import cn.calvoro.ipcall.util.Strings;

public class BindTask {

	public interface Listener {

		void onManuReg();

		void onCancelled();

		void onSuccess( String bindnum );

		void onFail( String error );

		void onException( Exception e );
	}

	Listener       mListener;
	ProgressDialog mProcess;
	RegisterTask mRegister;
	Context        mCtx;

	public BindTask( Context context ) {

		Contract.require( context != null, "context == null" );
		mCtx = context;
	}

	public BindTask execute( Listener listener ) {

		Contract.require( listener != null, "listener == null" );

		mListener = listener;

		execute();

		return this;
	}

	void execute() {

		showProcess();

		register();

	}

	void register() {
		
		mRegister = new RegisterTask( mCtx );
		mRegister.setForBindNum( true );

		mRegister.execute( new RegisterTask.Listener() {

			@Override
			public void onSuccess() {

				// A pull task is started only when a token is stored.
				if ( !Strings.isEmpty( UserSetting.gettoken() ) ) {
					new PullTask( mCtx.getApplicationContext() ).execute( "",
							null );
				}

				System.out.println( "send msg sucess!" );
				// If no bind number is stored yet, nothing is reported here and onGetNumFinish
				// gives the final answer.
				handleBindSuc();
			}

			@Override
			public void onFail( String error ) {

				dismissProgress();
				mListener.onFail( error );
			}

			@Override
			public void onException( Exception e ) {

				dismissProgress();
				mListener.onException( e );
				
			}

			// Registration cancellation is not forwarded; the listener's onCancelled comes only
			// from the dialog.
			@Override
			public void onCancelled() {

			}
			
			// Returns true after reporting success, so onGetNumFinish can tell whether a result
			// was already delivered.
			boolean handleBindSuc() {
				String bindNum = UserSetting.getBindnum();
				if ( Strings.notEmpty( bindNum ) ) {
					dismissProgress();
					mListener.onSuccess( bindNum );
					return true;
				}
				return false;
			}

			@Override
			public void onManuReg() {
				mListener.onManuReg();

			}

			@Override
			public void onGetNumFinish() {
				// Example: the lookup finishes with an empty bind number, so the listener gets
				// onFail with the bindnum_fail_tip text.
				if ( !handleBindSuc() ) {
					dismissProgress();
					mListener.onFail( mCtx
							.getString( R.string.bindnum_fail_tip ) );
				}
			}

		} );
		
		// This runs right after registration is started, not after it completes.
		UserSetting.markDoRegister( false );

	}

	void showProcess() {

		mProcess = new ProgressDialog( mCtx );

		mProcess.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		mProcess.setMessage( mCtx.getString( R.string.bindnum_binding ) );
		mProcess.setCancelable( true );
		mProcess.setOnCancelListener( new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel( DialogInterface dialog ) {
				// Cancelling the dialog only notifies the listener; stopping the registration is
				// left to cancel(boolean).
				if(mListener!=null)
					mListener.onCancelled();
			}
		} );

		mProcess.show();
	}
	
	/**
	 * The flag is ignored; cancelling always closes the dialog and stops a running registration.
	 */
	public void cancel( boolean b ) {
		onCancelled();
	}

	void onCancelled() {

		dismissProgress();
		cancelTasks();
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
	
	void cancelTasks() {

		// The registration is cancelled and its reference cleared only while it is running.
		if ( mRegister != null && mRegister.isRunning() ) {
			mRegister.cancel( true );
			mRegister = null;
		}
	}

}
