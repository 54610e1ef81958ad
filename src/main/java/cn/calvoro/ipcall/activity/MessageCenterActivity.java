/*
 * Shows messages stored in DbMsg as an expandable list. Tapping a row toggles it open, closes the
 * others and clears its new flag, while a long press offers opening the website or deleting the
 * message after confirmation. The list is rebuilt from the database on creation and after each
 * deletion. checkEmpty then switches between the empty text and the list layout, clearing
 * MsgSetting's new-message flag when no rows remain.
 */
package cn.calvoro.ipcall.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.adapter.MsgCenterAdapter;
import cn.calvoro.ipcall.db.DbMsg;
import cn.calvoro.ipcall.setting.MsgSetting;
import cn.calvoro.ipcall.util.Exceptions;
import cn.calvoro.ipcall.util.WebUtils;
import cn.calvoro.ipcall.vo.Msg;

import java.util.ArrayList;
import java.util.List;

public class MessageCenterActivity extends StatisticsActivity {
	List<Msg> list;
	DbMsg db;
	private ListView listView;
	private MsgCenterAdapter adapter;
	/**
	 * These types are excluded from the main query; a type "1" entry is added separately in
	 * initListView.
	 */
	String[] type = { "5", "1" };// 仅提取消息内容不为网站的记录

	BaseDialog dialog;

	/**
	 * Rebuilding creates a new DbMsg, a new adapter and fresh listeners, not just a data refresh.
	 */
	private void refreshMsg(){
		initListView();
	}

	protected void setViewVisible(TextView textview,int visible){
		textview.setVisibility(visible);
	}

	/**
	 * A failure to open the browser is swallowed, so the dialog closes with no message.
	 */
	private void linkWeb(){
		String url = "http://www.ipcall.example";
		try {
			WebUtils.open(MessageCenterActivity.this, url);
		} catch (Exception e) {
			Exceptions.ignore(e);
		}
	}

	private void deleteMsg(long id) {
		new DbMsg(this).del(id);
		// The list is rebuilt before checkEmpty so the empty state reflects the deletion.
		refreshMsg();
		checkEmpty();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_center_activity);
		initView();
		checkEmpty();
	}

	void initView() {
		initListView();
		backhandle();
	}

	void backhandle() {
		Button back = (Button) findViewById(R.id.message_center_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
	}

	/**
	 * Needs adapter to be set, so it must run after initListView.
	 */
	void checkEmpty() {
		if (adapter.getCount() == 0) {// 无数据时
			findViewById(R.id.msg_empty_text).setVisibility(View.VISIBLE);
			findViewById(R.id.message_center_info_layout).setVisibility(
					View.GONE);
			MsgSetting.setNewMsg(false);
		} else {
			findViewById(R.id.msg_empty_text).setVisibility(View.GONE);
			findViewById(R.id.message_center_info_layout).setVisibility(
					View.VISIBLE);
		}
	}

	private void initListView() {
		listView = (ListView) findViewById(R.id.msglistView);
		db = new DbMsg(this);
		// Uses the field array {5,1}, so this list holds every message whose type is neither 5 nor
		// 1.
		list = db.getAllNotLikeType(type);// 除去type以外的记录（type为网站内容)
		// This local array shadows the field; excluding 2, 3, 4, 5 and 0 leaves type "1" messages
		// among the results.
		String[] type = { "2", "3", "4", "5", "0" };// 除去这些type以外的记录
		List<Msg> listweb = db.getAllNotLikeType(type);
		List<Msg> list1 = new ArrayList<Msg>();
		// Keeps only the first type "1" message, which is placed at the top. For example, fetched
		// types [6,1,1] add only the first 1, and the main list is appended after it.
		for (int i = 0, size = listweb.size(); i < size; i++) {
			Msg msg = listweb.get(i);
			if (msg.getType().equals("1")) {
				list1.add(msg);
				break;
			}
		}
		if (list != null && list.size() > 0) {
			list1.addAll(list);
		}
		list = list1;
		adapter = new MsgCenterAdapter(this, list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Msg msg = (Msg) parent.getItemAtPosition(position);
				// Toggles this row and closes every other one, so at most one message is open
				// after each tap. The change is saved, and the global new-message flag is
				// recomputed from the database.
				msg.setOpen(!msg.isOpen());
				msg.setmNew(false);
				db.update(msg);
				MsgSetting.setNewMsg(db.isNew());
				for (Msg tmsg : list) {
					if (tmsg.get_id() != msg.get_id()) {
						tmsg.setOpen(false);
					}
				}
				adapter.notifyDataSetChanged();
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, final long id) {
				// In the dialog the first row opens the website and the second asks before
				// deleting. The id used for deletion is the one the list reported for the
				// long-pressed row, captured as final.
				ListView listView = initDialogListView();
				final BaseDialog baseDialog = new BaseDialog.Builder(
				MessageCenterActivity.this)
				.setTitle(getString(R.string.setting_message_realtile))
				.addView(listView)
				.setYesListener(getString(R.string.btn_back),null)
				.setNoCancel(true).show();
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long nouseid) {
						if (position == 0) {
							baseDialog.dismiss();
							linkWeb();
						} else if (position == 1) {
							baseDialog.dismiss();
							deleteMsgDialog(id);
						}
					}
				});

				// Returning true consumes the long press, so no ordinary item click follows.
				return true;
			}
		});
	}

	private ListView initDialogListView () {
		ListView listView = new ListView (this);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getApplicationContext(), R.layout.message_dialog_item,new String[] { "访问官网", "删除消息" });
		listView.setAdapter(adapter);
		listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		listView.setDivider(MessageCenterActivity.this.getResources()
				.getDrawable(R.drawable.horizontal_line));
		return listView;
	}

	/**
	 * Nothing is deleted until the yes button is pressed; deleteMsg then rebuilds the list and
	 * rechecks whether it is empty.
	 */
	private void deleteMsgDialog(final long id){
		new BaseDialog.Builder(this)
		.setTitle(getString(R.string.land_tip))
		.setMessage(getString(R.string.business_set_tip_info))
		.setYesListener(getString(R.string.ok), new BaseDialog.YesListener() {
			@Override
			public void doYes() {
				deleteMsg(id);
			}
		})
		.setNoCancel(false).show();
	}

}
