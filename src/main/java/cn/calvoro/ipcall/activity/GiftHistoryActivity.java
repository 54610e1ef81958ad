/*
 * Displays the gift history from the Balance passed under INTENT_BALANCE as a single expanded list
 * that does not respond to input. If the Balance has no gift detail entries, a placeholder view is
 * shown and the list is hidden.
 */
package cn.calvoro.ipcall.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.adapter.GiftHistoryAdapter;
import cn.calvoro.ipcall.util.Contract;
import cn.calvoro.ipcall.vo.Balance;

import com.umeng.analytics.MobclickAgent;

public class GiftHistoryActivity extends Activity {
	Context mContext = this;

	public static final String INTENT_BALANCE = "INTENT_BALANCE";
	Balance mBalance;

	ExpandableListView mExpandableListView;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gift_history_activity);
		mBalance = (Balance) getIntent().getSerializableExtra(INTENT_BALANCE);
		// A null Balance fails here, before getGiftDetail is read below.
		Contract.require(mBalance != null, "INTENT_BALANCE==null");

		mExpandableListView = (ExpandableListView) findViewById(R.id.gift_history_expandablelstview);
		GiftHistoryAdapter adapter = new GiftHistoryAdapter(this, mBalance);
		mExpandableListView.setAdapter(adapter);
		mExpandableListView.expandGroup(0);
		// The list is disabled, so it serves only as a read-only display.
		mExpandableListView.setEnabled(false);

		// An empty getGiftDetail array shows the placeholder and hides both the header row and the
		// list, and a non-empty array does the reverse. The array itself must not be null.
		if (mBalance.getGiftDetail().length == 0) {
			findViewById(R.id.gift_history_empty).setVisibility(View.VISIBLE);
			findViewById(R.id.gift_history_list_title_layout).setVisibility(View.GONE);
			findViewById(R.id.gift_history_expandablelstview).setVisibility(View.GONE);
		} else {
			findViewById(R.id.gift_history_empty).setVisibility(View.GONE);
			findViewById(R.id.gift_history_list_title_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.gift_history_expandablelstview).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports the resume and pause pair to the MobclickAgent analytics library.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
