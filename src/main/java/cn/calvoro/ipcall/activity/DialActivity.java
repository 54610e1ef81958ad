/*
 * Drives a dialer screen with three parts: a digit field with an on-screen keypad that matches
 * contacts as you type, a call-log list grouped by number and filtered by call type, and a sliding
 * drawer showing account balance, gift value and rank. Typing switches from the call-log list to
 * the contact-match list, and clearing the digits switches back. onCreate wires the views, keypad
 * and filter menu. onResume reloads the call log only while the static isUpdateCallLog flag is
 * set, and refreshes the drawer and tone player. A broadcast receiver, registered between onStart
 * and onStop, takes events from other screens through shared static flags.
 */
package cn.calvoro.ipcall.activity;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.contact.ContactEntity;
import cn.calvoro.ipcall.contact.ContactLoader;
import cn.calvoro.ipcall.contact.ContactLookup;
import cn.calvoro.ipcall.main.Constants;
import cn.calvoro.ipcall.main.Runtimes;
import cn.calvoro.ipcall.record.CallItem;
import cn.calvoro.ipcall.record.CallLogs;
import cn.calvoro.ipcall.setting.AppSetting;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.task.BalanceTask;
import cn.calvoro.ipcall.util.AlertDialogUtils;
import cn.calvoro.ipcall.util.BaseDialogUtils;
import cn.calvoro.ipcall.util.Exceptions;
import cn.calvoro.ipcall.util.PixelUtil;
import cn.calvoro.ipcall.util.Strings;
import cn.calvoro.ipcall.util.TonePlayer;
import cn.calvoro.ipcall.util.WebUtils;
import cn.calvoro.ipcall.vo.Balance;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * Also serves as the click listener for the call-type popup menu and its header. hideDialPad and
 * showDialPad cast getParent() to MainActivity, so this activity must be hosted inside
 * MainActivity.
 */
public class DialActivity extends ExitHintActivity implements View.OnClickListener{


	/**
	 * Shows contact matches while digits are entered. It is never visible at the same time as
	 * mCallLogsList.
	 */
	ListView mListView = null;
	/**
	 * Shows the grouped call log when the digit field is empty. handleDigitInputChange and
	 * showRecordsList swap it with mListView.
	 */
	ExpandableListView mCallLogsList = null;
	/**
	 * Broadcast action caught by ChangeDialTabReceiver, which sets isNormal. From then on
	 * enableBackKey stops intercepting the back key.
	 */
	public static final String GUIDE_NORMAL_FINISH = "com.sqt.guide.normal.finish";
	
	/**
	 * Static so that it outlives this instance. enableBackKey intercepts back only while isFirst
	 * is true and this is false.
	 */
	static boolean isNormal = false;
	
	/**
	 * Set from the "isFirst" extra of the open-anim broadcast, which defaults to true when the
	 * extra is absent.
	 */
	static boolean isFirst = false;
	
   
    static boolean groupCall = true;
    
	/**
	 * Groups of calls keyed by the exact number string from the call log, rebuilt on every
	 * initCallLogs. Numbers written differently, such as with and without a country prefix, form
	 * separate groups.
	 */
	HashMap<String,CallLogs> mCallLogMap = null;
	
    ViewFlipper mViewFlipper;
    CallLogsAdapter mCallLogAdapter;
    ImageView mMenuTypeImageView;
    TextView mMenuTypeTextView;
    LinearLayout mMenuTypeLayout;
    PopupWindow mMenuView;
    
    /**
     * Index of the group most recently expanded, stored by the expand listener set in
     * initCallLogs.
     */
    int mClickPosition = -1;
    
    /**
     * True while the call-log list is on screen, false after updateContactListView shows contact
     * matches.
     */
    boolean mIsRecordShow = false;
    
    RelativeLayout mLayout = null;
    View mLine = null;
    TextView mTitle = null;
    ContactLookup mLookup = null;
    
    /**
     * Mirrors the drawer state; only the drawer open and close listeners set it.
     */
    boolean drawerOpened = false;
    BalanceTask mBalanceTask = null;
    
    TextView mCapital = null;
    TextView mGift = null;
    SlidingDrawer mDetailLayout = null;
    ImageView mTitleAnimMark = null;
    ImageView mRankIcon = null;
      
    Uri  contentUri;
    Uri  phoneUri;
    
    private AnimationDrawable mAnim;
    
    /**
     * Result of ContactLoader.matcher for the current digits, sorted in place by
     * MatcherSortComparator. clickItemCall reads it by list position.
     */
    List<ContactEntity> mMatcherList = null;
    private MatcherAdapter mUserDefineAdapter;
    
    String[] projections;
    
    String[]phoneProjections;
    String select;
    
    /************* about main dialpad ***********/
    String mAdd = null;
    
    /**
     * Set true with mAdd on each mapped key press, and false when the delete button removes a
     * character.
     */
    boolean mIsAdd = false;
     
    ImageView mCallBtn = null;
    ImageView mDelBtn =  null;
    ImageView mContact = null;
    EditText mDigits = null;
    TonePlayer mTonePlayer = null;
    LinearLayout mDialPad = null;
    

    
    /********************** call log type menu ********************************/
    static final int CALL_LOG_SHOW_ALL = 0;
	/**
	 * Values 1 to 3 are compared directly with CallItem types and written as "type = n" in delete
	 * queries. They therefore match CallLog.Calls INCOMING_TYPE, OUTGOING_TYPE and MISSED_TYPE.
	 */
	static final int CALL_LOG_SHOW_INCALL = 1;
	static final int CALL_LOG_SHOW_OUTCALL = 2;
	static final int CALL_LOG_SHOW_MISS = 3;
	
	/**
	 * Filter applied when CallLogsAdapter is constructed. Changing it has no effect until a new
	 * adapter is built, which updateCallLogList does.
	 */
	int mCallType = CALL_LOG_SHOW_ALL; 
	
	/**
	 * Public and static so other code can request a reload. initCallLogs clears it after loading,
	 * and onDestroy sets it again so the next instance reloads.
	 */
	public static boolean isUpdateCallLog = true;

	/**
	 * When true, onResume clears the digit field once and resets the flag, so the clearing happens
	 * only on the first resume after it was set.
	 */
	public static boolean isUpdateContact = true;
	
	 /**
	  * Created once with the activity and registered or unregistered on each visibility change.
	  */
	 ChangeDialTabReceiver mReceiver = new ChangeDialTabReceiver();
	 
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        String uid = UserSetting.getUid();
        
        // A stored uid marks the balance as needing a fetch. getAccountInfo checks this mark
        // before starting BalanceTask.
        if(Strings.notEmpty(uid)){
        	
        	UserSetting.markisNeedBalance(true);
        }else{
        	UserSetting.markisNeedBalance(false);
        }
        
        // Must come before initMembers, because every findViewById below depends on this layout.
        setContentView(R.layout.dial_activity);
        
        initMembers();
        
        // Only schedules work: the update hint runs about two seconds later on a timer thread.
        checkForUpdate();
        
        // Runs after initMembers because it attaches a listener to mMenuTypeLayout, which
        // initMembers looks up.
        initMenu();
        
