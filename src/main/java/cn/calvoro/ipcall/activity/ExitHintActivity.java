/*
 * Intercepts the first back-key press. It first switches a WAP access point back, then either
 * shows an exit dialog from PullResourceUtil, when its "exit" resource is showable and its state
 * check passes, decrementing the "exit" count, or falls back to a press-twice-to-exit toast.
 * Pressing back on that dialog also updates the APN and finishes.
 */
package cn.calvoro.ipcall.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.push.PullResourceUtil;
import cn.calvoro.ipcall.setting.AppSetting;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.util.NetApnUtils;
import cn.calvoro.ipcall.util.Strings;

import java.util.Timer;
import java.util.TimerTask;

public class ExitHintActivity extends Activity
{
	BaseDialog mBaseDialog;
	private Timer timer;

	public Activity dialogBaseActivity = ExitHintActivity.this;
	/**
	 * Time of the last hinted back press. Starting at 0 means the first press always shows the
	 * hint.
	 */
	long backKeytime = 0;

	final long TOASTLONG = 1000;

	BaseDialog.BackPressedListener backPressedListener = new BaseDialog.BackPressedListener()
	{
		@Override
		public void backPressed()
		{
			updateApn();
			finish();
		}
	};

	private final int showTime = 5000;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the initial key-down is handled, not auto-repeats, and it is consumed here so the
		// default back handling does not run for it.
		if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.getRepeatCount() == 0)
		{
			PullResourceUtil util = PullResourceUtil.getPullResourceUtil(getApplicationContext());
			updateApn();
			if (util != null)
			{
				if (shouldShowExitDialog(util))
				{
					if (!isFinishing())
					{
						mBaseDialog = util.showExitDialog(dialogBaseActivity, backPressedListener);
						util.minusCount("exit");
					}
				}
				else
				{
					exitByToast();
				}
			}
			else
			{
				exitByToast();
			}

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// First press shows a hint; a second press within TOASTLONG ms exits
	private void exitByToast()
	{

		// Example: presses at t and t+600 ms exit, while a second press at t+1500 ms shows the
		// hint again and restarts the window.
		if ((System.currentTimeMillis() - backKeytime) > TOASTLONG)
		{
			Toast.makeText(getApplicationContext(), R.string.common_exit_tip, Toast.LENGTH_SHORT).show();
			backKeytime = System.currentTimeMillis();
		}
		else
		{
			finish();
		}

	}

	// Switches a WAP access point back to its NET counterpart
	protected void updateApn()
	{
		// Mapping: cmwap becomes cmnet, 3gwap becomes 3gnet, uniwap becomes uninet. A switch
		// clears the setting in updateCurrentAPN, so later back presses skip it.
		if (AppSetting.isUpdateApn())
		{
			String mApn = NetApnUtils.get();

			if (Strings.equals("cmwap", mApn))
			{
				ContentResolver contentResolvers = getContentResolver();
				updateCurrentAPN(contentResolvers, "cmnet");
			}

			if (Strings.equals("3gwap", mApn))
			{
				ContentResolver contentResolvers = getContentResolver();
				updateCurrentAPN(contentResolvers, "3gnet");
			}

			if (Strings.equals("uniwap", mApn))
			{
				ContentResolver contentResolvers = getContentResolver();
				updateCurrentAPN(contentResolvers, "uninet");
			}
		}
	}

	private boolean shouldShowExitDialog(PullResourceUtil util)
	{
		return util.isShowable("exit") && util.handlerState("exit", getApplicationContext());
	}

	public void updateCurrentAPN(ContentResolver resolver, String newAPN)
	{
		AppSetting.setUpdateApn(false);
		NetApnUtils.updateCurrentAPN(resolver, newAPN);
		UserSetting.markupdateAPN(false);
	}

	public static int dip2px(Context context, float dpValue)
	{
		// Rounds to the nearest pixel by adding 0.5 before truncating: 9 dp at density 1.5 gives
		// 13.5 + 0.5 = 14 px.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	private void exitDialogAutoDimiss()
	{
		// Any earlier timer is cancelled first so only one dismissal is pending; the task
		// dismisses the dialog after showTime (5000 ms) if it is still showing.
		cancelTimer();
		timer = new Timer("AutoDismissExitDialog");
		TimerTask timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				if (mBaseDialog != null)
				{
					if (mBaseDialog.isShowing())
					{
						mBaseDialog.dismiss();
					}
				}
			}
		};
		timer.schedule(timerTask, showTime);
	}

	private void cancelTimer()
	{
		if (null != timer)
		{
			timer.cancel();
			timer = null;
		}
	}
}
