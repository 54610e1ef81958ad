/*
 * Wraps a BaseDialog.Builder with chained setters and three ready-made bodies: a tappable list, a
 * list of labelled check boxes, and an input box that validates before accepting. Each of those
 * three methods adds its view and shows the dialog at once, so title and button settings must come
 * first. getdialog returns the builder's dialog, which the listeners use to close it.
 */
package cn.calvoro.ipcall.util;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.activity.BaseDialog;

/**
 * Builds the app's dialogs on BaseDialog: custom content, a list to pick from, check boxes, and
 * input.
 */
public class BaseDialogUtils {

	public interface OnItemClickListen {

		void onClick(int which);
	}

	public interface onItemCheckedCHangeListener {

		void onItemCheckedChange(String number, boolean isChecked);
	}

	/**
	 * showInputDialog uses its getInputType, isInputTrue, ok and getErrMsg methods.
	 */
	public interface InputListener extends DialogUtils.InputListener {
	}

	private final Context mContext;

	private final BaseDialog.Builder mBuilder;

	/**
	 * Set by setInputMsg; when null or empty, the input dialog hides its message line.
	 */
	private String mInputMsg;

	public BaseDialogUtils(Context context) {
		mContext = context;
		mBuilder = new BaseDialog.Builder(context);
	}

	public BaseDialogUtils setTitle(String title) {
		mBuilder.setTitle(title);
		return this;
	}

	public BaseDialogUtils setNoYes(boolean noYes) {
		mBuilder.setNoYes(noYes);
		return this;
	}

	public BaseDialogUtils setNoCancel(boolean noCancel) {
		mBuilder.setNoCancel(noCancel);
		return this;
	}

	public BaseDialogUtils setYesListener(BaseDialog.YesListener listener) {
		mBuilder.setYesListener(listener);
		return this;
	}

	public BaseDialogUtils setOnDismissListener(DialogInterface.OnDismissListener listener) {
		// Set on the dialog itself rather than through the builder.
		getdialog().setOnDismissListener(listener);
		return this;
	}

	public BaseDialogUtils setInputMsg(int resId) {
		mInputMsg = mContext.getString(resId);
		return this;
	}

	public BaseDialogUtils setDialogContent(View view) {
		mBuilder.addView(view);
		return this;
	}

	public BaseDialog getdialog() {
		return mBuilder.getDialog();
	}

	public void show() {
		mBuilder.show();
	}

	/**
	 * Shows the items; a tap reports its index and closes the dialog.
	 */
	public void setListViewItem(String[] items, final OnItemClickListen listener) {
		ListView list = new ListView(mContext);
		list.setAdapter(new ArrayAdapter<String>(mContext, R.layout.phone_dialog_item, items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dismisses before reporting the position, which is the tapped item's index in
				// items.
				getdialog().dismiss();
				listener.onClick(position);
			}
		});
		setDialogContent(list);
		show();
	}

	/**
	 * Shows a check box for each item and reports each change.
	 */
	public void setTextViewAndChekBoxItem(final String[] items, final onItemCheckedCHangeListener listener) {
		LinearLayout rows = new LinearLayout(mContext);
		rows.setOrientation(LinearLayout.VERTICAL);
		// Each row's listener keeps its own item, so a change reports that row's text; equal items
		// report the same string.
		for (final String item : items) {
			View row = View.inflate(mContext, R.layout.contact_sms_dialog_item, null);
			((TextView) row.findViewById(R.id.contact_sms_number_text)).setText(item);
			((CheckBox) row.findViewById(R.id.contact_sms_checkBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					listener.onItemCheckedChange(item, isChecked);
				}
			});
			// Rows stretch to the full width and wrap their height.
			rows.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		setDialogContent(rows);
		show();
	}

	/**
	 * Shows an input box; yes passes right input to ok and closes, wrong input shows the error and
	 * stays.
	 */
	public void showInputDialog(final InputListener listener) {
		View view = View.inflate(mContext, R.layout.dialog_utils_input, null);
		final EditText edit = (EditText) view.findViewById(R.id.dialog_utils_input_edit);
		edit.setInputType(listener.getInputType());
		TextView msg = (TextView) view.findViewById(R.id.dialog_utils_input_msg);
		msg.setText(mInputMsg);
		if (mInputMsg == null || mInputMsg.length() == 0) {
			msg.setVisibility(View.GONE);
		}
		setDialogContent(view);
		// With this false, closing is left to the yes and cancel listeners below, so a wrong input
		// keeps the dialog open.
		getdialog().dismissDialog(false);
		// Replaces any yes listener given earlier through setYesListener.
		mBuilder.setYesListener(new BaseDialog.YesListener() {

			public void doYes() {
				String input = edit.getText().toString();
				// ok runs before the dialog closes; a rejected input shows getErrMsg as a long
				// toast and leaves the text for editing.
				if (listener.isInputTrue(input)) {
					listener.ok(input);
					getdialog().dismiss();
				} else {
					Toast.makeText(mContext, listener.getErrMsg(), Toast.LENGTH_LONG).show();
				}
			}
		}).setCancelListener(new BaseDialog.CancelListener() {

			public void doCancel() {
				// Cancel closes the dialog without calling the listener.
				getdialog().dismiss();
			}
		});
		show();
	}
}
