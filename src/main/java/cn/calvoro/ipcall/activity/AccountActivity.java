/*
 * Hosts two tabs, contacts and group call, each showing its own activity started through an
 * intent. The contact tab is added first, so it is index 0 and group call is index 1, and it is
 * selected at start. While the screen is started, a receiver switches to the group-call tab when
 * it gets a broadcast whose action is that tab's tag. Results returned to this screen are sent
 * back out as broadcasts with the group-call action. A fling handler can cycle through the tabs
 * and wraps at both ends.
 */
package cn.calvoro.ipcall.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.util.Strings;

public class AccountActivity extends TabActivity implements TabHost.OnTabChangeListener{
	public static final String	CONTACT_SCREEN		=	"contact.screen.tab";
	public static final String	GROUP_CALL_SCREEN	=	"groupcall.screen.tab";
	
	static final String	TAB_LABEL_CONTACT =	"contact";	
	static final String	TAB_LABEL_GROUP_CALL =	"groupcall";	
	MainSlideHost mTabHost;
	View mTabIndicator;
	TabWidget mTabs;
	GestureDetector gestureDetector;
	int currTabId = 0;
	/**
	 * Created along with the activity, registered in onStart and unregistered in onStop, so it
	 * only reacts while the screen is started.
	 */
	AccountTabReceiver mReceiver = new AccountTabReceiver();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_activity);
		setupTabs();
	}
	void setupTabs(){
		addTab(CONTACT_SCREEN, getString(R.string.contact_title), ContactActivity.class, "left");
		addTab(GROUP_CALL_SCREEN, getString(R.string.call_friends_title), CallFriendsActivity.class, "right");
		mTabHost.setCurrentTabByTag(CONTACT_SCREEN);
		mTabHost.setOnTabChangedListener(this);  
	}
	private void addTab(String tabLabel, String titleText,
			Class<?> activityClass, String position) {
		// Looked up again on every call; the host must be in place before newTabSpec is called
		// below.
		mTabHost = (MainSlideHost)findViewById(android.R.id.tabhost);
		Intent intent = new Intent(this, activityClass);
		TabHost.TabSpec spec = mTabHost.newTabSpec(tabLabel);
		// The position string picks the indicator layout; any value other than left or right falls
		// back to a third layout.
		if(Strings.equals("left", position)){
			mTabIndicator = LayoutInflater.from(this).inflate(R.layout.account_tab_indicator_left, null);
		}else if (Strings.equals("right", position)){
			mTabIndicator = LayoutInflater.from(this).inflate(R.layout.account_tab_indicator_right, null);
		}else{
			mTabIndicator = LayoutInflater.from(this).inflate(R.layout.login_regmanu_tab_indicator, null);
		}
		TextView title = (TextView) mTabIndicator.findViewById(R.id.main_tab_title);
		title.setText(titleText);
		// Only the contact tab's indicator and title get the custom touch listener.
		if(tabLabel.equals(AccountActivity.CONTACT_SCREEN)){
			setTabClickListener(mTabIndicator, title);
		}
		spec.setIndicator(mTabIndicator);
		spec.setContent(intent);
		mTabHost.addTab(spec);
	}
	void setTabClickListener(View indicator, View title){
		TabClickListener listener = new TabClickListener();
		indicator.setOnTouchListener(listener);
		title.setOnTouchListener(listener);
	}
	class TabClickListener implements View.OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every touch event, including moves, selects the contact tab. Returning true consumes
			// the event, so the host's own click handling never runs for this indicator.
			AccountActivity.this.mTabHost.setCurrentTabByTag(AccountActivity.CONTACT_SCREEN);
			return true;
		}
		
	}
	@Override
	public void onTabChanged(String tabId) {
		if(AccountActivity.GROUP_CALL_SCREEN.equals(tabId)){
			
		}
	}
	void setupSlide(){
		gestureDetector = new GestureDetector(new TabHostTouch());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		mReceiver.register();
	}
	@Override
	protected void onStop() {
		if(mReceiver!=null) mReceiver.unRegister();
		super.onStop();
	}
	
	class TabHostTouch extends GestureDetector.SimpleOnGestureListener{
		
		final static int ON_TOUCH_DISTANCE = 120;
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// For example, a fling from x=300 to x=450 gives -150, which is at most -120, so the
			// previous tab is chosen; from index 0 it wraps to the last index, 1.
			if((e1.getX()-e2.getX()) <= -ON_TOUCH_DISTANCE){
				currTabId = mTabHost.getCurrentTab() - 1;
				if(currTabId<0){
					currTabId = mTabHost.getTabCount() - 1;
				}
			}else if((e1.getX()-e2.getX()) >= ON_TOUCH_DISTANCE){
				currTabId = mTabHost.getCurrentTab() + 1;
				if(currTabId == mTabHost.getTabCount()){
					currTabId = 0;
				}
			}else{
				// Flings shorter than 120 pixels either way keep the current tab.
				currTabId = mTabHost.getCurrentTab(); 
			}
			mTabHost.setCurrentTab(currTabId);
			return true;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data!=null){
			// The returned intent is reused with its action replaced, so its extras travel with
			// the broadcast; a null result sends nothing.
			data.setAction(CallFriendsActivity.GROUP_CALL);
			sendBroadcast(data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	class AccountTabReceiver extends BroadcastReceiver{
		
		public void register(){
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(AccountActivity.GROUP_CALL_SCREEN);
			registerReceiver(this, intentFilter);
		}
		
		public void unRegister(){
			unregisterReceiver(this);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter registers only this action, so this check matches every broadcast the
			// receiver gets.
			if(intent.getAction().equals(AccountActivity.GROUP_CALL_SCREEN)){
				AccountActivity.this.mTabHost.setCurrentTabByTag(AccountActivity.GROUP_CALL_SCREEN);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
