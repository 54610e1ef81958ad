/*
 * Shows an about screen whose controls are all wired in initView after the layout is set. The back
 * button closes the screen. One row copies a fixed number to the clipboard and confirms it with a
 * dialog. Another row dials the configured service number, and a label shows the app version.
 */
package cn.calvoro.ipcall.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.main.BuildConfig;
import cn.calvoro.ipcall.setting.AppSetting;
import cn.calvoro.ipcall.util.Exceptions;

public class AboutUsActivity extends StatisticsActivity{
	TextView AboutTextView; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_us_activity);
		initView();
		
	}
	
	/**
	 * Every handler looks up its view with findViewById, so this must run after setContentView.
	 */
	void initView(){
		serviceBtnHandle();
		qqBtnHandle();
		backHandle();
		versionInit();
	}
	
	private void versionInit() {
		TextView version = (TextView) findViewById(R.id.about_us_logo_text2);
		String mVersion = BuildConfig.getAppVer();
		// The version text gets the suffix "版" appended, so a version string of 2.1 displays as
		// 2.1版.
		version.setText(mVersion+"版");
	}

	void backHandle(){
		Button back = (Button) findViewById(R.id.about_us_back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AboutUsActivity.this.finish();
			}
		});
    }
	
	private void qqBtnHandle() {
		LinearLayout mQQ = (LinearLayout) findViewById(R.id.about_us_qq_layout);
		mQQ.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				copyText(AboutUsActivity.this ,  "4000000000");
				// The dialog's yes handler does nothing, so it only confirms that the copy
				// happened.
				new BaseDialog.Builder(AboutUsActivity.this)
				.setTitle("IPCall")
				.setMessage("您已复制该QQ号码！")
				.setYesListener(new BaseDialog.YesListener() {
					public void doYes() {
						
					}
				})
				.setNoCancel(true)
				.show();
			}
		});
	}

	@SuppressWarnings("deprecation")
	public static void copyText(Context context ,String text){
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setText(text);
	}
	private void serviceBtnHandle() {
		LinearLayout mService = (LinearLayout) findViewById(R.id.about_us_service_layout);
		mService.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String num = AppSetting.getServiceCall();
				if (num != null) {
					try {
						// A number shorter than eight characters places no call, so a seven-digit
						// value is silently ignored.
						if(num.length()>=8){
							//Call The Service Number
							Intent phoneIntent = new Intent(Intent.ACTION_CALL,(Uri.parse("tel:" + num)));
							startActivity(phoneIntent);
						}
					} catch (Exception e) {
						// Any failure starting the call, such as a missing call permission, is
						// swallowed, so the tap just does nothing.
						Exceptions.ignore(e);
					}
				}
			}
		});
	}
	
}
