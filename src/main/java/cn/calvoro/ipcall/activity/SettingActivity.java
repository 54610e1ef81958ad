/*
 * Runs the settings screen: it shows the account state read from UserSetting, AppSetting and
 * MsgSetting, and opens the other screens or actions from its rows. onCreate sets the layout and
 * runs initView, which fills the seven level badges, reads the user info and installs one handler
 * per row. Most rows use a touch listener that shows a pressed look on ACTION_DOWN and acts on
 * ACTION_UP. Account info is read again by populateUserInfor on every onResume, after a successful
 * bind, and whenever a REFRESH_INFO broadcast arrives between onStart and onStop. Two background
 * tasks are kept in fields: BindTask binds the phone number, and UpdateTask checks the version,
 * which can lead to a dialog and a download.
 */
package cn.calvoro.ipcall.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.setting.AppSetting;
import cn.calvoro.ipcall.setting.MsgSetting;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.task.BindTask;
import cn.calvoro.ipcall.task.DownloadTask;
import cn.calvoro.ipcall.task.UpdateTask;
import cn.calvoro.ipcall.util.AlertDialogUtils;
import cn.calvoro.ipcall.util.Exceptions;
import cn.calvoro.ipcall.util.FileUtils;
import cn.calvoro.ipcall.util.LogUtil;
import cn.calvoro.ipcall.util.LoginUtils;
import cn.calvoro.ipcall.util.Strings;
import cn.calvoro.ipcall.util.ToastUtils;
import cn.calvoro.ipcall.util.WebUtils;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

public class SettingActivity extends ExitHintActivity {

	/**
	 * Broadcast action that makes a started instance call populateUserInfor again. It is delivered
	 * only while SettingTabReceiver is registered, which is between onStart and onStop.
	 */
	public static final String REFRESH_INFO = "setting.refresh.info";
	
	/**
	 * Reference kept so that cancelUpdateTask, run from the task's own onCancelled callback, can
	 * stop the check and then drop the reference.
	 */
	UpdateTask mUpdateTask = null;
	/**
	 * Set from BindTask.execute's return value. Both the listener's onCancelled and gotoManuReg
	 * cancel the running bind through this field.
	 */
	BindTask mBindTask = null;
	DownloadTask mDownloadTask = null;
	/**
	 * Last result of MsgSetting.isNewMsg, written by remindNewMsg. It stays true only until the
	 * first populateUserInfor call.
	 */
	boolean newMsgAcount = true;
	final int SQT = 3;

