/*
 * Shows a screen of tappable cards; releasing a card stores a phone number in TicketNum and places
 * a call at once through CallHandle. Two checkboxes decide what CallHandle adds. One registers a
 * phone-state receiver that redials TicketNum each time the line goes idle, and shows a draggable
 * overlay button whose tap removes the overlay and unregisters the receiver, ending the redial
 * loop. The other turns the speakerphone on. mContext is set in hotLineItemInit and is read by
 * every later call path, so that init step has to run before any card can be released.
 */
package cn.calvoro.ipcall.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.task.BindTask;
import cn.calvoro.ipcall.task.DownloadTask;
import cn.calvoro.ipcall.task.UpdateTask;

public class BookingActivity extends Activity {

	/**
	 * Application context, null until hotLineItemInit runs; the window, audio and telephony
	 * services and the receiver registration all go through it.
	 */
	private Context mContext = null;
	
	/**
	 * Number dialed and redialed. Each card's release overwrites it before calling CallHandle, and
	 * the receiver reads it on every idle state, so the last card released is the one that keeps
	 * being redialed.
	 */
	private String TicketNum = "95105105";
	
	CheckBox callAlong,callFree;
	
	ImageView[] mVipGroup;
	
	/**
	 * Static, so a later CallHandle, even from another instance of this activity, can still find
	 * and remove the overlay already on screen; null means no overlay is shown.
	 */
	private static Button mFloatBtn = null;

	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mParams;
	/**
	 * Starting vertical offset of the overlay, in pixels, copied into params.y.
	 */
	private final int marginheight = 60;
	private final int textsize = 20;
	/**
	 * Static like mFloatBtn; null means no receiver is currently registered.
	 */
	private static CallListener mCallListener;
	UpdateTask mUpdateTask = null;
	BindTask mBindTask = null;
	DownloadTask mDownloadTask = null;
	
	boolean newMsgAcount = true;
	
