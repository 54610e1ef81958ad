/*
 * Lists sent messages from DbSms through a SimpleCursorAdapter. refresh loads a fresh cursor,
 * swaps it into the adapter and shows the empty notice when there are no rows; it runs at start
 * and after each deletion. A long press deletes one record and the options menu deletes all, both
 * after confirming in a BaseDialog. The adapter's cursor is released in onDestroy.
 */
package cn.calvoro.ipcall.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.db.DbSms;

/**
 * 已发短信记录
 */
public class SmsListActivity extends StatisticsActivity {
	DbSms mDbSms;
	SimpleCursorAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sms_list_activity);
		mDbSms = new DbSms(this);

		// 回到写短信页面
		findViewById(R.id.sms_list_send_but).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Starts without a cursor, which refresh supplies; the from columns map in order to the
		// four views in each row.
		mAdapter = new SimpleCursorAdapter(this, R.layout.sms_list_item, null,
				new String[] { "cacheSmsPeople", "sendDateStr", "content", "sign" },
				new int[] { R.id.sms_list_item_smsPeople, R.id.sms_list_item_sendTime,
						R.id.sms_list_item_msg, R.id.sms_list_item_sign });
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int column) {
				// Returning false lets the adapter bind the other columns as plain text; only the
				// sign gets a prefix.
				if (view.getId() != R.id.sms_list_item_sign) {
					return false;
				}
				((TextView) view).setText(getString(R.string.sms_list_signbefore) + cursor.getString(column));
				return true;
			}
		});
		ListView list = (ListView) findViewById(R.id.sms_list_listview);
		list.setAdapter(mAdapter);
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
				confirm(R.string.sms_list_del_one, R.string.sms_list_del_one_info, new BaseDialog.YesListener() {
					@Override
					public void doYes() {
						mDbSms.del(id);
						refresh();
					}
				});
				return true;
			}
		});
		refresh();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The only menu item; onOptionsItemSelected reacts to any selection with the delete-all
		// confirmation.
		menu.add(0, 1, 0, R.string.sms_list_del_all);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		confirm(R.string.sms_list_del_all, R.string.sms_list_del_all_info, new BaseDialog.YesListener() {
			@Override
			public void doYes() {
				mDbSms.delAll();
				refresh();
			}
		});
		return true;
	}

	void confirm(int title, int message, BaseDialog.YesListener yes) {
		new BaseDialog.Builder(this).setTitle(getString(title)).setMessage(getString(message))
				.setYesListener(yes).show();
	}

	/**
	 * 重新读取记录, 新的在前
	 */
	void refresh() {
		Cursor cursor = mDbSms.getCursor();
		// changeCursor closes the previous cursor, so repeated refreshes do not leave cursors
		// open.
		mAdapter.changeCursor(cursor);
		findViewById(R.id.sms_list_no_msg).setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches and closes the last cursor.
		mAdapter.changeCursor(null);
	}
}
