/*
 * Lets the user turn a call-handling setting on ("1") or off ("0") with two radio buttons, stored
 * through UserSetting. The buttons and a tip line reflect the stored value at start. Confirming
 * saves the choice, refreshes the tip and closes the screen with a success toast.
 */
package cn.calvoro.ipcall.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.util.Strings;

/**
 * 呼叫处理设置
 */

public class CallHandleActivity extends StatisticsActivity{

	/**
	 * Read once when the activity object is created; if no button is checked at confirm time, this
	 * stored value is what gets saved again.
	 */
	String mChoice = UserSetting.getCallHandle();//从本地取得用户的选择

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.call_handle_activity);
		initButton();//初始化按钮
		checkBusinessHandle();//显示当前设置
	}
	
	private void initButton(){
		Button back = (Button) findViewById(R.id.call_handle_back);
		backHandle(back);//后退键监听
		Button ok = (Button) findViewById(R.id.call_handle_btn);//确定按键
		RadioButton open = (RadioButton)findViewById(R.id.call_open);//开启
		RadioButton close = (RadioButton)findViewById(R.id.call_close);//关闭
		String s = UserSetting.getCallHandle();
		// Any stored value other than "1" or "0" leaves both buttons unchecked.
		if(s.equals("1")){

			open.setChecked(true);
			close.setChecked(false);

		}else if(s.equals("0")){

			open.setChecked(false);
			close.setChecked(true);

		}
		buttonListener(ok);
	}
	
	private void backHandle(Button back){
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void buttonListener(Button ok){
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getBusinessListener();//确认并保存设置
			}
		});
	}

	private void getBusinessListener(){
		RadioGroup radioGroup=(RadioGroup)findViewById(R.id.call_handle_menu);//相当于工厂（管理者）
		RadioButton open=(RadioButton)findViewById(R.id.call_open);
		RadioButton close=(RadioButton)findViewById(R.id.call_close);		
		// getCheckedRadioButtonId returns -1 when nothing is checked, which matches neither
		// button.
		int buttonId=radioGroup.getCheckedRadioButtonId();//设置呼叫处理-1|0
		if(buttonId==open.getId()){
			mChoice="1";//开启
		}else if(buttonId==close.getId()){
			mChoice="0";//屏蔽
		}
		// Saving and closing happen only for "1" or "0"; with any other value the confirm button
		// does nothing.
		if(Strings.equals(mChoice,"1")||Strings.equals(mChoice,"0")){//如果选择设置呼叫处理
		    UserSetting.setCallHandle(mChoice);//把选择的结果以参数存入本地
			if(Strings.equals("1",mChoice)){
			}else{
				if(Strings.equals("0",mChoice)){
				}
			}
			checkBusinessHandle();
			modified();
		}	
	}

	private void modified(){
		// The toast uses this activity as its context and still appears after finish.
		finish();
		Toast.makeText(this, R.string.set_success, Toast.LENGTH_SHORT).show();
	}
	
	private void checkBusinessHandle(){//得到功能的配置参数
		TextView tipText = (TextView)findViewById(R.id.call_handle_tip);
		String stateText = null;
		// "1" and "0" map to the on and off texts; anything else shows the not-set text after the
		// tip prefix.
		String s = UserSetting.getCallHandle();
		if(s.equals("1")){

			stateText =  getString(R.string.call_handle_open);

		}else if(s.equals("0")){

			stateText = getString(R.string.call_handle_close);

		}else{
			stateText= getString(R.string.business_no_set);	
		}
		tipText.setText(getString(R.string.business_text_show_tip)+" "+stateText);
	}
}
