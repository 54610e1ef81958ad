/*
 * Recharge screen where the user picks a card type from a popup list, then types a serial number
 * and password to top up the account. onCreate wires it in a set order. It registers a broadcast
 * receiver, builds the popup, fills the header from the launching intent, hooks up the popup items
 * and the OK button. Picking a card item swaps the header and tip texts. The alipay item and the
 * "more" item leave this screen instead. OK checks both fields, then runs ChargeTask. A result
 * dialog closes the screen when confirmed.
 */
package cn.calvoro.ipcall.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.alipay.MobileSecurePayHelper;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.task.ChargeTask;
import cn.calvoro.ipcall.util.Strings;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

public class ChargeEntryActivity extends Activity {
	/**
	 * Milliseconds before another empty-field toast may appear; popUpCaution posts the reset of
	 * isToastShow with this delay.
	 */
	final int CLICKDELAY = 5000;
	
	View contentView;
	private PopupWindow mPopWindow;
	LinearLayout mSpinnerLayout;
	TextView titleView, tipView;
	TextView tipView2;
	/**
	 * True while an empty-field toast may be shown; popUpCaution clears it and a delayed runnable
	 * sets it back.
	 */
	boolean isToastShow = true;
	ChargeTask mChargeTask = null;

	/**
	 * Filled by hasEmptyField just before startChargeTask reads them, so they hold the field text
	 * from the latest OK press.
	 */
	String serialNum = "";
	String password = "";
	