	/**
	 * Both flags start true and change only when the matching checkbox reports a change.
	 */
	boolean isCallAlong = true;
	boolean isCallFree = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.booking_activity);
		initView();
	}

	private void initView() {
		
		setItemListener();
		
	}
	
	/**
	 * hotLineItemInit must stay ahead of any path that reaches CallHandle, because it is where
	 * mContext gets its value.
	 */
	void setItemListener() {
		
		btnItemInit();
		
		hotLineItemInit();
		
		guangTieItemInit();
		
		serverCenterItemInit();
		
		chengDuItemInit();
		
		xiAnItemInit();
	}
	
	void btnItemInit() {
		Button back = (Button) findViewById(R.id.booking_back_btn);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Button recommoend = (Button) findViewById(R.id.booking_recommoend_btn);
		recommoend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startIntent(BookingActivity.this, RecommendBookingActivity.class);
			}
		});
		
		callAlong = (CheckBox) findViewById(R.id.booking_call_along);
		callAlong.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					isCallAlong = true;
				} else {
					isCallAlong = false;
				}
			}
		});
		
		callFree = (CheckBox) findViewById(R.id.booking_hand_free);
		callFree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					isCallFree = true;
				} else {
					isCallFree = false;
				}
			}
		});
	}
	
	void hotLineItemInit() {
		// Every service lookup and receiver call below depends on this assignment.
		mContext = getApplicationContext();
		final LinearLayout hotLy = (LinearLayout) findViewById(R.id.booking_hot_line_layout);
		final ImageView hotImag = (ImageView) findViewById(R.id.booking_hot_line_img);
		final TextView hotText = (TextView) findViewById(R.id.booking_hot_line_text);
		// DOWN shows the pressed look and returns true, so the view goes on to receive MOVE and
		// UP. MOVE keeps that look. UP restores the look and dials. Any other action, such as
		// CANCEL, restores the look and returns false without dialing.
		hotLy.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setBackgroundResource(hotLy, R.drawable.support_card_bk_press_red);
					setBackgroundResource(hotImag, R.drawable.call_log_item_right_click);
					hotText.setTextColor(getResources().getColor(R.color.white));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					setBackgroundResource(hotLy, R.drawable.support_card_bk);
					setBackgroundResource(hotImag, R.drawable.call_log_item_right);
					hotText.setTextColor(getResources().getColor(R.color.black));
					// Must be set before CallHandle, which dials the field, not a parameter.
					TicketNum = "95105105";
					CallHandle();
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// 移动时保持按下状态
				} else {
					setBackgroundResource(hotLy, R.drawable.support_card_bk);
					setBackgroundResource(hotImag, R.drawable.call_log_item_right);
					hotText.setTextColor(getResources().getColor(R.color.black));
					return false;
				}
				return true;
			}
		});
	}
	
	/**
	 * Same touch pattern as the hot-line card, with its own number.
	 */
	void guangTieItemInit() {
		final LinearLayout guangLy = (LinearLayout) findViewById(R.id.booking_guang_tie_layout);
		final ImageView guanImag = (ImageView) findViewById(R.id.booking_guang_tie_img);
		final TextView guangText = (TextView) findViewById(R.id.booking_guang_tie_text);
		guangLy.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setBackgroundResource(guangLy, R.drawable.support_card_bk_press_red);
					setBackgroundResource(guanImag, R.drawable.call_log_item_right_click);
					guangText.setTextColor(getResources().getColor(R.color.white));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					setBackgroundResource(guangLy, R.drawable.support_card_bk);
					setBackgroundResource(guanImag, R.drawable.call_log_item_right);
					guangText.setTextColor(getResources().getColor(R.color.black));
					TicketNum = "96020088";
					CallHandle();
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// 移动时保持按下状态
				} else {
					setBackgroundResource(guangLy, R.drawable.support_card_bk);
					setBackgroundResource(guanImag, R.drawable.call_log_item_right);
					guangText.setTextColor(getResources().getColor(R.color.black));
					return false;
				}
				return true;
			}
		});
	}
	
	/**
	 * Same pressed-look handling as the other cards, but releasing it sets no number and places no
	 * call.
	 */
	void serverCenterItemInit() {
		final LinearLayout serverLy = (LinearLayout) findViewById(R.id.booking_server_center_layout);
		final ImageView serverImag = (ImageView) findViewById(R.id.booking_server_center_img);
		final TextView serverText = (TextView) findViewById(R.id.booking_server_center_text);
		serverLy.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setBackgroundResource(serverLy, R.drawable.support_card_bk_press_red);
					setBackgroundResource(serverImag, R.drawable.call_log_item_right_click);
					serverText.setTextColor(getResources().getColor(R.color.white));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					setBackgroundResource(serverLy, R.drawable.support_card_bk);
					setBackgroundResource(serverImag, R.drawable.call_log_item_right);
					serverText.setTextColor(getResources().getColor(R.color.black));
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// 移动时保持按下状态
				} else {
					setBackgroundResource(serverLy, R.drawable.support_card_bk);
					setBackgroundResource(serverImag, R.drawable.call_log_item_right);
					serverText.setTextColor(getResources().getColor(R.color.black));
					return false;
				}
				return true;
			}
		});
	}
	
	/**
	 * Same touch pattern as the hot-line card, with its own number.
	 */
	void chengDuItemInit() {
		final LinearLayout chengLy = (LinearLayout) findViewById(R.id.booking_cheng_du_layout);
		final ImageView chengImag = (ImageView) findViewById(R.id.booking_cheng_du_img);
		final TextView chengText = (TextView) findViewById(R.id.booking_cheng_du_text);
		chengLy.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setBackgroundResource(chengLy, R.drawable.support_card_bk_press_red);
					setBackgroundResource(chengImag, R.drawable.call_log_item_right_click);
					chengText.setTextColor(getResources().getColor(R.color.white));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					setBackgroundResource(chengLy, R.drawable.support_card_bk);
					setBackgroundResource(chengImag, R.drawable.call_log_item_right);
					chengText.setTextColor(getResources().getColor(R.color.black));
					TicketNum = "02896006";
					CallHandle();
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// 移动时保持按下状态
				} else {
					setBackgroundResource(chengLy, R.drawable.support_card_bk);
					setBackgroundResource(chengImag, R.drawable.call_log_item_right);
					chengText.setTextColor(getResources().getColor(R.color.black));
					return false;
				}
				return true;
			}
		});
	}
	
	/**
	 * Same touch pattern as the hot-line card, with its own number.
	 */
	void xiAnItemInit() {
		final LinearLayout xiLy = (LinearLayout) findViewById(R.id.booking_xi_an_layout);
		final ImageView xiImag = (ImageView) findViewById(R.id.booking_xi_an_img);
		final TextView xiText = (TextView) findViewById(R.id.booking_xi_an_text);
		xiLy.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setBackgroundResource(xiLy, R.drawable.support_card_bk_press_red);
					setBackgroundResource(xiImag, R.drawable.call_log_item_right_click);
					xiText.setTextColor(getResources().getColor(R.color.white));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					setBackgroundResource(xiLy, R.drawable.support_card_bk);
					setBackgroundResource(xiImag, R.drawable.call_log_item_right);
					xiText.setTextColor(getResources().getColor(R.color.black));
					TicketNum = "02996688";
					CallHandle();
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// 移动时保持按下状态
				} else {
					setBackgroundResource(xiLy, R.drawable.support_card_bk);
					setBackgroundResource(xiImag, R.drawable.call_log_item_right);
					xiText.setTextColor(getResources().getColor(R.color.black));
					return false;
				}
				return true;
			}
		});
	}
	
	/**
	 * 过程调用 创建电话监听器和窗口和电话拨打
	 */
	void CallHandle() {
		
		// 进入拨号程序
		callbyIntent(TicketNum, this);

		// 创建挂断监听器
		if(isCallAlong){
			// The receiver is registered before the overlay is added, so a tap on the overlay
			// always has a listener to unregister.
			registerCallListener();

			// 创建窗口
			addButtonToWindow();
		}

		// 打开手机扬声器
		if(isCallFree){
			// Speaker is turned on as the call starts; the receiver turns it on again when the
			// line goes off-hook.
			openSpeaker();
		}

	}
	
	/**
	 * 直接拨打电话
	 * 
	 * @param phoneNumber
	 */
	private void callbyIntent(String phoneNumber, Context context) {
		// ACTION_CALL dials straight away, without the dialer's confirmation, and needs the
		// CALL_PHONE permission.
		Intent phoneIntent = new Intent(Intent.ACTION_CALL,
				Uri.parse("tel:" + phoneNumber));
		// Needed because the receiver passes its own broadcast context, which is not an activity,
		// and starting an activity from such a context requires a new task.
		phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(phoneIntent);
	}

	/**
	 * 得到WindowManager设置窗口
	 */
	private void addButtonToWindow() {
		mWindowManager = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		mParams = initWindowparams();

		// Removing the earlier overlay first keeps at most one on screen when CallHandle runs
		// repeatedly.
		if (mFloatBtn != null) {
			mWindowManager.removeView(mFloatBtn);// 移除前一个悬浮窗口
		}
		mFloatBtn = initFloatBtn();

		mWindowManager.addView(mFloatBtn, mParams);

		mFloatBtn.setOnTouchListener(new View.OnTouchListener() {
			// Drag state lives in the listener and is reset on each DOWN.
			int mTouchStartX = 0;
			int mTouchStartY = 0;
			int x, y;
			int moveflag = 0;
			// The status-bar height is read once, when the listener is created.
			int notifyheight = getNotifyHeight();

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Converts the raw screen x to an offset from the screen's centre: width 1080,
				// button width 400, rawX 700 gives 700 - 540 + 200 = 360.
				x = (int) event.getRawX()
						- getWindowManager().getDefaultDisplay().getWidth() / 2
						+ mFloatBtn.getWidth() / 2;
				// Subtracts the status-bar height, so y is measured from below the bar rather than
				// from the top of the screen.
				y = (int) (event.getRawY() - notifyheight);

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Touch offset inside the button, subtracted on each move so the button keeps
					// the same point under the finger instead of jumping.
					mTouchStartX = (int) event.getX();
					mTouchStartY = (int) event.getY();
					moveflag = 0;
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					updateViewPosition();
					moveflag++;
				}
				// 关闭悬浮窗
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// moveflag counts MOVE events since DOWN. A release after 0 to 7 moves counts
					// as a tap and closes the overlay; 8 or more counts as a drag, and the overlay
					// stays.
					if (moveflag < 8) {
						// 移除窗口
						mWindowManager.removeView(mFloatBtn);
						unRegisterCallListener();
						// Cleared so the next addButtonToWindow does not try to remove a view that
						// is already gone.
						mFloatBtn = null;
					}
				}

				// Returning false leaves the button's own default touch handling in place.
				return false;
			}

			private void updateViewPosition() {
				// 更新浮动窗口位置参数
				mParams.x = x - mTouchStartX;
				mParams.y = y - mTouchStartY;
				// 刷新
				mWindowManager.updateViewLayout(mFloatBtn, mParams);
			}
		});
	}

	/**
	 * 初始化悬浮窗口
	 * 
	 * @return
	 */
	private Button initFloatBtn() {
		Button floatBtn = new Button(mContext);
		floatBtn.setText("关闭自动抢票");
		floatBtn.setTextSize(textsize);
		floatBtn.setBackgroundResource(R.drawable.float_btn_bg);
		return floatBtn;
	}

	/**
	 * 初始化窗口参数
	 * 
	 * @return
	 */
	private WindowManager.LayoutParams initWindowparams() {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// A system alert window draws above other apps and needs the SYSTEM_ALERT_WINDOW
		// permission.
		params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT; // 设置窗口类型为系统提示窗口
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// Not focusable, so key input goes to other windows; not touch modal, so touches outside
		// the button reach the windows behind it.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL; // 设置为可触发但是不可聚焦的窗口
		params.gravity = Gravity.TOP; // 设置窗口显示的位置
		// 60 px below the top edge, given the TOP gravity above.
		params.y = marginheight;
		params.format = PixelFormat.RGBA_8888;
		return params;
	}

	/**
	 * 得到顶部状态栏的高度
	 * 
	 * @return
	 */
	private int getNotifyHeight() {
		Rect rect = new Rect();
		Window win = getWindow();
		// The top of the visible display frame is the height taken up by the status bar.
		win.getDecorView().getWindowVisibleDisplayFrame(rect);
		return rect.top;
	}

	/**
	 * 创建电话状态监听器
	 */
	private void registerCallListener() {
		// Always unregisters first, so the null check below passes and each call registers a fresh
		// receiver.
		unRegisterCallListener();
		if (mCallListener == null) {
			mCallListener = new CallListener();

			// Registered on the application context for phone-state broadcasts; it stays active
			// until unRegisterCallListener runs.
			mContext.registerReceiver(mCallListener, new IntentFilter(
					TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		}
	}

	/**
	 * 删除注册
	 */
	void unRegisterCallListener() {
		// The null check makes a second call do nothing rather than unregister twice.
		if (mCallListener != null) {
			mContext.unregisterReceiver(mCallListener);
			mCallListener = null;
		}
	}
	
	/**
	 * 打开免提
	 */
	private void openSpeaker() {
		AudioManager audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		// The mode is switched to in-call before the speakerphone is enabled.
		audioManager.setMode(AudioManager.MODE_IN_CALL);
		if (!audioManager.isSpeakerphoneOn()) {
			audioManager.setSpeakerphoneOn(true);
		}
	}

	/**
	 * 关闭免提
	 */
	private void closeSpeaker() {
		AudioManager audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);

		// Only resets the audio mode; speakerphone is not switched off here.
		audioManager.setMode(AudioManager.MODE_NORMAL);
	}
	
	void setBackgroundResource(final View v ,int id){
		v.setBackgroundResource(id);
	}
	
	/**
	 * fromCtx builds the explicit intent, but this activity starts it.
	 */
	void startIntent(Context fromCtx, Class<?> toCtx) {
		Intent intent = new Intent(fromCtx, toCtx);
		startActivity(intent);
	}

	/**
	 * 电话监听类
	 */
	class CallListener extends BroadcastReceiver {
		/**
		 * The state is read from TelephonyManager rather than from the broadcast's extras.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			TelephonyManager tm = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			switch (tm.getCallState()) {
				// Ringing is ignored; only off-hook and idle act.
				case TelephonyManager.CALL_STATE_RINGING:
					break;
				// A new call going off-hook re-enables the speaker if hands-free is still checked.
				case TelephonyManager.CALL_STATE_OFFHOOK:
					if (isCallFree) {
						openSpeaker();
					}
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					// 挂断后重新拨打当前号码
					callbyIntent(TicketNum, context);
					// Resets the mode after the redial; the next off-hook state turns the speaker
					// back on when isCallFree is set.
					closeSpeaker();
					break;

			}
		}
	}
	
}
