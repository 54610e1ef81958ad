/*
 * Shows a non-cancelable dialog that asks for the caller number. The field is prefilled with the
 * saved caller number, or the bound number if that is empty. On confirm, the typed number is
 * checked against three digit patterns; if it matches, it is saved through UserSetting and passed
 * to the listener. show stores the listener before building the dialog, because both button
 * callbacks read that field.
 */
package cn.calvoro.ipcall.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.activity.BaseDialog;
import cn.calvoro.ipcall.setting.UserSetting;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CallerNumberSetter{
	private Listener listener;
	/**
	 * Entry point; a null listener is allowed and becomes a no-op one.
	 */
	public void show(Context context,Listener listener){
		setListener(listener);
		showInputDialog(context);
	}

	private void setListener(Listener listener) {
		// Swapping null for NullListener means the callbacks at onOk and onCancel never need a
		// null check.
		if(listener != null){
			this.listener = listener;
		}else{
			this.listener = new NullListener();
		}
	}

	// Accepts numbers starting with 0, mobile numbers starting with 1, or international numbers starting with 00
	private boolean check(String typedNumber){
        // Each pattern is anchored and all digits, so lengths are fixed: for example, 12345678901
        // has a leading 1 plus ten digits and passes the second test, while a leading 0 needs 10
        // to 12 digits in total and a leading 00 needs 11 to 16.
        Pattern p = Pattern.compile("^(0)\\d{9,11}$");
        Matcher m = p.matcher(typedNumber);
		
        Pattern p1 = Pattern.compile("^(1)\\d{10}$");
        Matcher m1 = p1.matcher(typedNumber);

        Pattern p2 = Pattern.compile("^(00)\\d{9,14}$");
        Matcher m2 = p2.matcher(typedNumber);

        return m.matches() || m1.matches() || m2.matches();
	}

	private void showInputDialog(final Context context){
		View view = initInputView(context);
		final EditText editor = (EditText) view.findViewById(R.id.callersetter_dialog_edit);
		final BaseDialog.Builder builder = new BaseDialog.Builder(context).setTitle(context.getString(R.string.calling_input_num));
		final BaseDialog dialog = builder.getDialog();
		dialog.dismissDialog(false);
		builder.setYesListener(new BaseDialog.YesListener() {
			@Override
			public void doYes() {
				String number = editor.getText().toString();
				if(number == null){
					number = "";
				}
				boolean checkResult = check(number);
				// An invalid number only shows a toast and returns before the dismiss, save and
				// listener steps.
				if(!checkResult){
					Toast.makeText(context, context.getString(R.string.number_format_err), Toast.LENGTH_LONG).show();
					return;
				}
				// A valid number is dismissed, persisted and then reported, in that order.
				dialog.dismissDialog(true);
				UserSetting.putCaller(number);
				listener.onOk(number);
			}
		}).setCancelListener(new BaseDialog.CancelListener() {
			@Override
			public void doCancel() {
				dialog.dismissDialog(true);
				listener.onCancel();
			}
		});
		// The dialog's built-in content is cleared and replaced by the inflated input row.
		LinearLayout contentLayout = (LinearLayout) dialog.findViewById(R.id.dialog_content);
		contentLayout.removeAllViews();
		contentLayout.setOrientation(LinearLayout.HORIZONTAL);
		contentLayout.addView(view);
		// With cancel disabled, only the two buttons end the dialog, so exactly one of onOk or
		// onCancel reports the outcome.
		dialog.setCancelable(false);
		dialog.show();
	}
	
	private View initInputView(Context context){
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.callersetter_dialog_item, null);
		final EditText editor = (EditText) layout.findViewById(R.id.callersetter_dialog_edit);
		TextView txt = (TextView) layout.findViewById(R.id.callersetter_dialog_text);
		String num = UserSetting.getCaller();
		if(Strings.isEmpty(num)){
			num = UserSetting.getBindnum();
		}
		// The field is prefilled only when a non-empty number was found.
		if(num.length()>0 && !num.equals("") ){
			editor.setText(num);
		}
		editor.setInputType(EditorInfo.TYPE_CLASS_PHONE);
		txt.setText(context.getString(R.string.calling_answer_num));
		return layout;
	}
	
	public static interface Listener{
		void onOk(String number);
		void onInputError();
		void onCancel();
	}
	
	static class NullListener implements Listener{
		@Override
		public void onOk(String number) {
		}
		@Override
		public void onCancel() {
		}
		@Override
		public void onInputError() {
		}
	}
}
