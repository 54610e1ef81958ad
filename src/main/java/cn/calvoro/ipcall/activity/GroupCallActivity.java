/*
 * Runs the group-call screen. start() puts the called numbers in the intent and stores the
 * participant grid items in a static field, and onCreate uses them to fill a GridView. onCreate
 * then sets up a CallMonitor and, if no login is needed and a caller number of at least four
 * characters is known, starts GroupCallTask with the caller and called numbers. The caller number
 * comes from UserSetting and falls back to the bound number; if neither works, a popup asks for
 * one and its result goes through the login check again. The screen closes when the user taps
 * hang-up, confirms a failure dialog, or the monitor reports that the call ended, and Back is
 * ignored.
 */
package cn.calvoro.ipcall.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Chronometer;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.contact.PhotoCacher;
import cn.calvoro.ipcall.push.PullResourceUtil;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.task.GroupCallTask;
import cn.calvoro.ipcall.util.CallMonitor;
import cn.calvoro.ipcall.util.CallerNumberSetter;
import cn.calvoro.ipcall.util.LoginUtils;
import cn.calvoro.ipcall.util.PixelUtil;
import cn.calvoro.ipcall.util.Strings;

import java.io.IOException;
import java.util.ArrayList;

/****************************************************************************
 * @description 群聊
 */
public class GroupCallActivity extends Activity {
	public static final String PARAM_NUMBERS = "numbers";
	public static final String PARAM_NUMBER = "number";
	private Context mContext;
	private GridView mGridView_friends;
	private TextView mPromptText;
	private Chronometer mChronometer;
	private View mAnswerLayout;
	private View mCallLayout;
	private Gripadapter mGridAdapter;

	private GroupCallTask mGroupCallTask = null;
	/**
	 * Static so that start() can hand the list to the new instance. It is assigned in start() and
	 * read when initView builds the grid adapter.
	 */
	private static ArrayList<CallFriendsActivity.GridItem> calllist;
	private String mCallerNumber;
	private String[] mCalledNumbers = null;
	private CallMonitor mCallMonitor = null;
	/**
	 * Set once the monitor reports that the call was answered, and checked in onCallEnd to decide
	 * whether to show the "hang" toast.
	 */
	private boolean mCalling = false;

