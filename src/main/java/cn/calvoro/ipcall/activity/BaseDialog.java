/*
 * Builder creates the dialog and at once wires both buttons through onButton, so each button
 * closes the dialog even when no listener is given. setYesListener and setCancelListener later
 * replace those handlers, wrapping the listener in a Runnable. The setters return the Builder for
 * chaining, and show() displays the dialog. mAutoDismiss is shared by both buttons and read on
 * every click.
 */
package cn.calvoro.ipcall.activity;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.calvoro.ipcall.R;

/**
 * The app's dialog (layout "dialog"): a title, a content area, and a yes and a cancel button. A
 * button runs its listener, then closes the dialog unless dismissDialog(false) was called.
 */
public class BaseDialog extends Dialog {

	public interface YesListener {

		void doYes();
	}

	public interface CancelListener {

		void doCancel();
	}

	public interface BackPressedListener {

		void backPressed();
	}

	/**
	 * Once false, the buttons run their listener but leave the dialog open until
	 * dismissDialog(true).
	 */
	private boolean mAutoDismiss = true;

	private BackPressedListener mBackPressedListener;

	public BaseDialog(Context context) {
		super(context, R.style.IpcallDialog);
		setContentView(R.layout.dialog);
	}

	/**
	 * Whether the buttons close the dialog; true also closes it now.
	 */
	public void dismissDialog(boolean dismiss) {
		mAutoDismiss = dismiss;
		if (dismiss) {
			dismiss();
		}
	}

	public void setBackPressedListener(BackPressedListener listener) {
		mBackPressedListener = listener;
	}

	@Override
	public void onBackPressed() {
		// The listener runs before the default handling, which cancels the dialog only when it is
		// cancelable.
		if (mBackPressedListener != null) {
			mBackPressedListener.backPressed();
		}
		super.onBackPressed();
	}

	/**
	 * The listener runs first so it can call dismissDialog(false) and keep the dialog open for
	 * this very click.
	 */
	void onButton(Runnable listener) {
		if (listener != null) {
			listener.run();
		}
		if (mAutoDismiss) {
			dismiss();
		}
	}

	public static class Builder {

		private final BaseDialog mDialog;

		public Builder(Context context) {
			mDialog = new BaseDialog(context);
			// Default wiring: with no listener, the buttons just close the dialog.
			setButton(R.id.dialog_yes, null, null);
			setButton(R.id.dialog_cancel, null, null);
		}

		public Builder setTitle(String title) {
			((TextView) mDialog.findViewById(R.id.dialog_title_text)).setText(title);
			return this;
		}

		public Builder setMessage(String message) {
			((TextView) mDialog.findViewById(R.id.dialog_message_tv)).setText(message);
			return this;
		}

		public Builder setYesListener(YesListener listener) {
			return setYesListener(null, listener);
		}

		/**
		 * A null text keeps the layout's label; a null listener leaves a button that only closes
		 * the dialog.
		 */
		public Builder setYesListener(String text, final YesListener listener) {
			return setButton(R.id.dialog_yes, text, listener == null ? null : new Runnable() {

				public void run() {
					listener.doYes();
				}
			});
		}

		public Builder setCancelListener(CancelListener listener) {
			return setCancelListener(null, listener);
		}

		public Builder setCancelListener(String text, final CancelListener listener) {
			return setButton(R.id.dialog_cancel, text, listener == null ? null : new Runnable() {

				public void run() {
					listener.doCancel();
				}
			});
		}

		/**
		 * Replaces any earlier click listener on the button, so the last setter call wins.
		 */
		private Builder setButton(int id, String text, final Runnable listener) {
			Button button = (Button) mDialog.findViewById(id);
			if (text != null) {
				button.setText(text);
			}
			button.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					mDialog.onButton(listener);
				}
			});
			return this;
		}

		/**
		 * Hides the cancel button; the dialog then closes only through yes.
		 */
		public Builder setNoCancel(boolean noCancel) {
			mDialog.findViewById(R.id.dialog_cancel).setVisibility(noCancel ? View.GONE : View.VISIBLE);
			// Not cancelable means the back key and an outside touch no longer close the dialog.
			mDialog.setCancelable(!noCancel);
			return this;
		}

		public Builder setNoYes(boolean noYes) {
			mDialog.findViewById(R.id.dialog_yes).setVisibility(noYes ? View.GONE : View.VISIBLE);
			return this;
		}

		/**
		 * Puts the view in the content area, in place of the message.
		 */
		public Builder addView(View view) {
			// The message view is hidden, not removed, and the new view is appended after it at
			// full width.
			mDialog.findViewById(R.id.dialog_message_tv).setVisibility(View.GONE);
			((LinearLayout) mDialog.findViewById(R.id.dialog_content)).addView(view,
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			return this;
		}

		/**
		 * Returns the dialog without showing it, e.g. so a caller can call dismissDialog later.
		 */
		public BaseDialog getDialog() {
			return mDialog;
		}

		public BaseDialog show() {
			mDialog.show();
			return mDialog;
		}
	}
}