	/**
	 * Created in register() and released in onDestroy, so it lives for the whole activity.
	 */
	BroadcastReceiver receiver = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge_entry_activity);
		// Order matters: initSetupSpinner must run before parseInput, because setTitleTip writes
		// to mSpinner. setupItemListener needs the contentView that initSetupSpinner inflates.
		register();
		initSetupSpinner();
		parseInput();
		setupItemListener();
		setupChargeBtn();
		editItemListener();	
	}
	
	private void editItemListener() {
		fetchSerialNum();
		fetchPwdNum();
	}	
	
	private String fetchSerialNum(){
		EditText edit = (EditText)findViewById(R.id.charge_serial_number_editview);
		return edit.getText().toString();
	}
	
	private String fetchPwdNum(){
		EditText edit = (EditText)findViewById(R.id.charge_password_editview);
		return edit.getText().toString();
	}
	
	/**
	 * Listens for one custom action. An "alipaykey" of 0 resets the spinner text to the mobile
	 * card title; Bundle.getInt also yields 0 when the key is absent. Any other value opens
	 * AlipyActivity and closes this screen.
	 */
	void register(){
		final String RECOVERY_PLAYER_SPINNER_SEARCH = "recovery.prior.spinner.item";     //注册一个Action标示符
		IntentFilter intentFilter =new IntentFilter(RECOVERY_PLAYER_SPINNER_SEARCH);      //声明一个IntentFilter并指定action
		receiver = new BroadcastReceiver(){                                               //注册接收器
			public void onReceive(Context context, Intent intent) {                           //接收到广播后的动作
				Bundle extras = intent.getExtras();
				int aliPayId = extras.getInt("alipaykey") ;
				if(aliPayId == 0){
					mSpinner.setText(ChargeEntryActivity.this.getString(R.string.charge_mobile_card));
				}else{
					Intent it = new Intent(ChargeEntryActivity.this,AlipyActivity.class);
					ChargeEntryActivity.this.startActivity(it);
					ChargeEntryActivity.this.finish();
				}
			}
		} ;
		registerReceiver(receiver,intentFilter);
	}
	
	TextView mSpinner = null;

    /**
     * Inflates the popup's list layout once into contentView and wraps it in a focusable popup.
     * Its width is then widened to fill the parent.
     */
    void initSetupSpinner() {
		contentView = getLayoutInflater().inflate(R.layout.spinner_list_layout, null,true);
		mPopWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
		mPopWindow.setBackgroundDrawable(new BitmapDrawable());
		int popupWidth = ViewGroup.LayoutParams.FILL_PARENT;
		int popupHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
		mPopWindow.setWidth(popupWidth);
		mPopWindow.setHeight(popupHeight);

		mSpinner = (TextView)findViewById(R.id.charge_spinner);
		mSpinnerLayout = (LinearLayout)findViewById(R.id.charge_spinner_layout);
		
		final ImageView spinnerImage = (ImageView)findViewById(R.id.charge_spinner_image);
		// Acts as a hand-made pressed state. DOWN paints the pressed look, UP restores the normal
		// look and toggles the popup, MOVE keeps the pressed look. Any other action, such as
		// CANCEL, restores the look and returns false, so that event is not consumed.
		mSpinnerLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean eatEvent = true;
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                	mSpinnerLayout.setBackgroundResource(R.drawable.support_card_bk_press);
                	spinnerImage.setBackgroundResource(R.drawable.spinner_triangle_click);
                	mSpinner.setTextColor(getResources().getColor(R.color.white));
                } else if(event.getAction() == MotionEvent.ACTION_UP) {
                	mSpinnerLayout.setBackgroundResource(R.drawable.support_card_bk);
                	spinnerImage.setBackgroundResource(R.drawable.spinner_triangle);
                	mSpinner.setTextColor(getResources().getColor(R.color.black));
                	// A second tap while the list is open closes it rather than showing it again.
                	if (mPopWindow.isShowing()) {
						mPopWindow.dismiss();
					} else {
						mPopWindow.showAsDropDown(mSpinner);
					}
                } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
                } else {
                	mSpinnerLayout.setBackgroundResource(R.drawable.support_card_bk);
                	spinnerImage.setBackgroundResource(R.drawable.spinner_triangle);
                	mSpinner.setTextColor(getResources().getColor(R.color.black));
                	eatEvent = false;
                }			
				return eatEvent;
			}
		});
	}
    
    /**
     * The header title and tip come from the "charge_title" and "charge_infor" extras of the
     * launching intent.
     */
    void parseInput(){
    	Intent intent = getIntent();
        String title = intent.getStringExtra("charge_title");
        String info = intent.getStringExtra("charge_infor");
        setTitleTip(title,info);
    }
    
    /**
     * The same title goes to both the header and the spinner. The tip is also kept in typeTip for
     * writeType.
     */
    void setTitleTip(String title, String info){
        titleView = (TextView)findViewById(R.id.charge_title);
    	titleView.setText(title);
    	tipView = (TextView)findViewById(R.id.charge_tip_text);
    	tipView.setText(info);
    	typeTip = info;
        mSpinner.setText(title);
    }

    String typeTip = "";
    /**
     * The item ids live in the popup's contentView, not the activity layout. The per-iteration
     * final id lets each listener report its own item.
     */
    void setupItemListener(){
    	int[] itemIds = new int[]{R.id.spinner_mobile,R.id.spinner_union,R.id.spinner_telecom,R.id.spinner_sqt,R.id.spinner_alipay,R.id.spinner_more};
    	
    	for (int i = 0; i < itemIds.length; i++) {
			final int id = itemIds[i];
	    	contentView.findViewById(id).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					handleSpinnerItemTouch(id);
				}
			});
		}
    }
    
    /**
     * Each of the four card items maps to a title/tip string pair; for example, spinner_union
     * gives charge_union_card and charge_union_info. The alipay and "more" items return early. An
     * unknown id leaves tip at -1, so nothing changes.
     */
    void handleSpinnerItemTouch(int id){
    	int title = -1;
    	int tip = -1;
    	switch(id){
    	case R.id.spinner_mobile:
    		title = R.string.charge_mobile_card;
    		tip = R.string.charge_mobile_info;
    		break;
    	case R.id.spinner_union:
    		title = R.string.charge_union_card;
    		tip = R.string.charge_union_info;
    		break;
    	case R.id.spinner_telecom:
    		title = R.string.charge_telecom_card;
    		tip = R.string.charge_telecom_info;
    		break;
    	case R.id.spinner_sqt:
    		title = R.string.charge_sqt_card;
    		tip = R.string.charge_sqt_info;
    		break;
    	case R.id.spinner_alipay:
    		// The popup closes first. The screen switches only if detectMobile_sp reports true;
    		// otherwise the user stays here.
    		mPopWindow.dismiss();
    		detectalipayService();
    		return;
    	case R.id.spinner_more:
    		mPopWindow.dismiss();
			moreCharge();
			// Runs even when moreCharge could not start a viewer and showed its toast.
			finish();
			return;
    	default:
    		break;
    	}
    	if(tip != -1){
    		mPopWindow.dismiss();
    		setTitleTip(getString(title), getString(tip));
    		return;
    	}
    }
    
	void detectalipayService(){
		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(this);
		if(mspHelper.detectMobile_sp()){
			Intent it = new Intent(ChargeEntryActivity.this,AlipyActivity.class);
			ChargeEntryActivity.this.startActivity(it);
			ChargeEntryActivity.this.finish();
		}
	}
	
	void moreCharge(){
		String userId = UserSetting.getUid();
		
		// The user id from UserSetting is appended as the userid query value.
		String url = "http://pay.charge.example/czwap/r.aspx?userid=" + userId;
		Uri uri = Uri.parse(url);		
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(ChargeEntryActivity.this,
					getString(R.string.more_charge_error) + uri, Toast.LENGTH_SHORT)
					.show();

		}
	}
    
    void setupChargeBtn(){
    	Button okBtn = (Button)findViewById(R.id.charge_ok_button);
    	okBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// hasEmptyField returns true when a field is empty, so the task starts only
				// when both fields are filled.
				if(hasEmptyField() == false){
					startChargeTask();
				}
			}    		
    	});
    }
    
    /**
     * Reads both fields every time and copies them into serialNum and password, even when the
     * first one is empty. When both are empty, only one toast appears: the first popUpCaution call
     * clears isToastShow, so the second returns true silently.
     */
    boolean hasEmptyField(){
    	boolean isNull = false;
    	EditText e = (EditText)findViewById(R.id.charge_serial_number_editview);
    	serialNum = e.getText().toString();
    	isNull = popUpCaution(serialNum.length(), R.string.charge_serial_pwd_error);
    	
    	e = (EditText)findViewById(R.id.charge_password_editview);
    	password = e.getText().toString();
    	// popUpCaution is the left operand so it always runs; with isNull first, || would skip it
    	// and the password would not be read.
    	isNull = popUpCaution(password.length(), R.string.charge_serial_pwd_error) || isNull;
    	
    	return isNull;
    }

  
    final Handler handler = new Handler();
	/**
	 * Returns true for an empty field whether or not a toast was shown. For example, with an empty
	 * field at 0 s the toast shows; at 2 s it returns true silently; after 5 s a toast may show
	 * again.
	 */
	boolean popUpCaution(int len, int messageResId){
		boolean flag = true;
		if(len < 1){
			if(!isToastShow){  
				return flag;  
			}  			
			isToastShow=false;  
			Toast.makeText(ChargeEntryActivity.this,getString(messageResId),Toast.LENGTH_SHORT).show();
			
			//延迟结束后才允许再次弹出提示，避免提示重叠
			handler.postDelayed(new Runnable() {  
				@Override  
				public void run() {  
					isToastShow = true;  
				}  
			},CLICKDELAY);			
		}else{
			flag = false;
		}
    	return flag;
    }
    
    
    /**
     * Stops any running task first, so at most one charge is in flight. It then flags that the
     * balance needs a refresh and passes serial, password and an empty third argument.
     */
    void startChargeTask(){
		cancelTask();
		
		writeType();
		
		UserSetting.markisNeedBalance(true);
		// execute returns the task, which is kept so cancelTask can stop it later.
		mChargeTask = new ChargeTask(this)
		.execute(serialNum, password, "", new ChargeTask.Listener() {
			@Override
			public void onSuccess(String newBalance) {
				chargeResultTip(R.string.charge_success_title, R.string.charge_success_msg);
			}
			@Override
			public void onException(IOException exp) {
				chargeResultTip(R.string.exception, R.string.net_exception);
				cancelTask();
			}
			@Override
			public void onCancel() {
				cancelTask();
			}
		});
    }
    
    private void writeType(){
    	if(Strings.notEmpty(typeTip) == false){  
			return;  
		}  
		String mobileTip = getString(R.string.charge_mobile_info);  
		String unionTip = getString(R.string.charge_union_info);  
		String telecomTip = getString(R.string.charge_telecom_info);
		String sqtCardTitle = getString(R.string.charge_sqt_card);
		if(Strings.equals(mobileTip, typeTip) || Strings.equals(unionTip, typeTip) ||
				Strings.equals(telecomTip, typeTip) || Strings.equals(sqtCardTitle, typeTip)){
		}
    }
    
    /**
     * Skipped once the activity is finishing, so no dialog is opened on a closing screen.
     * Confirming the dialog closes this screen.
     */
    void chargeResultTip(int titleId, int msgId){
    	if(!isFinishing()){
			new BaseDialog.Builder(ChargeEntryActivity.this)
			.setTitle(getResources().getString(titleId))
			.setMessage(getResources().getString(msgId))
			.setYesListener(new BaseDialog.YesListener() {
				@Override
				public void doYes() {
					ChargeEntryActivity.this.finish();
				}
			}).setNoCancel(true).show();
		}	
    }
    
    /**
     * Acts only on a task that is still running; cancel(true) asks it to stop and the reference is
     * dropped.
     */
    void cancelTask(){
		if(mChargeTask != null && mChargeTask.isRunning()){
			mChargeTask.cancel(true);
			mChargeTask = null;
		}    	
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
		// Pairs with registerReceiver in register(), called from onCreate.
		unregisterReceiver(receiver);						//注销接收器
    }
    
	public void onResume() {
		super.onResume();
		// The Umeng MobclickAgent onResume and onPause calls are paired so each visible period is
		// recorded.
		MobclickAgent.onResume(this);
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
