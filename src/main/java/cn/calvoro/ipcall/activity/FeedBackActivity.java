/*
 * Opens the Umeng feedback screen and then finishes itself, so only the SDK's screen remains. The
 * listener is registered before the SDK opens. When the user submits, it attaches the bound number
 * as the "phone" contact field and the user id as the "uid" remark.
 */
package cn.calvoro.ipcall.activity;

import android.app.Activity;
import android.os.Bundle;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.setting.UserSetting;

import com.umeng.fb.UMFeedbackService;
import com.umeng.fb.util.FeedBackListener;

import java.util.HashMap;
import java.util.Map;

public class FeedBackActivity extends StatisticsActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_back_activity);
		addInfo();
		UMFeedbackService.setGoBackButtonVisible();
		UMFeedbackService.openUmengFeedbackSDK(this);
		finish();

	}

	private void addInfo()
	{
		FeedBackListener mFeedBackListener = new FeedBackListener()
		{

			@Override
			public void onSubmitFB(Activity activity)
			{
				String bindnum = UserSetting.getBindnum();
				String uid = UserSetting.getUid();

				Map<String, String> contactMap = new HashMap<String, String>();
				contactMap.put("phone", bindnum);
				UMFeedbackService.setContactMap(contactMap);

				Map<String, String> remarkMap = new HashMap<String, String>();
				remarkMap.put("uid", uid);
				UMFeedbackService.setRemarkMap(remarkMap);
			}

			@Override
			public void onResetFB(Activity activity, Map<String, String> contactMap, Map<String, String> remarkMap)
			{

			}

		};
		UMFeedbackService.setFeedBackListener(mFeedBackListener);
	}
}