	// 群聊按钮开启
	public static void start(Context ctx, String[] number,
			ArrayList<CallFriendsActivity.GridItem> list) {
		final Intent callIntent = new Intent(ctx, GroupCallActivity.class);
		// NEW_TASK lets start() be called with a Context that is not an Activity.
		callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// getdata reads only PARAM_NUMBERS, and this fixed label is not read in this class.
		callIntent.putExtra(GroupCallActivity.PARAM_NUMBER, "群聊");
		callIntent.putExtra(GroupCallActivity.PARAM_NUMBERS, number);
		ctx.startActivity(callIntent);
		calllist = list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_call_activity);
		// initView must run first because it builds the adapter from calllist. The monitor is set
		// up before checkLoginToCall can start the call task.
		initView();
		getdata();
		startCallMonitor();
		checkLoginToCall();
		// The chronometer is used here only to display this status text.
		mChronometer.setText("呼叫中");
	}

	private void checkLoginToCall() {
		// When login is needed, the login screen is opened and no call task starts from this path.
		if (LoginUtils.needsLogin(this)) {
			LoginUtils.logininCallscreen(this);
		} else {
			// 检查自己的号码
			if (ensureCaller()) {
				strartGroupCallTask();
			}
		}
	}

	/**
	 * 确认主叫号码
	 */
	boolean ensureCaller() {
		// Returns true only when a usable number is already known. When the popup is shown, it
		// returns false and the call resumes later through continueCall, or the screen closes on
		// cancel or bad input.
		boolean callable = false;
		mCallerNumber = UserSetting.getCaller();
		// 设置失效
		if (Strings.isEmpty(mCallerNumber)) {
			mCallerNumber = UserSetting.getBindnum();
		}
		// For example, an empty caller setting falls back to the bound number, and a result such
		// as "123" (three characters) fails the length check and brings up the popup.
		if (Strings.notEmpty(mCallerNumber) && mCallerNumber.length() >= 4) {
			callable = true;
		} else {
			CallerNumberSetter setter = new CallerNumberSetter();
			setter.show(this, new CallerNumberSetter.Listener() {
				@Override
				public void onOk(String popupNumber) {
					continueCall(popupNumber);
				}

				@Override
				public void onInputError() {
					endCallScreen();
				}

				@Override
				public void onCancel() {
					endCallScreen();
				}

			});
		}
		return callable;
	}

	private void continueCall(String popupNumber) {
		// Goes back through checkLoginToCall, where ensureCaller reads the caller number from
		// UserSetting again.
		mCallerNumber = popupNumber;
		checkLoginToCall();
	}

	private void getdata() {
		Intent intent = getIntent();
		// Any value read here is replaced by ensureCaller before a call task starts.
		mCallerNumber = UserSetting.getCaller();
		mCalledNumbers = intent.getStringArrayExtra(PARAM_NUMBERS);
	}

	private void initView() {
		// The application context stored here is what the grid adapter uses to inflate rows and
		// load the default icon.
		this.mContext = getApplicationContext();
		mGridView_friends = (GridView) findViewById(R.id.call_friend_gridView);
		mPromptText = (TextView) findViewById(R.id.sipcall_notify_text);
		mChronometer = (Chronometer) findViewById(R.id.sipcall_chronometer);
		mGridAdapter = new Gripadapter(mContext, calllist);
		mAnswerLayout = findViewById(R.id.sipcall_anwser);
		mCallLayout = findViewById(R.id.sipcall_onlyend);
		this.mGridView_friends.setAdapter(mGridAdapter);
		setCall();
		hidemPromptText();
	}

	// 设置主动挂断
	private void setCall() {
		// Only the end-call control is shown. Tapping it cancels the task and the monitor before
		// closing the screen.
		mAnswerLayout.setVisibility(View.GONE);
		mCallLayout.setVisibility(View.VISIBLE);
		mCallLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelGroupCallTask();
				cancelCallMonitor();
				endCallScreen();
			}
		});

	}

	private void hidemPromptText() {
		mPromptText.setVisibility(View.GONE);
	}

	private void strartGroupCallTask() {
		// A running earlier task is cancelled first, so at most one request is in flight.
		cancelGroupCallTask();
		mGroupCallTask = new GroupCallTask(this)
				.execute(mCallerNumber, mCalledNumbers,
						new GroupCallTask.Listener() {

							@Override
							public void onCancel() {
								cancelGroupCallTask();
							}

							@Override
							public void onSuccess() {
								// Flags the balance for refreshing once the call request succeeds.
								UserSetting.markisNeedBalance(true);
							}

							@Override
							public void onFail(String reason) {
								// The dialog is skipped if the activity is already finishing.
								// setNoCancel(true) leaves the yes button as the way out, and that
								// button ends the screen.
								if (!isFinishing()) {
									new BaseDialog.Builder(GroupCallActivity.this)
											.setTitle(
													GroupCallActivity.this
															.getResources()
															.getString(
																	R.string.land_tip))
											.setMessage(reason)
											.setYesListener(
													new BaseDialog.YesListener() {

														@Override
														public void doYes() {
															cancelGroupCallTask();
															cancelCallMonitor();
															endCallScreen();
														}
													})
											.setNoCancel(true).show();
									// Clearing the reference means a later cancelGroupCallTask
									// call has nothing to cancel.
									mGroupCallTask = null;
								}
							}

							@Override
							public void onException(IOException exception) {
								// Network errors show a notice whose yes button only dismisses it,
								// so the screen stays open.
								if (!isFinishing()) {
									new BaseDialog.Builder(GroupCallActivity.this)
											.setTitle(
													getResources()
															.getString(
																	R.string.land_tip))
											.setMessage(
													getResources()
															.getString(
																	R.string.net_exception))
											.setYesListener(
													new BaseDialog.YesListener() {

														@Override
														public void doYes() {
														}
													}).setNoCancel(true).show();
									mGroupCallTask = null;
								}
							}
						});

	}

	private void cancelGroupCallTask() {
		// Cancels only a task that is still running. A task that has finished keeps its reference
		// here.
		if (mGroupCallTask != null && mGroupCallTask.isRunning()) {
			mGroupCallTask.cancel(true);
			mGroupCallTask = null;
		}
	}

	private void endCallScreen() {
		this.finish();
	}

	/**************************************** Call Monitor ***************************************/
	private void startCallMonitor() {
		// Any existing monitor is cancelled and nulled, so the null check below always creates a
		// fresh one.
		cancelCallMonitor();
		if (mCallMonitor == null)
			mCallMonitor = new CallMonitor(this);
		mCallMonitor.listenAndAnswer(new CallMonitor.Listener() {
			@Override
			public void onCallAnswered() {
				mCalling = true;
			}

			@Override
			public void onListenTimeOvered() {

			}

			@Override
			public void onCallRingWithoutAnswer() {

			}

			@Override
			public void onCallEnd() {
				// The screen closes on every call end, and the "hang" toast appears only if
				// onCallAnswered fired first.
				endCallScreen();
				if (mCalling) {
					PullResourceUtil.getPullResourceUtil(GroupCallActivity.this)
							.showToast("hang");
				}
			}

		});
	}

	@Override
	public void onBackPressed() {
		// Back is swallowed, so the hang-up control is the user's way out.
		return;
	}

	private void cancelCallMonitor() {
		if (mCallMonitor != null) {
			mCallMonitor.cancel();
			mCallMonitor = null;
		}
	}

	/**************************************** Destory ***************************************/
	@Override
	protected void onDestroy() {
		// Stops listening and cancels any running request before the activity goes away.
		cancelCallMonitor();
		cancelGroupCallTask();
		super.onDestroy();
	}

	/**
	 * Grid adapter for participants. It registers itself as the PhotoCacher listener so that each
	 * loaded photo triggers a redraw of the grid.
	 */
	class Gripadapter extends BaseAdapter implements PhotoCacher.Listener {
		private LayoutInflater inflater; // 视图容器
		private final PhotoCacher photos;
		private final Handler photoHandler;
		private final Drawable defaultIcon;
		private ArrayList<CallFriendsActivity.GridItem> list;
		private BitmapDrawable textBgDrawable;

		public Gripadapter(Context context,
				ArrayList<CallFriendsActivity.GridItem> arrayList) {
			list = arrayList;
			inflater = LayoutInflater.from(context);
			photos = PhotoCacher.getInstance();
			photos.setListener(this);
			// Created on the thread that builds the adapter. onImageLoad posts through it, so
			// notifyDataSetChanged runs on that thread.
			photoHandler = new PhotoHandler();
			defaultIcon = mContext.getResources().getDrawable(
					R.drawable.contact_item_default);
			// Background for new numbers: call_friends_bg with corners rounded at 20, built once
			// per adapter.
			textBgDrawable = new BitmapDrawable(PixelUtil.getRoundedCornerBitmap(
					GroupCallActivity.this, BitmapFactory.decodeResource(
							GroupCallActivity.this.getResources(),
							R.drawable.call_friends_bg), 20.0F));
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.groupcall_gridview_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.call_friends_gridview_image);
				holder.phoneNumfirst = (TextView) convertView
						.findViewById(R.id.call_friends_textThree);
				holder.phontNumlast = (TextView) convertView
						.findViewById(R.id.call_friends_textother);
				holder.textbackground = (RelativeLayout) convertView
						.findViewById(R.id.call_friends_gridview_textbackground);
				holder.delete = (ImageView) convertView
						.findViewById(R.id.call_friends_gridview_delete);
				holder.name = (TextView) convertView
						.findViewById(R.id.call_friends_gridview_text);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			CallFriendsActivity.GridItem item = (CallFriendsActivity.GridItem) getItem(position);
			holder.name.setText(item.name);
			// Recycled rows are reset to the default visibility before per-item state is applied,
			// so a row hidden or styled earlier does not carry that state over.
			convertView.setVisibility(View.VISIBLE);
			holder.textbackground.setVisibility(View.GONE);
			holder.icon.setVisibility(View.VISIBLE);
			holder.delete.setVisibility(View.GONE);
			Bitmap bitmap = photos.getPhotoById(item.cid);
			if (bitmap == null) {
				// The last item is hidden when it has no cached photo. For example, with 5 items,
				// position 4 without a photo gets its imagesource and is set to GONE.
				if (position == list.size() - 1) {
					holder.icon.setImageResource(item.imagesource);
					convertView.setVisibility(View.GONE);
				} else {
					holder.icon.setImageDrawable(defaultIcon);
				}
			} else {
				BitmapDrawable bitDrawable = new BitmapDrawable(
						PixelUtil.getRoundedCornerBitmap(
								GroupCallActivity.this, bitmap, 20.0F));
				holder.icon.setImageDrawable(bitDrawable);
			}

			// For a new number, the first three characters and the rest go into two text views,
			// and the rounded background replaces any photo. phoneNumber must have at least three
			// characters; for example, "13800001111" becomes "138" and "00001111".
			if (item.isnewNum) {
				holder.phoneNumfirst
						.setText(item.phoneNumber.substring(0, 3));
				holder.phontNumlast.setText(item.phoneNumber.substring(3));
				holder.phoneNumfirst.setVisibility(View.VISIBLE);
				holder.phontNumlast.setVisibility(View.VISIBLE);
				holder.textbackground.setVisibility(View.VISIBLE);
				holder.icon.setImageDrawable(textBgDrawable);

			}
			return convertView;
		}

		class ViewHolder {
			public ImageView icon;
			public TextView name;
			public ImageView delete;
			public TextView phoneNumfirst;
			public TextView phontNumlast;
			public RelativeLayout textbackground;

		}

		@Override
		public void onImageLoad(Long cid, Bitmap bitmap) {
			if (photoHandler != null) {
				photoHandler.sendEmptyMessage(0);
			}
		}

		class PhotoHandler extends Handler {
			@Override
			public void handleMessage(Message msg) {
				notifyDataSetChanged();
			}
		}
	}

}