	/**
	 * Text chosen by handleForceUpdate from the task's reason or a string resource. It is
	 * overwritten on every update check.
	 */
	String mReason = "";
	/**
	 * Created together with the activity, so onStart and onStop always have an instance to
	 * register and unregister.
	 */
	SettingTabReceiver mReceiver = new SettingTabReceiver();
	/**
	 * Seven badge views filled by initVipView. Index i lines up with gifId[i], drawableId[i] and
	 * mLvId[i] in checkVipView, so all four arrays must keep the same order and length.
	 */
	ImageView[] mVipGroup;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before initView runs, because every findViewById in initView
		// looks up views in setting_activity.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);
		initView();

	}

	
	/**
	 * initVipView has to run before populateUserInfor. checkVipView loops over mVipGroup, which
	 * stays null until initVipView fills it.
	 */
	private void initView() {
		initVipView();
		populateUserInfor();		
		infoItemListener();		
		setItemListener();
		otherItemListener();
		moreAppItemListener();
	}
	
	/**
	 * Uses a plain click listener, unlike the rows below, which draw their own pressed state in
	 * touch listeners.
	 */
	private void moreAppItemListener() {
		Button moreApp = (Button) findViewById(R.id.setting_more);
		moreApp.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				Intent i = new Intent(SettingActivity.this, ApplicationActivity.class);
				SettingActivity.this.startActivity(i);
			}

		});	
	}



	/**
	 * Looks up each badge view by id, then gives it its image. Example: slot 4 gets the view
	 * R.id.level_vip2_failure and the image R.drawable.level_vip2_failure.
	 */
	void initVipView(){		
		mVipGroup = new ImageView[7];			
		int gifId[] = {R.id.level_vip1 , R.id.level_vip2, R.id.level_vip3, 
						R.id.level_vip1_failure, R.id.level_vip2_failure, R.id.level_vip3_failure ,
						R.id.level_new};
				
		for(int i = 0; i< mVipGroup.length; i++){			
			mVipGroup[i] = (ImageView) findViewById(gifId[i]);
		}
		
		int drawableId[] = { R.drawable.level_vip1 , R.drawable.level_vip2, R.drawable.level_vip3,
								R.drawable.level_vip1_failure, R.drawable.level_vip2_failure, R.drawable.level_vip3_failure,
								R.drawable.level_new};
		for(int i = 0; i< mVipGroup.length; i++){
			viewHandle(mVipGroup[i] , drawableId[i]);
		}	
	
	}

	void viewHandle(ImageView mVip, int id){
		mVip.setImageResource(id);
	}
	

	/**
	 * Shows only the badge whose level string equals the stored VIP value. For example, a value of
	 * "-2" matches index 4, so level_vip2_failure becomes VISIBLE and the other six become GONE.
	 * If the value matches none of the seven, all are hidden.
	 */
	private void checkVipView() {
		final int[] paramId = new int[]{View.VISIBLE , View.GONE};
		// Level strings in the same order as mVipGroup: positive levels, then their failure
		// variants, then "0".
		final String[] mLvId = new String[]{"1" , "2" , "3" , "-1" , "-2" , "-3" , "0"};
		String mVip = UserSetting.getVipValue();
		String mUid = UserSetting.getUid();
		
		// With no uid the method returns at once, and the badges keep whatever visibility the
		// layout or an earlier call gave them.
		if(!Strings.notEmpty(mUid)){
			return;
		}else{	
			for(int i = 0; i < mVipGroup.length; i++){
				if(Strings.equals(mVip, mLvId[i])){
					setViewVisible(mVipGroup[i] , paramId[0]);	
				}else{
					setViewVisible(mVipGroup[i], paramId[1]);	
				}
						
			}
		}
	}

	void setViewVisible(ImageView mVip , int mParam){
		mVip.setVisibility(mParam);
	}

	/**
	 * Each helper reads its value fresh from settings, so this can be called any number of times.
	 * Callers are onResume, the REFRESH_INFO receiver and the bind-success callback.
	 */
	public void populateUserInfor() {
		checkVipView();
		showUserID();
		showBindNum();
		remindNewMsg();
		showAndwerNum();	
		showGuide();
	}

		/**
		 * The tip stays visible while the guide counter is below 4. handleGuide raises the counter
		 * each time the call-mode row is released, and the new visibility only shows on the next
		 * populateUserInfor call, such as onResume after returning.
		 */
		void showGuide() {
		ImageView tipImage = (ImageView) findViewById(R.id.setting_call_mode_tip);
		
		if(AppSetting.getguideTimes() < 4){
			tipImage.setVisibility(View.VISIBLE);
		}else{
			tipImage.setVisibility(View.GONE);

		}
	}
	

	/**
	 * Adds one to the stored counter with no upper bound. showGuide only tests whether it is below
	 * 4, so values above 4 behave the same as 4.
	 */
	void handleGuide() {
		int mTimes = AppSetting.getguideTimes();
		AppSetting.setguideTimes(mTimes + 1);
	}

	/**
	 * Puts the setting_mcaller prefix in front of the stored caller number, or shows the
	 * empty-state string when no caller is stored. The TextView written here is the same one
	 * answerNumItemInit recolors on press.
	 */
	void showAndwerNum() {
		TextView callNumText = (TextView)findViewById(R.id.setting_local_phone_number_item);
		
		String mClaller = UserSetting.getCaller();
		
		if(Strings.notEmpty(mClaller)){
			callNumText.setText(getString(R.string.setting_mcaller) + mClaller);
		}else{
			callNumText.setText(getString(R.string.setting_mcaller_empty));
		}
		
	}

	/**
	 * With a uid, the row gets the plain card look and a click listener that opens
	 * VipDeclareActivity. Without one, it gets the extendable look and uidItemInit's touch
	 * listener, which leads to login.
	 */
	void showUserID() {
		TextView accountID = (TextView) findViewById(R.id.setting_account_ID_item);
		LinearLayout accountLy = (LinearLayout) findViewById(R.id.setting_account_ID_layout);
		
		String id = UserSetting.getUid();
		if(id.length() != 0){
			accountID.setText(getString(R.string.setting_ID) + " " + id);	
			setBackgroundResource(accountLy , R.drawable.support_card_bk);			
			// The touch listener must be removed here. A touch listener that returns true for
			// ACTION_DOWN and ACTION_UP consumes the gesture, so the click listener from
			// showVipInfo would never fire while it is set.
			accountLy.setOnTouchListener(null);
			showVipInfo();
		}else{
			accountID.setText(getString(R.string.setting_ID_empty) + " ");
			setBackgroundResource(accountLy , R.drawable.support_card_extend_src);
			// The new touch listener consumes down and up, so a click listener left from an
			// earlier signed-in state will not fire while it is installed.
			uidItemInit();
		}
	}

	/**
	 * Same pattern as showUserID for the bound phone number. When a number is present, the touch
	 * listener is removed and no other handler is installed here.
	 */
	void showBindNum() {
		TextView phoneNumber = (TextView)findViewById(R.id.setting_phone_number_item);
		String bindnum = UserSetting.getBindnum();
		LinearLayout bindnumLy = (LinearLayout)findViewById(R.id.setting_phone_number_layout);
		if(bindnum.length() != 0){
			phoneNumber.setText(getString(R.string.setting_phone_number) + " " + bindnum);
			setBackgroundResource(bindnumLy, R.drawable.support_card_bk);
			bindnumLy.setOnTouchListener(null);
		}else{
			phoneNumber.setText(getString(R.string.setting_phone_number_empty));
			setBackgroundResource(bindnumLy, R.drawable.support_card_extend_src);
			bindnumItemInit();
		}		
	}

	/**
	 * Click listener for the signed-in account row. It works only after showUserID has removed the
	 * consuming touch listener.
	 */
	void showVipInfo() {
		LinearLayout layout = (LinearLayout)findViewById(R.id.setting_account_ID_layout);
		layout.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {				
				startIntent(SettingActivity.this , VipDeclareActivity.class);
			}
		});	
	}

	/**
	 * Touch handler for the unbound phone-number row. On release it reads the bind number again
	 * and acts only if it is still empty. If login is needed it starts login. Otherwise it shows a
	 * confirmation dialog whose yes button runs startBindNum and whose cancel button does nothing.
	 */
	void bindnumItemInit() {
		final LinearLayout bindLy = (LinearLayout)findViewById(R.id.setting_phone_number_layout);
		final ImageView bindImage = (ImageView)findViewById(R.id.setting_phone_number_image);
		final TextView bindText = (TextView)findViewById(R.id.setting_phone_number_item);
		
		bindLy.setOnTouchListener(new OnTouchListener() {			
			// Press pattern shared by every row below. ACTION_DOWN returns true so the view keeps
			// receiving the rest of the gesture, and MOVE is consumed to keep the pressed look.
			// Any other action, such as ACTION_CANCEL, restores the normal look and returns false.
			public boolean onTouch(View v, MotionEvent event) {
				boolean bHandle = false;
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					bHandle = true;
					bindImage.setBackgroundResource(R.drawable.setting_phone_num_click);
					bindLy.setBackgroundResource(R.drawable.support_card_extend_bk_click);
					bindText.setTextColor(getResources().getColor(R.color.white));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					bHandle = true;
					bindImage.setBackgroundResource(R.drawable.setting_phone_num);
					bindLy.setBackgroundResource(R.drawable.support_card_extend_bk);
					bindText.setTextColor(getResources().getColor(R.color.black));					
					String bindNum = UserSetting.getBindnum();	
					if(Strings.isEmpty(bindNum)){
						if(LoginUtils.needsLogin(SettingActivity.this)){
							// The normal look has already been restored above, so returning false
							// here only reports the release as unconsumed after login has started.
							bHandle = false;
							LoginUtils.login(SettingActivity.this);
							return bHandle;
						}else{
							new BaseDialog.Builder(SettingActivity.this)
							.setTitle(getResources().getString(R.string.resphandler_errors))
							.setMessage("\u5c0a\u8d35\u7684\u54c1\u4f18\u901a\u7528\u6237\uff0c\u60a8\u5c06\u53d1\u9001\u4e00\u6761\u7cfb\u7edf\u77ed\u4fe1\u4ee5\u7ed1\u5b9a\u60a8\u7684ID,\u7ed1\u5b9a\u540e\u80fd\u66f4\u597d\u7684\u4eab\u53d7\u672c\u4ea7\u54c1\u63d0\u4f9b\u7684\u4f18\u8d28\u670d\u52a1.")
							.setYesListener(new BaseDialog.YesListener() {	
								public void doYes() {
									startBindNum();							
								}
							})
							.setCancelListener(new BaseDialog.CancelListener() {
								
								public void doCancel() {
									
								}
							})					
							.show();
						}
					}
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					bHandle = true;
				}else{
					// Reached for ACTION_CANCEL and other actions, for example when a scrolling
					// parent takes the gesture. Restoring here stops the row from staying stuck in
					// its pressed colors.
					bindImage.setBackgroundResource(R.drawable.setting_phone_num);
					bindLy.setBackgroundResource(R.drawable.support_card_extend_bk);
					bindText.setTextColor(getResources().getColor(R.color.black));	
				}
				return bHandle;
			}

		});

	}

	/**
	 * Checks login again at the moment the dialog is confirmed, then starts the bind. Success
	 * shows a toast and calls populateUserInfor so the bound number replaces the empty row. Fail
	 * and exception each show an alert. All three of these outcomes reset markDoRegister to false;
	 * cancel and the manual path do not.
	 */
	void startBindNum() {
		if(LoginUtils.needsLogin(this)){
			LoginUtils.login(this);
		}else{
			// The field is assigned from execute's return value because the onCancelled callback
			// below reaches the task through mBindTask.
			mBindTask = new BindTask(this).execute(new BindTask.Listener() {
				
				public void onSuccess(String bindNum) {
					ToastUtils.showLong(SettingActivity.this, getString(R.string.bindnum_success));
					UserSetting.markDoRegister(false);
					populateUserInfor();
				}			
				public void onFail(String reason) {
					AlertDialogUtils.mAlertDialog(SettingActivity.this, R.string.bindnum_fail, R.string.bindnum_fail_tip);
					UserSetting.markDoRegister(false);
				}
				public void onException(Exception e) {
					AlertDialogUtils.mAlertDialog(SettingActivity.this, R.string.bindnum_fail, R.string.net_exception);
					UserSetting.markDoRegister(false);
				}
				public void onCancelled() {
					mBindTask.cancel(true);
				}
				public void onManuReg() {
					gotoManuReg();
				}
			});
		}
	}

	/**
	 * Cancels a bind that is still running before opening manual registration, so the automatic
	 * bind does not keep going next to the manual one. The null check covers the case where no
	 * bind was ever started.
	 */
	void gotoManuReg() {
		if (mBindTask != null) {
			mBindTask.cancel(true);
		}
		startIntent(SettingActivity.this , RegisterManuActivity.class);
	}

	/**
	 * Touch handler for the row shown when no uid is stored. On release it opens LoginActivity
	 * only if the uid is still empty; unlike the balance row, it does not call
	 * LoginUtils.needsLogin.
	 */
	void uidItemInit() {
		final LinearLayout mIdLy = (LinearLayout)findViewById(R.id.setting_account_ID_layout);
		final ImageView mIdImage = (ImageView)findViewById(R.id.setting_account_ID_image);
		final TextView mIdText = (TextView)findViewById(R.id.setting_account_ID_item);

		mIdLy.setOnTouchListener(new OnTouchListener() {		
			public boolean onTouch(View v, MotionEvent event) {
				boolean bHandle = false;
				if(event.getAction() == MotionEvent.ACTION_DOWN){	
					bHandle = true;					
					setBackgroundResource(mIdImage , R.drawable.setting_user_info_click);
					setBackgroundResource(mIdLy, R.drawable.support_card_extend_bk_click);
					mIdText.setTextColor(getResources().getColor(R.color.white));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					bHandle = true;					
					setBackgroundResource(mIdImage , R.drawable.setting_user_info);
					setBackgroundResource(mIdLy, R.drawable.support_card_extend_bk);
					mIdText.setTextColor(getResources().getColor(R.color.black));
					String uid = UserSetting.getUid();
					if(Strings.isEmpty(uid)){
						startIntent(SettingActivity.this , LoginActivity.class);
					}
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					bHandle = true;				
				}else{
					setBackgroundResource(mIdImage ,  R.drawable.setting_user_info);
					setBackgroundResource(mIdLy, R.drawable.support_card_extend_bk);
					mIdText.setTextColor(getResources().getColor(R.color.black));
				}
				return bHandle;
			}		
		});
		
	}


	/**
	 * Wires the two account-information rows, balance and message center.
	 */
	void infoItemListener() {
		balanceItemInit();
		msgCenterItemInit();
	}
	/**
	 * On release the balance row is gated by login. When LoginUtils.needsLogin is true it starts
	 * login and returns false; otherwise it opens BalanceActivity.
	 */
	void balanceItemInit() {
		final LinearLayout balanceLy = (LinearLayout)findViewById(R.id.setting_total_amount_layout);
		final ImageView balanceImage = (ImageView)findViewById(R.id.setting_total_amount_image);
		final TextView balanceText = (TextView)findViewById(R.id.setting_total_amount_item);

		
		balanceLy.setOnTouchListener(new OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {
				boolean bHandle = false;

				if(event.getAction() == MotionEvent.ACTION_DOWN){
					bHandle = true;
					setBackgroundResource(balanceImage , R.drawable.setting_balance_click);
					setBackgroundResource(balanceLy, R.drawable.support_card_extend_bk_click);
					balanceText.setTextColor(getResources().getColor(R.color.white));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					bHandle = true;	
					setBackgroundResource(balanceImage , R.drawable.setting_balance);
					setBackgroundResource(balanceLy, R.drawable.support_card_extend_bk);
					balanceText.setTextColor(getResources().getColor(R.color.black));			
					boolean needsLogin = LoginUtils.needsLogin(SettingActivity.this);
					if(needsLogin){
						bHandle = false;
						LoginUtils.login(SettingActivity.this);
						return bHandle;
					}else{
						startIntent(SettingActivity.this , BalanceActivity.class);
					}
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					bHandle = true;	
				}else{
					setBackgroundResource(balanceImage , R.drawable.setting_balance);
					setBackgroundResource(balanceLy, R.drawable.support_card_extend_bk);
					balanceText.setTextColor(getResources().getColor(R.color.black));
				}					
				return bHandle;
			}

		});
		
	}

	/**
	 * Opens the message center without any login check. The new-message marker is refreshed by
	 * remindNewMsg when onResume runs again after returning.
	 */
	void msgCenterItemInit() {
		final LinearLayout msgLy = (LinearLayout)findViewById(R.id.setting_message_center_layout);
		final ImageView msgImage = (ImageView)findViewById(R.id.setting_message_center_image);
		final TextView msgText = (TextView)findViewById(R.id.setting_message_center_item);

		msgLy.setOnTouchListener(new OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {
				boolean bHandle = false;

				if(event.getAction() == MotionEvent.ACTION_DOWN){
					bHandle = true;																
					setBackgroundResource(msgImage , R.drawable.setting_msg_center_click);
					setBackgroundResource(msgLy, R.drawable.support_card_extend_bk_click);
					msgText.setTextColor(getResources().getColor(R.color.white));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					bHandle = true;				
					setBackgroundResource(msgImage , R.drawable.setting_msg_center);
					setBackgroundResource(msgLy, R.drawable.support_card_extend_bk);
					msgText.setTextColor(getResources().getColor(R.color.black));
					startIntent(SettingActivity.this , MessageCenterActivity.class);
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					bHandle = true;					
				}else{
					setBackgroundResource(msgImage , R.drawable.setting_msg_center);
					setBackgroundResource(msgLy, R.drawable.support_card_extend_bk);
					msgText.setTextColor(getResources().getColor(R.color.black));
				}
				return bHandle;
			}
		});	
	}

	/**
	 * Thin wrapper over View.setBackgroundResource. Some handlers call the View method directly,
	 * and the effect is the same.
	 */
	void setBackgroundResource(View v , int id){
		v.setBackgroundResource(id);
	}
	/**
	 * Wires the settings rows in a fixed order. Each call only installs a listener, so the order
	 * affects nothing else.
	 */
	void setItemListener() {
		answerNumItemInit();
		getPwdItemInit();
		modifyPwdItemInit();
		switchAccountItemInit();
		callSetItemInit();
		showNumberItemInit();
		sipCallItemInit();
		viewLogItemInit();
		clearLogItemInit();

	}
	/**
	 * Uses the answer-number drawables, with view ids that differ only by a trailing "s". On
	 * release it opens LogActivity.
	 */
	void viewLogItemInit() {
		final LinearLayout callNumLy = (LinearLayout)findViewById(R.id.setting_local_phone_number_layouts);
		final ImageView callNumImage = (ImageView)findViewById(R.id.setting_local_phone_number_images);
		final TextView callNumText = (TextView)findViewById(R.id.setting_local_phone_number_items);
				
		callNumLy.setOnTouchListener(new OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {
				boolean bHandle = false;

				if(event.getAction() == MotionEvent.ACTION_DOWN){
					bHandle = true;
					setBackgroundResource(callNumImage , R.drawable.setting_answer_num_click);
					setBackgroundResource(callNumLy, R.drawable.support_card_extend_bk_click);
					callNumText.setTextColor(getResources().getColor(R.color.white));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					bHandle = true;		
					setBackgroundResource(callNumImage , R.drawable.setting_answer_num);
					setBackgroundResource(callNumLy, R.drawable.support_card_extend_bk);
					callNumText.setTextColor(getResources().getColor(R.color.black));
					startIntent(SettingActivity.this , LogActivity.class);
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					bHandle = true;					
				}else{
					setBackgroundResource(callNumImage , R.drawable.setting_answer_num);
					setBackgroundResource(callNumLy, R.drawable.support_card_extend_bk);
					callNumText.setTextColor(getResources().getColor(R.color.black));
				}
				return bHandle;
			}

		});
		
	}
	/**
	 * On release it calls LogUtil.clear directly, with no confirmation dialog and no feedback on
	 * the screen. The view ids end in "ss" to tell this row apart from the two that share its
	 * drawables.
	 */
	void clearLogItemInit() {
		final LinearLayout callNumLy = (LinearLayout)findViewById(R.id.setting_local_phone_number_layoutss);
		final ImageView callNumImage = (ImageView)findViewById(R.id.setting_local_phone_number_imagess);
		final TextView callNumText = (TextView)findViewById(R.id.setting_local_phone_number_itemss);
				
		callNumLy.setOnTouchListener(new OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {
				boolean bHandle = false;

				if(event.getAction() == MotionEvent.ACTION_DOWN){
					bHandle = true;
					setBackgroundResource(callNumImage , R.drawable.setting_answer_num_click);
					setBackgroundResource(callNumLy, R.drawable.support_card_extend_bk_click);
					callNumText.setTextColor(getResources().getColor(R.color.white));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					bHandle = true;		
					setBackgroundResource(callNumImage , R.drawable.setting_answer_num);
					setBackgroundResource(callNumLy, R.drawable.support_card_extend_bk);
					callNumText.setTextColor(getResources().getColor(R.color.black));
					LogUtil.clear();
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					bHandle = true;					
				}else{
					setBackgroundResource(callNumImage , R.drawable.setting_answer_num);
					setBackgroundResource(callNumLy, R.drawable.support_card_extend_bk);
					callNumText.setTextColor(getResources().getColor(R.color.black));
				}
				return bHandle;
			}

		});
		
	}
	/**
	 * The TextView recolored here also holds the caller text set by showAndwerNum. A change made
	 * in AnswerNumberActivity shows after returning, through onResume.
	 */
	void answerNumItemInit() {
		final LinearLayout callNumLy = (LinearLayout)findViewById(R.id.setting_local_phone_number_layout);
		final ImageView callNumImage = (ImageView)findViewById(R.id.setting_local_phone_number_image);
		final TextView callNumText = (TextView)findViewById(R.id.setting_local_phone_number_item);
		
		callNumLy.setOnTouchListener(new OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {
				boolean bHandle = false;

				if(event.getAction() == MotionEvent.ACTION_DOWN){
					bHandle = true;
					setBackgroundResource(callNumImage , R.drawable.setting_answer_num_click);
					setBackgroundResource(callNumLy, R.drawable.support_card_extend_bk_click);
					callNumText.setTextColor(getResources().getColor(R.color.white));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					bHandle = true;		
					setBackgroundResource(callNumImage , R.drawable.setting_answer_num);
					setBackgroundResource(callNumLy, R.drawable.support_card_extend_bk);
					callNumText.setTextColor(getResources().getColor(R.color.black));
					startIntent(SettingActivity.this , AnswerNumberActivity.class);
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					bHandle = true;					
				}else{
					setBackgroundResource(callNumImage , R.drawable.setting_answer_num);
					setBackgroundResource(callNumLy, R.drawable.support_card_extend_bk);
					callNumText.setTextColor(getResources().getColor(R.color.black));
				}
				return bHandle;
			}

		});
		
	}

	/**
	 * On release it opens GetPwdActivity with no login check.
	 */
	void getPwdItemInit() {
		final LinearLayout getPwdLy = (LinearLayout)findViewById(R.id.setting_getback_password_layout);
		final ImageView getPwdImage = (ImageView)findViewById(R.id.setting_getback_password_image);
		final TextView getPwdText = (TextView)findViewById(R.id.setting_getback_password_item);
		
		getPwdLy.setOnTouchListener(new OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {
				boolean bHandle = false;

				if(event.getAction() == MotionEvent.ACTION_DOWN){
					bHandle = true;
					setBackgroundResource(getPwdImage , R.drawable.setting_get_pwd_click);
					setBackgroundResource(getPwdLy, R.drawable.support_card_extend_bk_click);
					getPwdText.setTextColor(getResources().getColor(R.color.white));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					bHandle = true;					
					setBackgroundResource(getPwdImage , R.drawable.setting_get_pwd);
					setBackgroundResource(getPwdLy, R.drawable.support_card_extend_bk);
					getPwdText.setTextColor(getResources().getColor(R.color.black));
					startIntent(SettingActivity.this , GetPwdActivity.class);
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					bHandle = true;					
				}else{
					setBackgroundResource(getPwdImage , R.drawable.setting_get_pwd);
					setBackgroundResource(getPwdLy, R.drawable.support_card_extend_bk);
					getPwdText.setTextColor(getResources().getColor(R.color.black));
				}
				return bHandle;
			}

		});
		
	}
	
	/**
	 * On release it opens ModifyPwdActivity with no login check.
	 */
	void modifyPwdItemInit() {
		
		final LinearLayout modifyPwdLy = (LinearLayout)findViewById(R.id.setting_modify_password_layout);
		final ImageView modifyPwdImage = (ImageView)findViewById(R.id.setting_modify_password_image);
		final TextView modifyText = (TextView)findViewById(R.id.setting_modify_password_item);
		
		modifyPwdLy.setOnTouchListener(new OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {

				boolean bHandle = false;

				if(event.getAction() == MotionEvent.ACTION_DOWN){
					bHandle = true;
					setBackgroundResource(modifyPwdImage , R.drawable.setting_modify_pwd_click);
					setBackgroundResource(modifyPwdLy, R.drawable.support_card_extend_bk_click);
					modifyText.setTextColor(getResources().getColor(R.color.white));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					bHandle = true;					
					setBackgroundResource(modifyPwdImage , R.drawable.setting_modify_pwd);
					setBackgroundResource(modifyPwdLy, R.drawable.support_card_extend_bk);
					modifyText.setTextColor(getResources().getColor(R.color.black));
					startIntent(SettingActivity.this , ModifyPwdActivity.class);					
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					bHandle = true;					
				}else{
					setBackgroundResource(modifyPwdImage , R.drawable.setting_modify_pwd);
					setBackgroundResource(modifyPwdLy, R.drawable.support_card_extend_bk);
					modifyText.setTextColor(getResources().getColor(R.color.black));
				}
				return bHandle;
			}
		});
	}

	/**
	 * fromCtx is used only to build the Intent; the launch always goes through this activity's
	 * startActivity.
	 */
	void startIntent(Context fromCtx , Class<?> toCtx){
		Intent intent = new Intent(fromCtx , toCtx);
		startActivity(intent);
	}

	/**
	 * Button click that opens LoginActivity whatever the current account state is, so the user can
	 * sign in as someone else.
	 */
	void switchAccountItemInit() {
		final Button btn = (Button)findViewById(R.id.setting_account_btn);
		btn.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View v) {
				startIntent(SettingActivity.this , LoginActivity.class);
			}
		});		
	}

	/**
	 * On release it opens CallHandleActivity.
	 */
	void callSetItemInit() {
		
		final LinearLayout callAutoLy = (LinearLayout)findViewById(R.id.setting_call_auto_layout);
		final ImageView callAutoImage = (ImageView)findViewById(R.id.setting_call_auto_image);
		final TextView callAutoText = (TextView)findViewById(R.id.setting_call_auto_item);
		
		callAutoLy.setOnTouchListener(new OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {
				boolean bHandle = false;

				if(event.getAction() == MotionEvent.ACTION_DOWN){
					bHandle = true;
					setBackgroundResource(callAutoImage , R.drawable.setting_auto_call_click);
					setBackgroundResource(callAutoLy, R.drawable.support_card_extend_bk_click);
					callAutoText.setTextColor(getResources().getColor(R.color.white));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					bHandle = true;				
					setBackgroundResource(callAutoImage , R.drawable.setting_auto_call);
					setBackgroundResource(callAutoLy, R.drawable.support_card_extend_bk);
					callAutoText.setTextColor(getResources().getColor(R.color.black));
					startIntent(SettingActivity.this , CallHandleActivity.class);
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					bHandle = true;					
				}else{
					setBackgroundResource(callAutoImage , R.drawable.setting_auto_call);
					setBackgroundResource(callAutoLy, R.drawable.support_card_extend_bk);
					callAutoText.setTextColor(getResources().getColor(R.color.black));
				}
				return bHandle;
			}

		});
		
	}

	/**
	 * On release it opens ShowNumberActivity.
	 */
	void showNumberItemInit() {
		
		final LinearLayout showNumLy = (LinearLayout)findViewById(R.id.setting_call_out_show_number_layout);
		final ImageView showNumImage = (ImageView)findViewById(R.id.setting_call_out_show_number_image);
		final TextView showNumText = (TextView)findViewById(R.id.setting_call_out_show_number_item);
		
		showNumLy.setOnTouchListener(new OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {
				boolean bHandle = false;

				if(event.getAction() == MotionEvent.ACTION_DOWN){
					bHandle = true;
					setBackgroundResource(showNumImage , R.drawable.setting_show_num_click);
					setBackgroundResource(showNumLy, R.drawable.support_card_extend_bk_click);
					showNumText.setTextColor(getResources().getColor(R.color.white));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					bHandle = true;		
					setBackgroundResource(showNumImage , R.drawable.setting_show_num);
					setBackgroundResource(showNumLy, R.drawable.support_card_extend_bk);
					showNumText.setTextColor(getResources().getColor(R.color.black));
					startIntent(SettingActivity.this , ShowNumberActivity.class);
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					bHandle = true;					
				}else{
					setBackgroundResource(showNumImage , R.drawable.setting_show_num);
					setBackgroundResource(showNumLy, R.drawable.support_card_extend_bk);
					showNumText.setTextColor(getResources().getColor(R.color.black));
				}
				return bHandle;
			}

		});
		
	}
	/**
	 * The call-mode row; its local names are reused from showNumberItemInit. On release it opens
	 * CallModeActivity and then raises the guide counter used by showGuide.
	 */
	void sipCallItemInit() {
		
		final LinearLayout showNumLy = (LinearLayout)findViewById(R.id.setting_sip_call_layout);
		final ImageView showNumImage = (ImageView)findViewById(R.id.setting_sip_call_image);
		final TextView showNumText = (TextView)findViewById(R.id.setting_sip_call_item);
		
		showNumLy.setOnTouchListener(new OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {
				boolean bHandle = false;

				if(event.getAction() == MotionEvent.ACTION_DOWN){
					bHandle = true;
					setBackgroundResource(showNumImage , R.drawable.setting_sip_call_click);
					setBackgroundResource(showNumLy, R.drawable.support_card_extend_bk_click);
					showNumText.setTextColor(getResources().getColor(R.color.white));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					bHandle = true;					
					setBackgroundResource(showNumImage , R.drawable.setting_sip_call);
					setBackgroundResource(showNumLy, R.drawable.support_card_extend_bk);
					showNumText.setTextColor(getResources().getColor(R.color.black));
					startIntent(SettingActivity.this , CallModeActivity.class);

					// Runs after the launch, and the tip's visibility is only read again in
					// populateUserInfor on return. For example, a counter of 3 becomes 4, and the
					// tip is hidden at the next onResume.
					handleGuide();
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					bHandle = true;
					
				}else{
					setBackgroundResource(showNumImage , R.drawable.setting_sip_call);
					setBackgroundResource(showNumLy, R.drawable.support_card_extend_bk);
					showNumText.setTextColor(getResources().getColor(R.color.black));
				}
				return bHandle;
			}

		});
		
	}


	/**
	 * Wires the remaining rows: recommend, service call, feedback, more, help, update and about.
	 */
	void otherItemListener() {
		recommendItemInit();
		callItemInit();
		feedbackItemInit();
		moreItemInit();
		helpInfoInit();
		updateItemInit();
		aboutItemInit();
	}

	/**
	 * On release it opens RecommendActivity.
	 */
	void recommendItemInit() {
		
		final LinearLayout recommendLy = (LinearLayout)findViewById(R.id.setting_recommend_friends_layout);
		final ImageView recommendImage = (ImageView)findViewById(R.id.setting_recommend_friends_image);
		final TextView recommendText = (TextView)findViewById(R.id.setting_recommend_friends_item);
		
		recommendLy.setOnTouchListener(new OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {
				boolean bHandle = false;

				if(event.getAction() == MotionEvent.ACTION_DOWN){
					bHandle = true;
					setBackgroundResource(recommendImage , R.drawable.setting_recommend_click);
					setBackgroundResource(recommendLy, R.drawable.support_card_extend_bk_click);
					recommendText.setTextColor(getResources().getColor(R.color.white));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					bHandle = true;					
					setBackgroundResource(recommendImage , R.drawable.setting_recommend);
					setBackgroundResource(recommendLy, R.drawable.support_card_extend_bk);
					recommendText.setTextColor(getResources().getColor(R.color.black));
					startIntent(SettingActivity.this , RecommendActivity.class);

				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					bHandle = true;
					
				}else{
					setBackgroundResource(recommendImage , R.drawable.setting_recommend);
					setBackgroundResource(recommendLy, R.drawable.support_card_extend_bk);
					recommendText.setTextColor(getResources().getColor(R.color.black));
				}
				return bHandle;
			}

		});
	}

	/**
	 * Service row. On release it dials the number stored in AppSetting directly with ACTION_CALL,
	 * which on Android needs the CALL_PHONE permission.
	 */
	void callItemInit() {

		final LinearLayout serviceLy = (LinearLayout)findViewById(R.id.setting_consulting_service_layout);
		final ImageView serviceImage = (ImageView)findViewById(R.id.setting_consulting_service_image);
		final TextView serviceText = (TextView)findViewById(R.id.setting_consulting_service_item);
		
		serviceLy.setOnTouchListener(new OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {
				boolean bHandle = false;
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					bHandle = true;
					setBackgroundResource(serviceImage , R.drawable.setting_service_click);
					setBackgroundResource(serviceLy, R.drawable.support_card_extend_bk_click);
					serviceText.setTextColor(getResources().getColor(R.color.white));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					bHandle = true;					
					setBackgroundResource(serviceImage , R.drawable.setting_service);
					setBackgroundResource(serviceLy, R.drawable.support_card_extend_bk);
					serviceText.setTextColor(getResources().getColor(R.color.black));
					
					String num = AppSetting.getServiceCall();
					if(num != null){
						try{
							// Numbers shorter than 8 characters are skipped silently. For example,
							// "12345678" is dialed but "1234567" is not.
							if(num.length() >= 8){
								Intent phoneIntent = new Intent(Intent.ACTION_CALL, 
										Uri.parse("tel:" + num));					
								startActivity(phoneIntent);	
							}
						}catch(Exception e){
							// Any failure to start the call, such as a missing permission or no
							// activity to handle the intent, is swallowed, so the tap has no
							// visible result.
							Exceptions.ignore(e);
						}
					}			
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					bHandle = true;					
				}else{
					setBackgroundResource(serviceImage , R.drawable.setting_service);
					setBackgroundResource(serviceLy, R.drawable.support_card_extend_bk);
					serviceText.setTextColor(getResources().getColor(R.color.black));
				}
				return bHandle;
			}

		});
		
	}

	void feedbackItemInit() {

		final LinearLayout feedBackLy = (LinearLayout)findViewById(R.id.setting_feedback_layout);
		final ImageView feedBackImage = (ImageView)findViewById(R.id.setting_feedback_image);
		final TextView feedBackText = (TextView)findViewById(R.id.setting_feedback_item);
		
		feedBackLy.setOnTouchListener(new OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {
				boolean bHandle = false;

				if(event.getAction() == MotionEvent.ACTION_DOWN){
					bHandle = true;
					setBackgroundResource(feedBackImage , R.drawable.setting_feedback_click);
					setBackgroundResource(feedBackLy, R.drawable.support_card_extend_bk_click);
					feedBackText.setTextColor(getResources().getColor(R.color.white));

				}else if(event.getAction() == MotionEvent.ACTION_UP){
					bHandle = true;					
					setBackgroundResource(feedBackImage , R.drawable.setting_feedback);
					setBackgroundResource(feedBackLy, R.drawable.support_card_extend_bk);
					feedBackText.setTextColor(getResources().getColor(R.color.black));					
					startIntent(SettingActivity.this , FeedBackActivity.class);
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					bHandle = true;					
				}else{
					setBackgroundResource(feedBackImage , R.drawable.setting_feedback);
					setBackgroundResource(feedBackLy, R.drawable.support_card_extend_bk);
					feedBackText.setTextColor(getResources().getColor(R.color.black));
				}
				return bHandle;
			}

		});
	}

	void moreItemInit() {

		final LinearLayout moreLy = (LinearLayout)findViewById(R.id.setting_more_layout);
		final ImageView moreImage = (ImageView)findViewById(R.id.setting_more_image);
		final TextView moreText = (TextView)findViewById(R.id.setting_more_item);
		
		moreLy.setOnTouchListener(new OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {
				boolean bHandle = false;

				if(event.getAction() == MotionEvent.ACTION_DOWN){
					bHandle = true;
					setBackgroundResource(moreImage , R.drawable.setting_more_click);
					setBackgroundResource(moreLy, R.drawable.support_card_extend_bk_click);
					moreText.setTextColor(getResources().getColor(R.color.white));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					bHandle = true;					
					setBackgroundResource(moreImage , R.drawable.setting_more);
					setBackgroundResource(moreLy, R.drawable.support_card_extend_bk);
					moreText.setTextColor(getResources().getColor(R.color.black));
					startIntent(SettingActivity.this , OtherActivity.class);
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					bHandle = true;					
				}else{
					setBackgroundResource(moreImage , R.drawable.setting_more);
					setBackgroundResource(moreLy, R.drawable.support_card_extend_bk);
					moreText.setTextColor(getResources().getColor(R.color.black));
				}
				return bHandle;
			}

		});
		
	}

	/**
	 * On release it picks the help screen by device model. Only a model string equal to "C8500"
	 * gets HelpSimpleActivity; every other model gets HelpActivity.
	 */
	void helpInfoInit() {

		final LinearLayout mHelpLy = (LinearLayout)findViewById(R.id.setting_help_info_layout);
		final ImageView mHelpImg = (ImageView)findViewById(R.id.setting_help_info_image);
		final TextView mHelpText = (TextView)findViewById(R.id.setting_help_info_item);
	
		
		mHelpLy.setOnTouchListener(new OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {
				boolean bHandle = false;

				if(event.getAction() == MotionEvent.ACTION_DOWN){
					bHandle = true;
					setBackgroundResource(mHelpImg , R.drawable.setting_help_click);
					setBackgroundResource(mHelpLy, R.drawable.support_card_extend_bk_click);
					mHelpText.setTextColor(getResources().getColor(R.color.white));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					bHandle = true;		
					mHelpLy.setBackgroundResource(R.drawable.support_card_extend_bk);
					setBackgroundResource(mHelpImg , R.drawable.setting_help);
					mHelpText.setTextColor(getResources().getColor(R.color.black));
					String mPhoneModel = getPhoneModel();
					if(Strings.equals("C8500", mPhoneModel)){
						Intent helpIntent = new Intent(SettingActivity.this , HelpSimpleActivity.class);
						startActivity(helpIntent);
					}else{
						Intent helpIntent = new Intent(SettingActivity.this , HelpActivity.class);
						startActivity(helpIntent);
					}
					
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					bHandle = true;					
				}else{
					mHelpImg.setBackgroundResource(R.drawable.setting_help);
					setBackgroundResource(mHelpLy, R.drawable.support_card_extend_bk);
					mHelpText.setTextColor(getResources().getColor(R.color.black));
				}
				return bHandle;
			}
		});
	}
	
	/**
	 * Returns android.os.Build.MODEL, the device model name reported by the system.
	 */
	public static final String getPhoneModel(){
		return Build.MODEL;
	}
	

	/**
	 * On release it clears the stored version URL before starting the check. That way a URL left
	 * by an earlier check cannot open the download dialog, and any URL handleForceUpdate reads was
	 * stored after this point.
	 */
	void updateItemInit() {
		
		final LinearLayout mUpdateLy = (LinearLayout) findViewById(R.id.setting_check_update_layout);
		final ImageView mUpdateImg = (ImageView) findViewById(R.id.setting_check_update_image);
		final TextView mUpdateText = (TextView) findViewById(R.id.setting_check_update_item);
		
		mUpdateLy.setOnTouchListener(new OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {
				boolean bHandle = false;

				if(event.getAction() == MotionEvent.ACTION_DOWN){
					bHandle = true;
					setBackgroundResource(mUpdateLy , R.drawable.support_card_extend_bk_click);
					setBackgroundResource(mUpdateImg, R.drawable.setting_update_click);	
					mUpdateText.setTextColor(getResources().getColor(R.color.white));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					bHandle = true;					
					mUpdateLy.setBackgroundResource(R.drawable.support_card_extend_bk);
					setBackgroundResource(mUpdateImg, R.drawable.setting_update);	
					mUpdateText.setTextColor(getResources().getColor(R.color.black));
					AppSetting.putVerUrl("");
					startUpdataTask();
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					bHandle = true;					
				}else{	
					setBackgroundResource(mUpdateLy , R.drawable.support_card_extend_bk);
					setBackgroundResource(mUpdateImg, R.drawable.setting_update);	
					mUpdateText.setTextColor(getResources().getColor(R.color.black));
				}
				return bHandle;
			}

		});
	}

	
	/**
	 * Starts the version check and keeps the task in mUpdateTask. Success passes the server's
	 * reason to handleForceUpdate, and an IOException shows a network alert. Cancellation goes to
	 * cancelUpdateTask.
	 */
	protected void startUpdataTask() {
		mUpdateTask = new UpdateTask(this)
		.execute(new UpdateTask.Listener() {
			
			public void onCancelled() {
				cancelUpdateTask();
			}
			public void onSuccess(String reason) {
				handleForceUpdate(reason);
			}
			public void onException(IOException e) {
				AlertDialogUtils.mAlertDialog(SettingActivity.this, R.string.exception , R.string.net_exception);
			}

		});		
	}
	protected void handleForceUpdate(String reason) {
		String url = AppSetting.getVerUrl();
		// Sets the stored version hint to 0 on every successful check, before either branch runs.
		AppSetting.putVerHint(0);
		
		if(Strings.isEmpty(url) || url.length() < 9){
			if (Strings.notEmpty(reason)) {
				mReason = reason;
			} else {
				mReason = getString(R.string.update_now_version);
			}
			AlertDialogUtils.mAlertDialog(SettingActivity.this , R.string.update_new_version_hint , mReason);
			
		}else{
			if (Strings.notEmpty(reason)) {
				mReason = reason;
			} else {
				mReason = getString(R.string.update_fetching_version);
			}			
			String msg = AppSetting.getVerMsg();
			if(Strings.isEmpty(msg)){
				// Fixed fallback text, used when no version message was stored.
				msg = "有最新的版本，是否更新？";
			}
			
			new BaseDialog.Builder(SettingActivity.this)
				.setTitle(getResources().getString(R.string.update_new_versions))
				.setMessage(msg)
				.setYesListener(new BaseDialog.YesListener() {
					
					public void doYes() {
						// Reads the URL again at tap time instead of using the earlier one. The
						// test > 8 is the same threshold as the outer check, which requires at
						// least 9 characters.
						String url = AppSetting.getVerUrl();
						if (Strings.notEmpty(url) && url.length() > 8) {
							download(url);
							Log.i("see", "my url is __________" + url);
						}
						// After yes, the stored message and URL are cleared whether or not a
						// download started, so the next check begins empty. No cancel listener is
						// set, so nothing clears them on other dismissals.
						AppSetting.putVerMsg("");
						AppSetting.putVerUrl("");
					}
				})
					
				.show();
		}
		
	}
	
	/**
	 * Stops with an information dialog when FileUtils.isSDCardReady reports the card is not ready.
	 * Otherwise it passes the URL to WebUtils.open.
	 */
	protected void download(String url) {
		
		if (! FileUtils.isSDCardReady()) {
			new BaseDialog.Builder(SettingActivity.this)
				.setTitle(getResources().getString(R.string.land_tip))
				.setMessage(getResources().getString(R.string.update_sdcard_not_ready))
				.setYesListener(new BaseDialog.YesListener() {
					
					public void doYes() {		
					}
				})
				.setNoCancel(true)
				.show();
			return;
		}
		WebUtils.open(SettingActivity.this, url);		

	}
	/**
	 * Acts only while the task reports it is running. A finished task's reference is left in
	 * place, and the next startUpdataTask replaces it.
	 */
	private void cancelUpdateTask() {
		if (mUpdateTask != null && mUpdateTask.isRunning()) {
			mUpdateTask.cancel(true);
			mUpdateTask = null;
		}
	}

	/**
	 * On release it opens AboutUsActivity.
	 */
	void aboutItemInit() {
		
		final LinearLayout mAboutLy = (LinearLayout) findViewById(R.id.setting_about_us_layout);
		final ImageView mAboutImg = (ImageView) findViewById(R.id.setting_about_us_image);
		final TextView mAboutText = (TextView) findViewById(R.id.setting_about_us_item);
		
		mAboutLy.setOnTouchListener(new OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {
				boolean bHandle = false;

				if(event.getAction() == MotionEvent.ACTION_DOWN){
					bHandle = true;
					setBackgroundResource(mAboutLy , R.drawable.support_card_extend_bk_click);
					setBackgroundResource(mAboutImg, R.drawable.setting_about_us_click);		
					mAboutText.setTextColor(getResources().getColor(R.color.white));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					bHandle = true;					
					mAboutLy.setBackgroundResource(R.drawable.support_card_extend_bk);
					setBackgroundResource(mAboutImg, R.drawable.setting_about_us);	
					mAboutText.setTextColor(getResources().getColor(R.color.black));
					Intent intent = new Intent(SettingActivity.this, AboutUsActivity.class);
					startActivity(intent);
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					bHandle = true;					
				}else{	
					setBackgroundResource(mAboutLy , R.drawable.support_card_extend_bk);
					setBackgroundResource(mAboutImg, R.drawable.setting_about_us);	
					mAboutText.setTextColor(getResources().getColor(R.color.black));
				}
				return bHandle;
			}

		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registers here and unregisters in onStop, so the receiver is active only while the
		// screen is started. A broadcast sent while stopped is lost, but onResume refreshes the
		// info anyway.
		mReceiver.register();
	}

	@Override
	protected void onStop() {
		// Unregisters before super.onStop, which keeps registration and unregistration paired with
		// onStart.
		if (mReceiver != null) {
			mReceiver.unRegister();
		}
		super.onStop();
	}

	/**
	 * Inner class so that onReceive can call this activity's populateUserInfor. Registered without
	 * a Handler, its onReceive runs on the main thread, so it may touch views.
	 */
	class SettingTabReceiver extends BroadcastReceiver {

		public void register() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(REFRESH_INFO);
			registerReceiver(this, intentFilter);
		}

		public void unRegister() {
			unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter only lists REFRESH_INFO, so this check is a guard rather than a real
			// choice between actions.
			if (intent.getAction().equals(REFRESH_INFO)) {
				populateUserInfor();
			}
		}
	}

	/**
	 * Stores the flag in newMsgAcount, then shows or hides the new-message marker to match it.
	 */
	private void remindNewMsg() {
		newMsgAcount = MsgSetting.isNewMsg();
		if (newMsgAcount) {
			findViewById(R.id.setting_new_msg_remind).setVisibility(View.VISIBLE);
		} else {	
			findViewById(R.id.setting_new_msg_remind).setVisibility(View.GONE);
		}
	}
	

	@Override
	public void onResume() {
		super.onResume();
		// Reads settings again on each return, so changes made in the screens opened from here
		// show up: login, binding, caller, messages and call mode. MobclickAgent.onResume is
		// paired with the onPause call below.
		populateUserInfor();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with MobclickAgent.onResume in onResume, so each visible session is reported with
		// both a start and an end.
		MobclickAgent.onPause(this);
	}
	
}