        registerClickHandlerForListview();
    }
    
    
    /**
     * Binds the views of the list area and header, then the dial pad, drawer and charge button.
     * The order matters: setupDialpad needs the fields set by initMainMembers.
     */
    void initMembers() {

    	mLayout = (RelativeLayout) findViewById(R.id.dialer_and_call_logs_layout);
    	mListView = (ListView) findViewById(R.id.dialer_and_call_logs_contact_list);
    	mCallLogsList = (ExpandableListView) findViewById(R.id.dialer_call_logs_listView);
    	mLine = this.findViewById(R.id.dialer_and_call_logs_line);
    	mTitle = (TextView) this.findViewById(R.id.dialer_and_call_logs_title);
    	mTitleAnimMark = (ImageView) this.findViewById(R.id.dialer_mark);
    	mMenuTypeLayout = (LinearLayout) this.findViewById(R.id.call_log_menu_type_layout);
    	mMenuTypeImageView = (ImageView) this.findViewById(R.id.call_log_menu_type_img);
    	mMenuTypeTextView = (TextView) findViewById(R.id.call_log_menu_type_name);
    	
    	// Holds the lookup created for this activity.
    	mLookup = ContactLookup.create(this);
    	
    	initMainMembers();
    	
    	initAndListenDetail();
    	setChargeClick();
    	
    	setupDialpad();
    }

    void initMainMembers() {

    	mDialPad = (LinearLayout)this.findViewById(R.id.main_dial_pad_layout);
    	// Uses the same view id as mTitle, so the digit field and the title field refer to one
    	// view.
    	mDigits = (EditText)this.findViewById(R.id.dialer_and_call_logs_title);
    	// Tone player for key tones. onPause releases it and onResume initialises it again.
    	mTonePlayer = new TonePlayer(this);
    }

    /**
     * initPadBottom must run before setupDeleteBtn and setupContact, which use the buttons it
     * binds.
     */
    void setupDialpad() {
    	
    	setupDialpadFocus();
    	initPadBottom();/**only view bind***/
    	setupDigit();
    	// Registers the shared keypad listener on every key, including delete, contact and call.
    	// The following setup calls replace the listener on those three views, because a view
    	// keeps only its latest click listener.
    	setupKeyboard();
    	setupDeleteBtn();
    	setupCallBtn();
    	setupContact();
    }
    
    int getDigitInputLength () {
    	return mDigits.getText().toString().length();
    }
    
    void setupDialpadFocus() {
    	
    	// Returning true consumes touches that reach the pad container itself, so taps on gaps
    	// between keys do not pass through to the lists behind it.
    	mDialPad.setOnTouchListener(new View.OnTouchListener () {
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
    			return true;
    		}
    	});
    	
    	mDialPad.setOnClickListener(new View.OnClickListener () {
    		@Override
    		public void onClick(View v) {
    			
    		}
    	});
    }
    
    @Override
    protected void onDestroy() {
    	
    	super.onDestroy();
    	mTonePlayer.quit();
    	// Forces the next instance to reload the call log in onResume.
    	isUpdateCallLog = true;
    }
    
    
    /**
     * Binds the contact, call and delete buttons. While the stored guide count is below 7 the
     * contact button shows a hint image; for example, 6 shows the hint and 7 keeps the layout's
     * default image.
     */
    void initPadBottom() {
    	
    	mContact = (ImageView)this.findViewById(R.id.num_contact);
    	mCallBtn = (ImageView)this.findViewById(R.id.num_call);
    	mDelBtn = (ImageView)this.findViewById(R.id.num_delete);
    	int times = AppSetting.getguideTimes();
    	if(times < 7){
        	mContact.setImageResource(R.drawable.keyboard_src_contact_tip);	
       }
    }


    void setupDigit() {
    		
    	mDigits.addTextChangedListener(new TextWatcher () {
    		
    		@Override
    		public void afterTextChanged(Editable s) {
    			
    		}

    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    			
    			// "after" is the number of characters replacing the changed range, so 0 means a
    			// deletion or a clear, and the size drops to 22dip. Deleting one digit of "123"
    			// also drops the size, and the next typed digit restores 32dip.
    			if(after == 0) {
    				mDigits.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
    				mDigitTextSize = 22;
    			}
    			else {
    				
    				// mDigitTextSize caches the current size, so setTextSize is only called when
    				// the size actually changes.
    				if(mDigitTextSize != 32) {
    					mDigits.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
    					mDigitTextSize = 32;
    				}
    			}
    		}

    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) {

    			// Updates the lists first, then shows the digit field and hides the type header
    			// when there is text. With empty text the header takes the field's place.
    			handleDigitInputChange(s.toString());

      			if(Strings.isEmpty(s.toString())){
    				mDigits.setVisibility(View.GONE);
    				mMenuTypeLayout.setVisibility(View.VISIBLE);
    			}else{
    				mDigits.setVisibility(View.VISIBLE);
    				mMenuTypeLayout.setVisibility(View.GONE);
    			}
    			
    		}

    	});
    }
    
    /**
     * Starts a call from the typed digits. Numbers shorter than three characters are silently
     * ignored: "10" does nothing and "110" dials.
     */
    void callOnClick() {
    	
		String called = mDigits.getText().toString();
		
		if(Strings.isEmpty(called)){
			return;
		}
		
		if (called.length() < 3) {
			return;
		}

		SipCallScreenActivity.showSipCallScreenActivity(DialActivity.this, null, called, true);
	}
    

    /**
     * Empty input returns to the call log. Any other input reveals the match list, refreshes
     * matches, closes the drawer and sorts the matches. Sorting happens after the adapter is
     * attached, while clickItemCall reads mMatcherList in its sorted order.
     */
    void handleDigitInputChange(String s){
		
		if(Strings.isEmpty(s)) {
			
			showRecordsList();
			
		} else {
		    
			if(mListView.getVisibility() == View.GONE) {
				
				mListView.setVisibility(View.VISIBLE);
				mCallLogsList.setVisibility(View.GONE);
			}
			
			// Replaces mMatcherList on every keystroke with a fresh result for the whole current
			// string.
			mMatcherList = ContactLoader.getInstance().matcher(s);
			updateContactListView(s);
			hideDialTitle();
			
			MatcherSortComparator comparator = new MatcherSortComparator();
			Collections.sort(mMatcherList, comparator);
		}
		
	}
	
    
    /**
     * One listener for all keys. Views without an entry in its key map do nothing through it.
     */
    void setupKeyboard() {
    	
    	MiniNumberPadAdapter keyListener = new MiniNumberPadAdapter ();

    	int [] resids = new int[] {
    			R.id.num_0, R.id.num_1, R.id.num_2, R.id.num_3, R.id.num_4, R.id.num_5, R.id.num_6, R.id.num_7, R.id.num_8, R.id.num_9,
    			R.id.num_jing, R.id.num_star, R.id.num_delete, R.id.num_contact, R.id.num_call, 
    	};
    	
    	for(int x : resids){	
        	findViewById(x).setOnClickListener(keyListener);
		}
    }

    
    void setupDeleteBtn() {

    	mDelBtn.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				
				// Trims one character from the end of the text: "1380" becomes "1380".substring(0,
				// 3), which is "138". Setting the text fires the watcher, which updates matches
				// and may switch back to the call log.
				if(getDigitInputLength() > 0){
					
					mIsAdd = false;
					String number = mDigits.getText().toString();
					
					if(Strings.notEmpty(number)){
						number = number.substring(0, number.length() - 1);
						mDigits.setText(number);
					}
				}
				
			}
    	});

    	// A long press clears all digits. Returning true marks the event as consumed, so no click
    	// follows.
    	mDelBtn.setOnLongClickListener(new View.OnLongClickListener () {
			@Override
			public boolean onLongClick(View v) {
				mDigits.setText("");
				return true;
			}
    	});
    }

    /**
     * A click and a long click both lead to callOnClick, so both are subject to its
     * three-character minimum.
     */
    void setupCallBtn() {
    	
    	ImageView call = (ImageView)findViewById(R.id.num_call);
    	
    	call.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				callOnClick();
			}
		});

    	call.setOnLongClickListener(new View.OnLongClickListener () {
			@Override
			public boolean onLongClick(View v) {
				callOnClick();
				return true;
			}
		});
	}
    
    void setupContact() {
    	
    	mContact.setOnClickListener(new View.OnClickListener(){

    		@Override
    		public void onClick(View v) {
    			
    			// Strips dashes and spaces before adding the number to contacts; for example,
    			// "138-0 1" becomes "13801".
    			String phone = mDigits.getText().toString().replace("-", "").replace(" ", "");
    			if(!Strings.equals(phone, "")){
    				
    				try{
    					// Older platform versions use the person item type and newer ones the
    					// contact item type. Both use an insert-or-edit intent with the number in
    					// the "phone" extra.
    					if(!Runtimes.Sdk.isEclairOrLater()) { //for 1.6
    						
    						Intent addContact = new Intent(Intent.ACTION_INSERT_OR_EDIT); 
    						addContact.setType("vnd.android.cursor.item/person"); 
    						addContact.putExtra("phone",phone);
    						startActivity(addContact);
    					}
    					else { //later than 1.6

    						Intent it = new Intent(Intent.ACTION_INSERT_OR_EDIT);
    					    it.setType("vnd.android.cursor.item/contact");  
    					    it.putExtra("phone", phone);
    					    startActivity(it); 
    					}

    				} catch (Exception e) {
    					// If starting the activity fails, for example because nothing handles the
    					// intent, the exception is ignored and nothing is shown.
    					Exceptions.ignore(e);
    				}
    			}else{
    				// Shown when the stripped number is empty.
    				Toast.makeText(DialActivity.this,"诶~填个号码吧？", Toast.LENGTH_SHORT).show();
    			}
    		}
    		
    	});
    }
    
    /**
     * Current digit size in dip, kept at either 22 or 32 by the text watcher.
     */
    int mDigitTextSize = 22;
    
    /**
     * Sets placeholder labels, then opens the drawer at once. Closing the drawer hides the
     * progress bars and plays the pop animation; opening it shows progress, fetches account data
     * and plays the get-back animation.
     */
    void initAndListenDetail(){
    	
    	mCapital = (TextView)findViewById(R.id.dial_title_base_account);
    	mCapital.setText(getString(R.string.setting_check_basis_amount));
    	mGift = (TextView)findViewById(R.id.dial_title_gift_value);
    	mGift.setText(getString(R.string.setting_check_gift_amount));
    	mRankIcon = (ImageView)findViewById(R.id.dial_title_rank_icon);

    	mDetailLayout = (SlidingDrawer)findViewById(R.id.detial_layout);

    	mDetailLayout.open();
    	
    	mDetailLayout.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener(){
    		
			@Override
			public void onDrawerClosed() {
		
				drawerOpened = false;
				hideCapitalGiftProgress();
				popMarkAnim();
			}
		});
    	
    	mDetailLayout.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			
			@Override
			public void onDrawerOpened() {
			
				drawerOpened = true;
				showCapitalGiftProgress();
				getAccountInfo();
				getBackAnim();
			}
		});
    }
    
    /**
     * Replaces the mark's background and starts it. The cast requires the drawable resource to be
     * an animation list.
     */
    void popMarkAnim(){
    	
    	mTitleAnimMark.setBackgroundResource(R.drawable.title_pop_anim);
    	mAnim = (AnimationDrawable)mTitleAnimMark.getBackground();
    	mAnim.start();
    }
    
    void getBackAnim(){
    	
    	mTitleAnimMark.setBackgroundResource(R.drawable.title_get_back_anim);
    	mAnim = (AnimationDrawable)mTitleAnimMark.getBackground();
    	mAnim.start();
    }
    
    /**
     * Chooses the charge button's background and behaviour from isNewGift being "1". Because
     * onResume calls this again, the listener is replaced on each resume.
     */
    void setChargeClick(){
    	
    	TextView dialBtn = (TextView)findViewById(R.id.dial_charge_btn);
    	
    	String newGift = UserSetting.isNewGift();
    	
    	if(Strings.equals("1", newGift)){/**new gift ***/
    		
    		dialBtn.setBackgroundResource(R.drawable.dial_gift_btn_bk);
    	}else{
    		dialBtn.setBackgroundResource(R.drawable.dial_charge_btn_bk);
    	}

    	dialBtn.setOnClickListener(new View.OnClickListener(){
    		
    		public void onClick(View v) {
    			
    			// Reads the flag again at click time, because the setting may change after the
    			// background was chosen.
    			String newGift = UserSetting.isNewGift();
    			
    			if(Strings.equals("1", newGift)){/**new gift ****/
    				
    				String resp = UserSetting.getBalance();
    				
    				Intent i = new Intent(DialActivity.this,GiftActivity.class);
    				
    				try {
    					
    					// Builds the gift screen from the cached balance JSON. If the JSON cannot
    					// be parsed, the error is ignored and the gift screen does not open.
    					Balance b = Balance.createFromJsonString(resp);
    					i.putExtra("INTENT_BALANCE", b);
    					startActivity(i);
    					
    				} catch (IllegalArgumentException e) {
    					Exceptions.ignore(e);
    				} catch (JSONException e) {
    					Exceptions.ignore(e);
    				}
    				
    			}else{
    				// Asks another screen, through a broadcast, to switch to the charge tab.
    				sendBroadcast(new Intent("charge.screen.tab"));
    			}
    			// Closes the drawer in both branches.
    			hideDialTitle();
    			
    		}
    		
    	});
    	
    }
    


    
    
    /**
     * Refreshes state in a fixed order: the charge button, the call log (only if flagged),
     * analytics, rank, drawer state and tone player. The tone player init pairs with
     * releaseTonePlayer in onPause.
     */
    @Override
    protected void onResume() {
    	
    	super.onResume();
    	
    	setChargeClick();
    	
    	if (isUpdateCallLog)
		    initCallLogs();
   
    	MobclickAgent.onResume(this);

    	setRank();
    	
    	backEntryDial();
    	
    	initTonePlayer();
    	
    	if(isUpdateContact) {
    		isUpdateContact = false;
    		mDigits.setText("");
    	}
    }
    
    /**
     * On the first boot, the drawer animates open and the first-boot mark is cleared. On every
     * later resume the drawer is closed without animation.
     */
    void backEntryDial(){

    	boolean isFirstBoot = AppSetting.isFirstBoot();
		if(!isFirstBoot){//非首次
			mDetailLayout.close();
		}else{
			AppSetting.finishFirstBoot();
			mDetailLayout.animateOpen();
		}
    }
    
    /**
     * Called when the drawer opens. If a balance fetch is needed, it shows the cached values and
     * then resets both labels to their bare prefixes while BalanceTask runs. Both success and
     * network failure hide progress and show whatever UserSetting then holds; a failure also shows
     * an alert.
     */
    public void getAccountInfo() {
    	
    	boolean needBalance = UserSetting.isNeedBalance();
    	
    	if(needBalance){
    		
    		setUserInfo();
			mCapital.setText(getString(R.string.setting_check_basis_amount));
			mGift.setText(getString(R.string.setting_check_gift_amount));

    		mBalanceTask = new BalanceTask(this).execute(new BalanceTask.Listener() {

    			public void onCancelled() {
    				
    			}

    			public void onSuccess() {
				    
    				hideCapitalGiftProgress();
    				setUserInfo();
    			}

    			public void onException(IOException ex) {
    				
    				hideCapitalGiftProgress();
    				setUserInfo();
    				AlertDialogUtils.mAlertDialog(DialActivity.this, R.string.exception, R.string.net_exception);		
    			}
    		});
    	}else{
    		hideCapitalGiftProgress();
    		setUserInfo();
    	}
    }
    
    /**
     * Fills the drawer from values stored in UserSetting; it makes no network request.
     */
    void setUserInfo(){

    	setBaseAccount();
		setGiftValue();
		setUserId();
		setRank();
    }
    
    
    void showCapitalGiftProgress(){
    	
    	ProgressBar capitalProgressBar = (ProgressBar)findViewById(R.id.dial_title_capital_progress);
    	capitalProgressBar.setVisibility(View.VISIBLE);
    	ProgressBar giftProgressBar = (ProgressBar)findViewById(R.id.dial_title_gift_progress);
    	giftProgressBar.setVisibility(View.VISIBLE);
    }
    
    void hideCapitalGiftProgress(){
    	
    	ProgressBar capitalProgressBar = (ProgressBar)findViewById(R.id.dial_title_capital_progress);
    	capitalProgressBar.setVisibility(View.GONE);
    	ProgressBar giftProgressBar = (ProgressBar)findViewById(R.id.dial_title_gift_progress);
    	giftProgressBar.setVisibility(View.GONE);
    }

    
    /**
     * An empty stored uid shows the not-registered string instead. Either way the text is prefixed
     * with ": ".
     */
    void setUserId(){
    	
    	String uid = "";
    	if(UserSetting.getUid().equals(uid)){
			uid = getString(R.string.register_no_exist);
		}else{
			uid = UserSetting.getUid();
		}
    	TextView txt = (TextView) findViewById(R.id.dial_title_user_ID);
		txt.setText(": " + uid);
    }
    
    /**
     * Maps the stored level to an icon. Levels -3 to -1 get failure icons, 0 the new-user icon,
     * and 1 to 3 the matching VIP icon; for example, "2" shows vip2. Levels outside -3..3 match no
     * case and leave the current icon as it is.
     */
    void setRank(){
    	
    	int level = Strings.parseInt(UserSetting.getVipValue(), 0);
		switch (level) {
		
		case -3:
			mRankIcon.setImageResource(R.drawable.vip3_failure);
			break;
		case -2:
			mRankIcon.setImageResource(R.drawable.vip2_failure);
			break;
		case -1:
			mRankIcon.setImageResource(R.drawable.vip1_failure);
			break;
			
		case 0:
			mRankIcon.setImageResource(R.drawable.vip_new);
			break;
		case 1:
			mRankIcon.setImageResource(R.drawable.vip1);
			break;

		case 2:
			mRankIcon.setImageResource(R.drawable.vip2);
			break;
			
		case 3:
			mRankIcon.setImageResource(R.drawable.vip3);
			break;
		}

    }
    
    /**
     * An empty stored capital shows the empty-amount string. Otherwise the value is appended to
     * the amount label.
     */
    void setBaseAccount(){
    	
    	String baseAccount = "";
    	if(baseAccount.equals(UserSetting.getCapitalValue())){
    		baseAccount = getString(R.string.setting_check_basis_amount_empty);
    	}else{
    		baseAccount = getString(R.string.setting_check_basis_amount) + UserSetting.getCapitalValue();
    	}
    	mCapital.setText(baseAccount);
    }
    

    /**
     * Same rule as setBaseAccount, applied to the gift value.
     */
    void setGiftValue(){
    	
    	String gift = "";
    	if(gift.equals(UserSetting.getGiftValue())){
			gift = getString(R.string.setting_check_gift_amount_empty);
		}else{
			gift = getString(R.string.setting_check_gift_amount) + UserSetting.getGiftValue();
		}
    	mGift.setText(gift);
    }
    
    void notifyToChangeDialTab(String action) {
    	
    	Intent intent = new Intent(action);
    	this.sendBroadcast(intent);
    }


    void showRecordsList() {
    	
    	mIsRecordShow = true;
		mCallLogsList.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
    }

    /**
     * Hides the pad if it is visible and always tells the parent to switch its dial icon.
     * Scrolling either list and tapping a call-log group both lead here.
     */
    void hideDialPad() {
    	
    	if(mDialPad.getVisibility() == View.VISIBLE){
    		mDialPad.setVisibility(View.GONE);
    	}
    	((MainActivity)this.getParent()).changeDialIcon(MainActivity.DIAL_PAD_HIDE);
    }
    
    void showDialPad() {

    	if(mDialPad.getVisibility() == View.GONE){
    		mDialPad.setVisibility(View.VISIBLE);
    	}
    	((MainActivity)this.getParent()).changeDialIcon(MainActivity.DIAL_PAD_SHOW);
    }

    
    @Override
	protected void onStart() {
		super.onStart();
		// The receiver is active only between onStart and onStop, so broadcasts sent while the
		// screen is stopped are missed.
		mReceiver.register();
	}

	@Override
	protected void onStop() {
		
		// Unregisters before super.onStop, matching the registration in onStart.
		mReceiver.unRegister();
		super.onStop();
	}
    
    /**
     * Puts the number from the "back.number" extra into the digit field. This fires the watcher
     * and its contact matching. The drawer then closes without animation. getExtras is assumed to
     * be present.
     */
    void analyseBackNumber(Intent intent){
    	
    	String number = intent.getExtras().getString("back.number");
    	mDigits.setText(number);
    	
    	if(mDetailLayout.isOpened()){
			mDetailLayout.close();
		}
    }
    
    /**
     * Animates the drawer closed only if it is open, so repeated calls do nothing.
     */
    void hideDialTitle(){
    	
    	if(mDetailLayout.isOpened()){
			mDetailLayout.animateClose();
		}
    }
    
    
    /**************************** about contact list *************************/
    
    
    void registerClickHandlerForListview(){
    	
    	// A tap on a contact match dials it through clickItemCall.
    	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener () {
        	
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				clickItemCall(position);
			}
        });
    	
        // Any scroll state change on either list, including the start of a fling, hides the dial
        // pad.
        AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener () {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
							
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				hideDialPad();
			}
		};
			
		mListView.setOnScrollListener(scrollListener);	
		mCallLogsList.setOnScrollListener(scrollListener);
    }
    
    
    /**
     * Asks before deleting a whole group. The message includes the number and the label of the
     * current filter, so under a filter only calls of that type are deleted.
     */
    void confirmDeleteGroupCallLog(final int position){
	    
    	final String phone = mGroup.get(position).getPhone();
    	String typeInfo = null;
    	switch (mCallType) {
        case CALL_LOG_SHOW_ALL:
            typeInfo = "全部通话记录";
            break;
        case CALL_LOG_SHOW_INCALL:
            typeInfo = "已接电话";
            break;
        case CALL_LOG_SHOW_OUTCALL:
            typeInfo = "呼出电话";
            break;
        case CALL_LOG_SHOW_MISS:
            typeInfo = "未接来电";
            break;
        default:
    	   break;
    	}
	    
    	mBaseDialog = new BaseDialog.Builder(this)
		   .setTitle("删除通话记录")
		   .setMessage("将删除号码:"+ phone +" 的"+typeInfo+"，是否删除？")
		   .setYesListener(new BaseDialog.YesListener() {
			   public void doYes() {
				
				   deleteGroupCallLog(position);
			   }
		   }).show();
    }
    
    
    void confirmDeleteChildCallLog(final long id){
    	
    	mBaseDialog = new BaseDialog.Builder(this)
		   .setTitle("删除通话记录")
		   .setMessage("删除这条通话记录？")
		   .setYesListener(new BaseDialog.YesListener() {
			   public void doYes() {
				  
				   deleteChildCallLog(id);
			   }
		   }).show();
    }
    
    /**
     * Same confirmation as the single-id version. After deleting, it also cancels the given
     * dialog, which is the full-history dialog the call was picked from.
     */
    void confirmDeleteChildCallLog(final long id,final BaseDialog dlg){
    	
    	mBaseDialog = new BaseDialog.Builder(this)
		   .setTitle("删除通话记录")
		   .setMessage("删除这条通话记录？")
		   .setYesListener(new BaseDialog.YesListener() {
			   public void doYes() {
				  
				   deleteChildCallLog(id);
				   dlg.cancel();
			   }
		   }).show();
    }
    
    /**
     * Deletes the group's calls through a where clause built from the number, with single quotes
     * doubled; for example, 12'3 becomes number='12''3'. Under a type filter " and type = n" is
     * appended, so only matching calls go. The call log is then reloaded, which rebuilds mGroup.
     */
    void deleteGroupCallLog(final int position){
    	
    	String phone = mGroup.get(position).getPhone();
    	String newphone = "";
    	// A null number leaves the clause as number='', so calls with a null number are not
    	// matched.
    	if (phone != null) {
    		newphone = phone.replace("'", "''");
    	}

    	String where = "number='" + newphone + "'";
    	switch (mCallType) {
        case CALL_LOG_SHOW_ALL:
          break;
        case CALL_LOG_SHOW_INCALL:
            where +=  " and type = 1";
            break;
        case CALL_LOG_SHOW_OUTCALL:
        	where +=  " and type = 2";
            break;
        case CALL_LOG_SHOW_MISS:
            where +=  " and type = 3";
            break;
        default:
    	   break;
    	}
    
    	ContentResolver resolver = getContentResolver();
		resolver.delete(Calls.CONTENT_URI, where, null);
		initCallLogs();
    }

    
    /**
     * Deletes one call by its _id, then reloads the whole call log and adapter.
     */
    void deleteChildCallLog(long id){
    	
    	String where = "_id=" + id;
		ContentResolver resolver = getContentResolver();
		resolver.delete(Calls.CONTENT_URI, where, null);
		initCallLogs();
    }
    
    
    /**
     * Dials a contact match. One number is called directly, and several numbers open a picker. A
     * contact with no numbers also goes to the picker branch, with an empty array.
     */
    void clickItemCall(int position) {
    	
    	if (!positionIsInValid(position)) {
    		
    		ContactEntity matcher = mMatcherList.get(position);
    		final String name = matcher.getName();
    		final long  cid = matcher.getId();
    		final List<String> numberList = matcher.getPhones();
			
    		final String[] numbers = new String[numberList.size()];
    		
    		for(int i = 0; i < numberList.size(); i++){
    			
    			numbers[i] = numberList.get(i);
    		}
    		
    		if(numbers.length == 1){
    			
    			call(name, numbers[0], cid);
    			
    		}else{

    			BaseDialogUtils.OnItemClickListen listener = new BaseDialogUtils.OnItemClickListen(){

					public void onClick(int which) {
						
						String number = numbers[which];
						call(name, number, cid);
					}
				};
				
    			new BaseDialogUtils(this)
    			.setTitle(getResources().getString(R.string.select_call_number))
		 		.setListViewItem(numbers, listener);
    		} 
    	}
    }
    

    /**
     * Only the number is used. Numbers that are empty or shorter than three characters show an
     * error toast instead of starting the call screen.
     */
    void call(String name, String number, long cid) {
    
		if (Strings.isEmpty(number)||number.length() < 3) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.calling_number_error),Toast.LENGTH_SHORT).show();
			return;
		}

		SipCallScreenActivity.showSipCallScreenActivity(getApplicationContext(), null, number, true);
    }
    
    
    /**
     * True, meaning unusable, when the match adapter is empty or the position is -1.
     */
    boolean positionIsInValid(int position) {

    	return (mListView.getAdapter().getCount() <= 0 || position == -1);
    }
    
	
	/**
	 * Builds a new adapter on each keystroke, passing the query text along with the matches.
	 */
	void updateContactListView(String text){
		
		mIsRecordShow = false;
		mUserDefineAdapter = new MatcherAdapter(this, mMatcherList, text);
		mListView.setAdapter(mUserDefineAdapter);
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) { 
		
	    super.onConfigurationChanged(newConfig); 
	}
	
	
	/**
	 * Runs the update hint on a Timer thread after 2000 ms. Looper.prepare gives that thread a
	 * message queue so the dialog can be built there. Looper.loop then blocks, keeping the thread
	 * alive.
	 */
	void checkForUpdate() {
		
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				
				/*** 启动新的looper ***/
				Looper.prepare();
				
				showUpdateInforIfNeed();
				
				Looper.loop();
			}
		}, 2000);
	}
	
	
	/**
	 * Shows the update dialog at most twice per stored URL. With a count of 0 or 1 the dialog is
	 * shown and the count goes up; at 2 the URL is cleared instead, so no further hints appear.
	 * Accepting opens the URL and clears both the stored message and the URL.
	 */
	void showUpdateInforIfNeed() {
		
		final String url = AppSetting.getVerUrl();
		if(Strings.isEmpty(url)) {
			return;
		}
		
		final int times = AppSetting.getVerHint();
		

		/*** hint no more than two times ***/
		if(times >= 2) {
			
			AppSetting.putVerUrl("");
			
		} else {
			
			AppSetting.putVerHint(times + 1);
			
			String msg = AppSetting.getVerMsg();
			if(Strings.isEmpty(msg)) {
				msg = "有最新的版本，是否更新？";
			}
			
			new BaseDialog.Builder(this)
			.setTitle("有新的版本")
			.setMessage(msg)
			.setYesListener(new BaseDialog.YesListener() {
				@Override
				public void doYes() {
					WebUtils.open(DialActivity.this, url);
					AppSetting.putVerMsg("");
					AppSetting.putVerUrl("");
				}
			}).show();
		}
		
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean result = false;
		
		// The back key is consumed only on its first press, not on repeats, and only while
		// enableBackKey holds. In that case a guide-close broadcast is sent instead of the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0 
				&& enableBackKey()) {
			
			sendBroadcast(new Intent("com.sqt001.guide.close"));
			result = true;
		
		} else {
			
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	boolean enableBackKey() {
		
		return isFirst && !isNormal;
	}
	
	
	/**
	 * The pattern accepts any run of ASCII digits, including none: "123" and "" match, and "12a"
	 * does not.
	 */
	public static boolean isNumeric(String input){
	    
		Pattern pattern = Pattern.compile("[0-9]*");
	    return pattern.matcher(input).matches();   
	}
	
	
	/**
	 * Orders matches by descending matcher type. For example, types 2 and 1 put the type 2 contact
	 * first; equal types compare as 0.
	 */
	static class MatcherSortComparator implements Comparator<Object>{
		
		public int compare(Object object1, Object object2){
			
			ContactEntity contact1 = (ContactEntity) object1;
			ContactEntity contact2 = (ContactEntity) object2;   
        return  (contact1.getMatcherTpye() == contact2.getMatcherTpye() ? 0 : 
            (contact1.getMatcherTpye() > contact2.getMatcherTpye() ? -1 : 1));      
		} 
	}
	
	
	/**updata call records.***/
	 static class  SortComparator implements Comparator<Object>{
    	  
        /**
         * Orders groups newest first by the date of each group's first call item. Every group must
         * have at least one item.
         */
        public int compare(Object object1, Object object2){  
        	
        	CallLogs logs1 = (CallLogs) object1;
        	CallLogs logs2 = (CallLogs) object2;   
            return ((logs1.getPhoneList().get(0).getDate().after(logs2.getPhoneList().get(0).getDate())) ? -1 :   
                (logs1.getPhoneList().get(0).getDate().before(logs2.getPhoneList().get(0).getDate()) ? 1 : 0));    
        } 
    }
	 
	 
	 /**
	  * View holder filled anew on each getGroupView call; it is not stored in a tag.
	  */
	 class GroupView{
		 
		 RelativeLayout layout;
		 LinearLayout callImageLayout; 
		 ImageView typeImageView;
    	 TextView nameTextView;
    	 TextView countTextView;
    	 TextView dateTextView;
    	 TextView phoneTextView;
	 
	 }
    			
	 class ChildrenView {
    	 
    	 LinearLayout layout;
     }
		
		
    /**
     * Builds mGroup from mCallLogMap in its constructor, applying mCallType at that moment. A new
     * filter or reloaded map needs a new adapter.
     */
    class CallLogsAdapter extends BaseExpandableListAdapter{
    	
    	LayoutInflater inflater;
    	Resources resources;
    	Context context;

		public CallLogsAdapter(Context context) {
			
			inflater = LayoutInflater.from(context);
			this.context = context;
			resources = context.getResources();
			
			// Assigns the outer mGroup field, which the delete and confirm methods also index by
			// group position.
			mGroup = new ArrayList<CallLogs>();
			
			Set<Map.Entry<String, CallLogs>> set = mCallLogMap.entrySet();
			Iterator<Map.Entry<String, CallLogs>> it = set.iterator();
			while (it.hasNext()) {
				
				Map.Entry<String, CallLogs> entry = it.next();
				// With no filter, the original CallLogs objects go in unchanged.
				if (mCallType == CALL_LOG_SHOW_ALL) {
					
					mGroup.add(entry.getValue());
					
				} else {			
					
					// With a filter, a copy keeps only calls whose type equals mCallType; for
					// example, types [1,3,1] under the missed filter leave [3]. Groups left empty
					// are dropped.
					CallLogs logs =entry.getValue();
					ArrayList<CallItem> list = logs.getPhoneList();		
					ArrayList<CallItem> copyList= new ArrayList<CallItem>();		
					ArrayList<CallItem> removeList = new ArrayList<CallItem>();

					for (int i = 0; i < list.size(); i++) {
						CallItem item = list.get(i);
						copyList.add(item);
						
						if (item.getCallTpye() != mCallType) {
							removeList.add(item);
						}
					}

					CallLogs copyLogs = new CallLogs();
					copyLogs.setName(logs.getName());
					copyLogs.setPhone(logs.getPhone());
					copyList.removeAll(removeList);
					copyLogs.setPhoneList(copyList);
					
					if (copyList.size() > 0) {
						mGroup.add(copyLogs);

					}	
				}
			}
			
    		// Sorting runs after filtering, so each group's first remaining call decides its
    		// place.
    		SortComparator comparator = new SortComparator();
    		Collections.sort(mGroup, comparator);

		}

		
		@Override
		public Object getChild(int groupPosition, int childPosition) {

			return mGroup.get(groupPosition).getPhoneList().get(childPosition);
		}

		
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			
			return childPosition;
	   	}

		
		@Override
		public int getChildrenCount(int groupPosition) {
			
			// Each group has exactly one child view. That view itself lists up to three calls and,
			// when needed, a button for the full history.
			return 1;
		}
		
		/**
		 * Inflates a new view on every call and never reuses convertView. For a group of five
		 * calls it builds three rows with dividers, then the full-history button.
		 */
		@Override
		public View getChildView(final int groupPosition,final int childPosition, boolean isLastChild, 
								View convertView, ViewGroup parent) {
			
			View view = inflater.inflate(R.layout.call_log_children_layout, null);
			ChildrenView child = new ChildrenView();
			
			child.layout = (LinearLayout)view.findViewById(R.id.children_layout);

			List<CallItem> phoneList = mGroup.get(groupPosition).getPhoneList();
			
 			// Each row uses the same height and weight, taken from the dimension resource.
 			int height = (int)getResources().getDimension(R.dimen.call_log_item_height);
	  		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
	  				ViewGroup.LayoutParams.FILL_PARENT,height,1);
		  	  	
	  			
			for (int i = 0; i < phoneList.size(); i++) {		
					
				// Stops after three rows; later calls appear only in the full-history dialog.
				if(i == 3){
					break;
					
				}else{
					CallItem item = phoneList.get(i);
						
					final TextView dateTextView = new TextView(context);
					final TextView durtationTextView = new TextView(context);
					dateTextView.setTextColor(resources.getColor(R.color.black));
					durtationTextView.setTextColor(resources.getColor(R.color.black));
					
					final ImageView typeImageView = new ImageView(context);
					LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
					LinearLayout.LayoutParams durtationLayoutParams = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
					
					// These margins are raw pixels, not dip.
					imageLayoutParams.setMargins(30, 5, 20, 5);
					durtationLayoutParams.setMargins(20, 0, 0, 0);
					typeImageView.setLayoutParams(imageLayoutParams);
					
					Date date = item.getDate();
					final long id = item.getId();
					long durtation = item.getDuration();
					int type = item.getCallTpye();
						
					String time = getTime(date);
					String strDurtation = getDurdation(durtation);
					dateTextView.setText(time);
					durtationTextView.setLayoutParams(durtationLayoutParams);
					
			 		switch (type) {

					case Calls.INCOMING_TYPE:
						typeImageView.setImageDrawable(resources.getDrawable(R.drawable.call_log_incall_gray));
					    durtationTextView.setText("通话时长： "+strDurtation);  	 
					    break;
					    
					// An outgoing call with duration -1 shows a fixed label instead of a duration.
					case Calls.OUTGOING_TYPE:
						typeImageView.setImageDrawable(resources.getDrawable(R.drawable.call_log_outcall_gray));
						durtationTextView.setText("通话时长： "+strDurtation);
						if(durtation == -1){
							durtationTextView.setText("品优通拨号 ");
						}
						break;
						  		
					// Missed calls show the duration with a ringing label instead of a call-time
					// label.
					case Calls.MISSED_TYPE:
						typeImageView.setImageDrawable(resources.getDrawable(R.drawable.call_log_miss_red));
						durtationTextView.setText("响铃： " + strDurtation);
						break;
						  		
					default:
			  			typeImageView.setImageDrawable(resources.getDrawable(R.drawable.call_log_incall_gray));
			  			durtationTextView.setText("通话时长： "+strDurtation);	
			            break;
			        } 

					dateTextView.setClickable(false);
					durtationTextView.setClickable(false);
					child.layout.setClickable(false);

					final LinearLayout newLayout = new LinearLayout(context);

					newLayout.setClickable(true);
					newLayout.setLayoutParams(layoutParams);
					newLayout.setOrientation(LinearLayout.HORIZONTAL);
					newLayout.setGravity(Gravity.CENTER_VERTICAL);
					newLayout.addView(typeImageView);
					newLayout.addView(dateTextView);
					newLayout.addView(durtationTextView); 		
					newLayout.setBackgroundResource(R.drawable.call_log_item_chilid_b);
			  	  		
					// Handles touches by hand. Down shows a pressed look, and up restores it and
					// asks to delete this one call, so a tap on a row opens delete confirmation.
					// Move does nothing. Any other action, such as cancel, restores the look and
					// returns false.
					newLayout.setOnTouchListener(new View.OnTouchListener () {			
						public boolean onTouch(View v, MotionEvent event) {	
							
							boolean result = true;
							if(event.getAction() == MotionEvent.ACTION_DOWN){
								
								newLayout.setBackgroundResource(R.drawable.support_card_bk_press);
								durtationTextView.setTextColor(resources.getColor(R.color.white));
								dateTextView.setTextColor(resources.getColor(R.color.white));								
							}
							else if(event.getAction() == MotionEvent.ACTION_UP){
								newLayout.setBackgroundResource(R.drawable.msg_bg);
								durtationTextView.setTextColor(resources.getColor(R.color.black));
								dateTextView.setTextColor(resources.getColor(R.color.black));
								
								/*** delete ***/			
					     		confirmDeleteChildCallLog(id);
					     		
							}else if(event.getAction() == MotionEvent.ACTION_MOVE){					
							}else{	
								newLayout.setBackgroundResource(R.drawable.msg_bg);
								durtationTextView.setTextColor(resources.getColor(R.color.black));
								dateTextView.setTextColor(resources.getColor(R.color.black));
								
								result = false;
							}
							return result;
						}
					});
			  	  		
					child.layout.addView(newLayout);

					View divider = new View(context);
					divider.setBackgroundResource(R.drawable.call_log_item_divider);
					LinearLayout.LayoutParams dividViewLayoutParams = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,1);
		        	dividViewLayoutParams.setMargins(15, 0, 15, 0);
					divider.setLayoutParams(dividViewLayoutParams);
					child.layout.addView(divider);
				}
			}			
			
			 //全部
			if(phoneList.size() > 3){
				
				// Added only when the group has more than three calls.
				TextView allTextView = new TextView(context);
				allTextView.setClickable(true);
				allTextView.setBackgroundResource(R.drawable.support_card_bk_bg);
				allTextView.setText("全部通话记录");
				allTextView.setLayoutParams(layoutParams);
				allTextView.setTextSize(16);
				allTextView.setTextColor(getResources().getColor(R.color.black));
				allTextView.setGravity(Gravity.CENTER);
				
				allTextView.setOnClickListener(new View.OnClickListener () {
					
					@Override
					public void onClick(View v) {	
						
						// Builds the full history with getData and shows it in a list dialog.
						// Tapping an entry asks to delete it and closes the dialog after a delete.
						final List<? extends Map<String, Object>>  data = getData(groupPosition);
				    	final ListView listView = new ListView(context);
				    	listView.setFadingEdgeLength(0);
				    	
				    	Display display = getWindowManager().getDefaultDisplay();
				    	int height = display.getHeight();
				    	
				    	listView.setLayoutParams(new LinearLayout.LayoutParams(
				    			ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				    	
				    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				    			ViewGroup.LayoutParams.FILL_PARENT, (height*2)/3);
				        // Up to six entries the list wraps its content. Beyond that its height is
				        // capped at two thirds of the screen; for example, 1280 px gives 853 px.
				        if(data.size() > 6){
				        	listView.setLayoutParams(params);
				        }
				        
						listView.setDivider(getResources().getDrawable(R.drawable.horizontal_line));
						listView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
						SimpleAdapter adapter =	new SimpleAdapter(context, data, 
								R.layout.call_log_dialog_item, new String[] {"img","time", "duration" }, 
								new int[] {R.id.call_dialog_calltype_img, R.id.call_dialog_calltime_tv, R.id.call_dialog_calldraation_tv });
						listView.setAdapter(adapter);
						
						final BaseDialog listDialog = new BaseDialog.Builder(context)
					     .addView(listView)
						  .setTitle("全部通话记录")
						  .setNoYes(true)
						  .setCancelListener("关闭", null)
						  .show();
						
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							public void onItemClick(AdapterView<?> parent, View view, int idx, long id) {
							
								// Reads the call id stored under "id" by getData, which is a boxed
								// Long.
								long callId = (Long) data.get(idx).get("id");
								confirmDeleteChildCallLog(callId,listDialog);
							}
						});
					}
				});
				
				child.layout.addView(allTextView);
				
				View divider = new View(context);
				divider.setBackgroundResource(R.drawable.horizontal_line);
				child.layout.addView(divider);
			}
			
			return view;
		}

    	/**
    	 * Makes one map per call with keys img, time, duration and id. The first three match the
    	 * from-keys given to SimpleAdapter.
    	 */
    	protected List<? extends Map<String, Object>> getData(int groupPosition) {
			
    		List<CallItem> phoneList = mGroup.get(groupPosition).getPhoneList();
    		
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	    	for(CallItem contactData : phoneList){
	    	    	
	    		Map<String, Object> map = new HashMap<String, Object>();
	    		
	    		// call type
	    		int type = contactData.getCallTpye();
	    		Date date = contactData.getDate();
	    		Long id = contactData.getId();
	    		String time = getTime(date);
	    		long durtation = contactData.getDuration();
	    		String strDurtation = getDurdation(durtation);
	    			
	    		switch (type) {
					case Calls.INCOMING_TYPE:
						map.put("img", R.drawable.call_log_incall_gray);
						map.put("time", "通话:" + time);
						map.put("duration",strDurtation);
						map.put("id", id);
						break;
						
					case Calls.OUTGOING_TYPE:
						map.put("img", R.drawable.call_log_outcall_gray);
						map.put("time", "通话:" + time);
						if(durtation == -1){
							strDurtation = "品优通拨号";
						}
						map.put("duration",  strDurtation);
						map.put("id", id);
						break;
						
					case Calls.MISSED_TYPE:
						map.put("img", R.drawable.call_log_miss_red);
						map.put("time", "响铃:" + time);
						map.put("duration", strDurtation);
						map.put("id", id);
						break;
						
					default:
						map.put("img", R.drawable.call_log_incall_gray);
						map.put("time", time);
						map.put("duration", strDurtation);
						map.put("id", id);
						break;
	    		}
	    			
	    		list.add(map);
	    	}
	    	
	    	return list;
		}

		/**
		 * Splits seconds into minutes and seconds and omits zero parts: 125 gives 2 min 5 s, 120
		 * gives 2 min only, 45 gives 45 s only, and 0 has its own text. With -1, integer division
		 * gives 0 min and -1 s. Callers replace that result for outgoing calls.
		 */
		private String getDurdation(long durtation) {
			
			String info = "";  	    			
	    	if(durtation==0){
	    		info = "0秒";
	    	}else{
	    		long min = durtation/60;
	    		long second = durtation%60;
	    		
	    		if(min != 0){
	    			info = min+"分";
	    		}
	    		if(second != 0){
	    			info = info + second+"秒";
	    		}
	    	}
	    	
			return info;
		}


		@Override
		public Object getGroup(int groupPosition) {
			
			return mGroup.get(groupPosition);
		}


		@Override
		public long getGroupId(int groupPosition) {
			
			return groupPosition;
		}


		@Override
		public int getGroupCount() {
			
			return mGroup.size();
		}


		/**
		 * Reuses convertView when one is given. The icon, colour and time come from the group's
		 * first call. The switch has no default, so other types keep whatever icon a reused view
		 * already had.
		 */
		@Override
		public View getGroupView(final int groupPosition, final boolean isExpanded, 
								View convertView, ViewGroup parent) {

			GroupView group = new GroupView();
					
			if(convertView == null){
				
				convertView = inflater.inflate(R.layout.call_log_group_layout, null);
			}
				
			group.layout = (RelativeLayout)convertView.findViewById(R.id.call_log_right_layout);
			
			group.callImageLayout = (LinearLayout)convertView.findViewById(R.id.call_log_call_layout);
			
			group.typeImageView = (ImageView)convertView.findViewById(R.id.call_log_type_img);
			
			group.nameTextView = (TextView)convertView.findViewById(R.id.call_log_name);
			
			group.countTextView = (TextView)convertView.findViewById(R.id.call_log_count);
			
			group.dateTextView = (TextView)convertView.findViewById(R.id.call_log_date);
			
			group.phoneTextView = (TextView)convertView.findViewById(R.id.call_log_phone);
	 		    	
			final  String name = mGroup.get(groupPosition).getName();
			final  String phone = mGroup.get(groupPosition).getPhone();
			int count = mGroup.get(groupPosition).getPhoneList().size();
			int type = mGroup.get(groupPosition).getPhoneList().get(0).getCallTpye();
			Date date = mGroup.get(groupPosition).getPhoneList().get(0).getDate();
			String time = getSimpleTime(date);
			group.dateTextView.setText(time);		
			switch (type) {
				case Calls.INCOMING_TYPE://呼入
					group.typeImageView.setImageDrawable(resources.getDrawable(R.drawable.call_log_incall));
					group.nameTextView.setTextColor(resources.getColor(R.color.black));
					break;
					
				case Calls.OUTGOING_TYPE://呼出
					group.typeImageView.setImageDrawable(resources.getDrawable(R.drawable.call_log_outcall));
					group.nameTextView.setTextColor(resources.getColor(R.color.black));
					break;
					
				case Calls.MISSED_TYPE://未接
					group.typeImageView.setImageDrawable(resources.getDrawable(R.drawable.call_log_miss_call));
					group.nameTextView.setTextColor(resources.getColor(R.color.red));
					break;
			}
			
			// Falls back to the number when there is no cached name. A number starting with "-"
			// shows a fixed unknown-number text instead.
			if (name != null && name.length() != 0) {
				group.nameTextView.setText(name);
			} else if (phone != null) {
				
				if(phone.startsWith("-")) {
					group.nameTextView.setText("未知号码");
				} else {
					group.nameTextView.setText(phone);
				}
			}
			
			// The count appears only when the group holds more than one call; for example, 3 calls
			// show "(3)".
			if (count > 1) {
				group.countTextView.setText("(" + count + ")");
			} else {
				group.countTextView.setText("");
			}
				
			if (phone != null) {
				
				if(phone.startsWith("-")) {
					group.phoneTextView.setText("未知号码");
				} else {
					group.phoneTextView.setText(phone);
				}
			}
				
			// Toggles based on the isExpanded value captured when this view was bound.
			group.layout.setOnClickListener(new View.OnClickListener() {
	
				public void onClick(View v) {
						
					hideDialPad();
					if (!isExpanded) {				
						mCallLogsList.expandGroup(groupPosition);		
					} else {			
						mCallLogsList.collapseGroup(groupPosition);
					}				
				}
			});
				
			// A long press asks to delete every call in the group under the current filter.
			group.layout.setOnLongClickListener(new View.OnLongClickListener() {

				public boolean onLongClick(View view) {
					
					confirmDeleteGroupCallLog(groupPosition);
					return true;
				}
			});
			
			
			// Dials the group's number through call, which applies the three-character check.
			group.callImageLayout.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					String name = mGroup.get(groupPosition).getName();
					String phone = mGroup.get(groupPosition).getPhone();
					long cid  =  mGroup.get(groupPosition).getContactID();
					call(name, phone, cid);	
				}
			});
				
			// Expanded groups hide the type icon and the date, since the child rows show them.
			if (!isExpanded) {
				
				group.typeImageView.setVisibility(View.VISIBLE);
				group.dateTextView.setVisibility(View.VISIBLE);
					
			} else {
				
				group.typeImageView.setVisibility(View.INVISIBLE);
				group.dateTextView.setVisibility(View.GONE);
					
			}
							
			group.layout.setClickable(true);
			group.callImageLayout.setClickable(true);
							
			return convertView;
		}
			
		/**
		 * Compares the call with today's date with hour and minute set to zero; seconds and
		 * milliseconds are kept from now. Later calls use the today pattern, calls within the
		 * previous day use the yesterday pattern, and older calls show month and day. For example,
		 * at 10:15 today a call at 08:00 gets the today pattern.
		 */
		private String getTime(Date date) {
				
			String todySDF = "今天 HH:mm";
			String yesterDaySDF = "昨天 HH:mm";
			String otherSDF = "M月d日 HH:mm";
			Calendar dateCalendar = Calendar.getInstance();
			dateCalendar.setTime(date);
			Date now = new Date();

			Calendar targetCalendar = Calendar.getInstance();
			targetCalendar.setTime(now);
			targetCalendar.set(Calendar.HOUR_OF_DAY, 0);
			targetCalendar.set(Calendar.MINUTE, 0);

			String time = null;
			if (dateCalendar.after(targetCalendar)) {
	
				SimpleDateFormat sfd = new SimpleDateFormat(todySDF);
				time = sfd.format(date);

			} else {
				
				// step back to the start of yesterday
				targetCalendar.add(Calendar.DATE, -1);
				if (dateCalendar.after(targetCalendar)) {
				
					SimpleDateFormat sfd = new SimpleDateFormat(yesterDaySDF);
					time = sfd.format(date);
				
				} else {
					
					SimpleDateFormat sfd = new SimpleDateFormat(otherSDF);
					time = sfd.format(date);
				}
			}

			return time;
		}
			
		
		/**
		 * Same day boundaries as getTime in shorter form. The yesterday pattern contains no ASCII
		 * letters, so SimpleDateFormat prints it literally. Older dates look like 3/7.
		 */
		private String getSimpleTime(Date date) {
			
			String todySimpleSDF = "HH:mm";
			String yesterDaySimpleSDF = "昨天";
			String otherSimpleSDF = "M/d";

			Calendar simpleDateCalendar = Calendar.getInstance();
			simpleDateCalendar.setTime(date);
			Date now = new Date();
			Calendar targetSimpleCalendar = Calendar.getInstance();
			targetSimpleCalendar.setTime(now);
			targetSimpleCalendar.set(Calendar.HOUR_OF_DAY, 0);
			targetSimpleCalendar.set(Calendar.MINUTE, 0);

			String simpleTime = null;
			if (simpleDateCalendar.after(targetSimpleCalendar)) {
				
				SimpleDateFormat simpleSfd = new SimpleDateFormat(todySimpleSDF);
				simpleTime = simpleSfd.format(date);
				
			} else {
				
				// step back to the start of yesterday
				targetSimpleCalendar.add(Calendar.DATE, -1);

				if (simpleDateCalendar.after(targetSimpleCalendar)) {
					
					SimpleDateFormat simpleSfd = new SimpleDateFormat(yesterDaySimpleSDF);
					simpleTime = simpleSfd.format(date);
					
				} else {
					
					SimpleDateFormat simpleSfd = new SimpleDateFormat(otherSimpleSDF);
					simpleTime = simpleSfd.format(date);
				}
			}

			return simpleTime;
		}
			
			
		@Override
		public boolean hasStableIds() {

			// Ids are positions, which change whenever the list is rebuilt, so they are not
			// stable.
			return false;
		}

			
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			 
			return true;
		}
    }
    
    
    /**
     * Reads the system call log, newest first under Calls.DEFAULT_SORT_ORDER, and groups rows by
     * number. Each group keeps the cached name from its first row. A failed query leaves the map
     * empty and so the list empty. An exception while reading stops the loop but keeps the groups
     * read so far.
     */
    private void initCallLogs() {
    	
    	mCallLogMap = new HashMap<String, CallLogs>();

    	ContentResolver cr = getContentResolver();
    	Cursor cursor = null;
    	
    	try {
    	
    		cursor = cr.query(Calls.CONTENT_URI,
        			new String[] { 
        			Calls.NUMBER, 
        			Calls.CACHED_NAME,
        			Calls.TYPE,
        			Calls.DATE, 
        			Calls.DURATION, 
        			Calls._ID
        			}, 
        			null, null, Calls.DEFAULT_SORT_ORDER);

    	} catch(Exception ex) {
    		
    		Exceptions.ignore(ex);
    	}
    	
    	
    	if (cursor != null) {
    		
    		try {
	    		for (int i = 0; i < cursor.getCount(); i++) {
	    			
	    			CallItem callItem = new CallItem();
	    			cursor.moveToPosition(i);
	    			String number = cursor.getString(0);
	    			String name = cursor.getString(1);
	    			// The date column is read as a string and parsed as epoch milliseconds.
	    			Date date = new Date(Long.parseLong(cursor.getString(3)));
	    			long duration = cursor.getLong(4);
	    			long id = cursor.getLong(5);

	    			CallLogs logs = mCallLogMap.get(number);
	        			
	    			if (null == logs) {
	    				
	    				logs = new CallLogs();
	    				logs.setPhone(number);
	    				logs.setName(name);
	    				mCallLogMap.put(number, logs);
	    			}

	    			int type = cursor.getInt(2);
	    			callItem.setCallTpye(type);
	    			callItem.setDate(date);
	    			callItem.setDuration(duration);
	    			callItem.setId(id);
	    			logs.putPhone(callItem);
	    		}
    		} catch (Exception e) {
    			Exceptions.ignore(e);
    		} finally {
    			// The cursor is closed whether or not reading succeeded.
    			cursor.close();
    		}
    	}
    		
    	mCallLogAdapter = new CallLogsAdapter(this);
    	mCallLogsList.setAdapter(mCallLogAdapter);
    	
    	mCallLogsList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
    			
    		@Override
    		public void onGroupExpand(int groupPosition) {
    				
    			mClickPosition = groupPosition;
    			// Collapses every other group, so at most one group is expanded at a time.
    			for (int i = 0; i < mCallLogAdapter.getGroupCount(); i++) {
    				
    				if (i != groupPosition && mCallLogsList.isGroupExpanded(i)) {
    					mCallLogsList.collapseGroup(i);
    				}
    			}
    		}
    	});
    	
    	// Cleared only after the adapter is set, so onResume does not reload again until something
    	// sets the flag.
    	isUpdateCallLog = false;
    
    }
    
    
    
    
    class ChangeDialTabReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Routes four actions: the open-anim action sets isFirst, the close action closes the
			// drawer, the guide-finish action sets isNormal, and "back.dial.number" loads a number
			// into the digit field.
			String action = intent.getAction();
			if(action.equals(Constants.DIAL_TITLT_ANIM_OPEN)){
				
				boolean first = intent.getBooleanExtra("isFirst", true);
				if(first){
					isFirst = true;
				}else{
					isFirst = false;
				}
				
			}else if (action.equals(Constants.DIAL_TITLT_ANIM_CLOSE)) {
				hideDialTitle();
			} else if(action.equals(GUIDE_NORMAL_FINISH)) {
				isNormal = true;
			}else if(action.equals("back.dial.number")){
				 
				 analyseBackNumber(intent); 
			 }
		}

		/**
		 * The actions listed here must match those handled in onReceive; an action that is not
		 * registered never arrives.
		 */
		public void register() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Constants.DIAL_TITLT_ANIM_CLOSE);
			intentFilter.addAction(Constants.DIAL_TITLT_ANIM_OPEN);		
			intentFilter.addAction(GUIDE_NORMAL_FINISH);		
			intentFilter.addAction("back.dial.number");
			registerReceiver(this, intentFilter);
		}

		public void unRegister() {
			unregisterReceiver(this);
		}
	}

    
    
    @Override
    public void onPause() {
    	
    	// Frees the tone player while the screen is paused. onResume initialises it again.
    	releaseTonePlayer();
    	super.onPause();
    	MobclickAgent.onPause(this);
    }
    
    
    void releaseTonePlayer() {
    	if(mTonePlayer != null) {
    		mTonePlayer.release();
    	}
    }
    

    void initTonePlayer() {
    	if(mTonePlayer != null) {
    		mTonePlayer.init();
    	}
    }
    
    
    /**
     * Setting TYPE_NULL stops the soft keyboard from being used for the digit field. The keyboard
     * is then hidden if it is showing.
     */
    void hideSystemDialPadForEdit() {
    	
    	/** disable use system input. */
    	
    	if(mDigits != null) {
    		mDigits.setInputType(InputType.TYPE_NULL);
    	}
    	
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        	imm.hideSoftInputFromWindow(mDigits.getWindowToken(),0);
    }
    

    /**
     * Set only by CallLogsAdapter's constructor. Group positions in the list view index into it.
     */
    List<CallLogs> mGroup;
    
    /**
     * Builds the filter popup: a 150dip-wide PopupWindow around a ViewFlipper that holds the menu
     * layout. Each filter entry and the header route clicks to onClick. With focus and a
     * background drawable set, the popup can be dismissed by touching outside it, and dismissing
     * resets the header arrow.
     */
    private void initMenu() {
    	
		LayoutInflater inflater = LayoutInflater.from(this);
		mViewFlipper = new ViewFlipper(this);
		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.call_log_menu, null);
		mViewFlipper.addView(layout);	
		int menuWidth = PixelUtil.dip2px(this,150);
		mMenuView = new PopupWindow(mViewFlipper, menuWidth,ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.setGravity(Gravity.CENTER);
		
		View allTextView = layout.findViewById(R.id.call_log_type_all);
		View missTextView = layout.findViewById(R.id.call_log_type_miss);
		View incallTextView = layout.findViewById(R.id.call_log_type_incall);
		View outcallTextView = layout.findViewById(R.id.call_log_type_outcall);
		
		allTextView.setOnClickListener(this);
		incallTextView.setOnClickListener(this);
		missTextView.setOnClickListener(this);
		outcallTextView.setOnClickListener(this);
	
		mMenuView.setFocusable(true);
		
		mMenuView.setBackgroundDrawable(getResources().getDrawable(R.drawable.apha));
		mMenuView.update();
		
		mMenuTypeLayout.setOnClickListener(this);
		
		mMenuView.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			public void onDismiss() {
				
				mMenuTypeImageView.setImageDrawable(getResources().getDrawable(R.drawable.call_log_popup_up_img));
				
			}
		});
	}
    
    
    /**
     * Centres the popup under the header: moveX = (dWidth - menuWidth) / 2. For example, a 300 px
     * header and a 225 px menu give an offset of 37.
     */
    private void showMenu() {
    	
    	if (null != mMenuView &&!mMenuView.isShowing()) {
			 
		mMenuTypeImageView.setImageDrawable(getResources().getDrawable(R.drawable.call_log_popup_down_img));
		int dWidth = mMenuTypeLayout.getWidth();
		int menuWidth = mMenuView.getWidth();
		int moveX = (dWidth - menuWidth)/2;	
		
		mMenuView.showAsDropDown(mMenuTypeLayout, moveX, 0);
			
		mViewFlipper.startFlipping();
		}
	}
    
    private void menuDismiss(){
    	
    	if(mMenuView.isShowing()){
    		
    		mMenuView.dismiss();
    	}	
    }
    
    
	/**
	 * Each filter entry sets the header text and mCallType, closes the menu and rebuilds the
	 * adapter. Tapping the header opens the menu.
	 */
	public void onClick(View v) {
		int id = v.getId();  //获取事件源的id
		
		switch (id) {  //对事件源进行处理
		
		    case R.id.call_log_type_all:

			  mMenuTypeTextView.setText("全部通话");//讲extView文本设置为点击的item
			  mCallType = CALL_LOG_SHOW_ALL; 
			  menuDismiss(); //使菜单弹出窗口消失
			  updateCallLogList();//修改后数据重新载入
			  break;
				
		    case R.id.call_log_type_miss:
				
			mMenuTypeTextView.setText("未接来电");
			mCallType = CALL_LOG_SHOW_MISS;
			menuDismiss();
			updateCallLogList();//修改后数据重新载入
			break;
				
		   case R.id.call_log_type_incall:
			   
			mMenuTypeTextView.setText("已接来电");
			mCallType = CALL_LOG_SHOW_INCALL; 
			menuDismiss();
			updateCallLogList();//修改后数据重新载入
			break;
				
		   case R.id.call_log_type_outcall:

			mMenuTypeTextView.setText("呼出电话");
			mCallType = CALL_LOG_SHOW_OUTCALL; 
			menuDismiss();
		    updateCallLogList();//修改后数据重新载入

		    break;
		
		   case R.id.call_log_menu_type_layout:
			   showMenu();
			   break;
				
		}
	}
	
	
	/**
	 * Rebuilds the adapter from the existing mCallLogMap without querying the call log again.
	 * Construction errors are ignored, and the old adapter then stays in place.
	 */
	void updateCallLogList(){
		
		try {		
			mCallLogAdapter = new CallLogsAdapter(this);
			mCallLogsList.setAdapter(mCallLogAdapter);
			mCallLogsList.invalidate();
		
		} catch (Exception e) {
			Exceptions.ignore(e);
		}
	}

	
	/**
	 * Turns keypad clicks into key events on the digit field and plays a DTMF tone for each.
	 */
	class MiniNumberPadAdapter implements View.OnClickListener {
		
		class KeySoundPair {
			
			public int code;
			public int sound;
			public String value;
			
			public KeySoundPair(int code, int sound, String value) {
				this.code = code;
				this.sound = sound;
				this.value = value;
			}
		}

		Map<Integer, KeySoundPair> mKeyMapper = null;
		
		public MiniNumberPadAdapter() {
			
			initKeyMapper();
		}

		void initKeyMapper() {
			
			mKeyMapper = new HashMap<Integer, KeySoundPair>();
			
			// Each row holds a view id, key code, tone and value. The delete row is never reached,
			// because setupDeleteBtn replaces the listener on that view.
			Object [][] mapIdxes = new Object [][] {
					/**{ view id, key code, tone, key value }****/
					{R.id.num_0, KeyEvent.KEYCODE_0, ToneGenerator.TONE_DTMF_0, "0"},
					{R.id.num_1, KeyEvent.KEYCODE_1, ToneGenerator.TONE_DTMF_1, "1"},
					{R.id.num_2, KeyEvent.KEYCODE_2, ToneGenerator.TONE_DTMF_2, "2"},
					{R.id.num_3, KeyEvent.KEYCODE_3, ToneGenerator.TONE_DTMF_3, "3"},
					{R.id.num_4, KeyEvent.KEYCODE_4, ToneGenerator.TONE_DTMF_4, "4"},
					{R.id.num_5, KeyEvent.KEYCODE_5, ToneGenerator.TONE_DTMF_5, "5"},
					{R.id.num_6, KeyEvent.KEYCODE_6, ToneGenerator.TONE_DTMF_6, "6"},
					{R.id.num_7, KeyEvent.KEYCODE_7, ToneGenerator.TONE_DTMF_7, "7"},
					{R.id.num_8, KeyEvent.KEYCODE_8, ToneGenerator.TONE_DTMF_8, "8"},
					{R.id.num_9, KeyEvent.KEYCODE_9, ToneGenerator.TONE_DTMF_9, "9"},
					{R.id.num_jing, KeyEvent.KEYCODE_POUND, ToneGenerator.TONE_DTMF_P, "#"},
					{R.id.num_star, KeyEvent.KEYCODE_STAR, ToneGenerator.TONE_DTMF_S, "*"},
					{R.id.num_delete, KeyEvent.KEYCODE_DEL, ToneGenerator.TONE_DTMF_D, "d"},		
			};
			
			for(Object [] idx : mapIdxes) {			
				mKeyMapper.put((Integer)idx[0], new KeySoundPair((Integer)idx[1], (Integer)idx[2], (String)idx[3]));			
			}
		}
		
		@Override
		public void onClick(View view) {

			// Ids without an entry, such as the call and contact buttons, are ignored.
			KeySoundPair p = mKeyMapper.get(view.getId());
				
			if(p != null) {
					
				mAdd = p.value;
				mIsAdd = true;
				try {
					// The key goes in before the tone is played. If either step throws, the
					// exception is ignored.
					keyPressed(p.code);
					playTone(p.sound);
					
				} catch (Exception e) {
					Exceptions.ignore(e);
				}
			}	
		}

		void playTone(int tone) {
			mTonePlayer.play(tone);
		}

		void keyPressed(int keyCode) {

			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
			Editable editable = mDigits.getText();
			// Moving the cursor to the end before sending the key event makes each digit append,
			// even if the user tapped elsewhere in the field.
			Selection.setSelection(editable, mDigits.length());
			mDigits.onKeyDown(keyCode, event);
		}
	}
	
}
