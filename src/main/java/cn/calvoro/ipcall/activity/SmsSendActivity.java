/*
 * Screen for composing and sending an SMS: recipients come from typed digits and from contact
 * chips added through the contact picker or the start helper, while content and a signature come
 * from two edit fields that show grey hint text. Each contact chip is stored in the recipient text
 * as a token ';###<id>;' covered by an image span showing the name, and its SmsPeople is kept in
 * smsPeopleMap under that id. On the send button, checkCanSend validates the fields, sendSms
 * rebuilds the recipient list from tokens plus plain numbers into mSms, and an SmsTask sends it.
 * On success the message is saved through DbSms and the form is reset.
 */
package cn.calvoro.ipcall.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.db.DbSms;
import cn.calvoro.ipcall.task.SmsTask;
import cn.calvoro.ipcall.util.DialogUtils;
import cn.calvoro.ipcall.util.ToastUtils;
import cn.calvoro.ipcall.util.UnitTransformUtil;
import cn.calvoro.ipcall.util.VerifyUtils;
import cn.calvoro.ipcall.vo.Sms;
import cn.calvoro.ipcall.vo.SmsPeople;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsSendActivity extends StatisticsActivity {
    
	/**
	 * Captured so the anonymous listeners and the chip span can reach the activity as a Context.
	 */
	private Context mContext=this;
  
    private EditText mSmsSendSmspeopleEdit;
    private Button mSmsSendSelectContact;
    private EditText mSmsSendContent;
    private EditText mSmsSendSign;
    private TextView mSmsSendSmsCount;
    private Button mSmsSendOk;
    
    private Button mSmsSendBacklist;
    
    

    /**
     * Request code for the contact picker; onActivityResult passes that result to getData.
     */
    public static final int REQUEST_CODE_CONTACT_SCREEN_ACTIVITY = 1;

    /**
     * Marker that, wrapped in semicolons around a digit id, forms a contact token; both
     * checkCanSend and sendSms match tokens with ';###[0-9]*;'.
     */
    private static final String SPAN_BEGIN="###";
    
    TextWatcher tongjiTextWatcher=new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Segment estimate is content length plus one plus signature length, divided by 70,
			// plus one; the signature counts only while it is black, not showing its grey hint.
			// Example: 100 content chars and a 10-char black signature give (100+1+10)/70+1 = 2,
			// shown as "100(2)"; 50 chars with the hint showing give 51/70+1 = 1, shown as "50".
			int num=mSmsSendContent.length();
			int signNum=0;
			if(mSmsSendSign.getTextColors().getDefaultColor()==Color.BLACK){
				signNum=mSmsSendSign.getText().length();
			}
			int smsCount=(num+1+signNum)/70+1;
			
			// The number shown is always the content length alone; the segment count is added in
			// brackets only when it is above one.
			String show=String.valueOf(mSmsSendContent.length());
			if(smsCount>1){
				show+="("+smsCount+")";
			}
			mSmsSendSmsCount.setText(show);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	View.OnClickListener onClickListener= new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.sms_send_select_contact:
				Intent intent=new Intent(mContext, ContactScreenActivity.class);
				// INTENT_TYPE 2 is passed to ContactScreenActivity; its result comes back to
				// onActivityResult under REQUEST_CODE_CONTACT_SCREEN_ACTIVITY.
				intent.putExtra("INTENT_TYPE", 2);
				startActivityForResult(intent, REQUEST_CODE_CONTACT_SCREEN_ACTIVITY);
				break;
			case R.id.sms_send_ok:
				// Null means every check passed; otherwise one message is shown, the one from the
				// last check that failed.
				String errInfo=checkCanSend();
				if(errInfo==null){
					sendSms();
				}else{
					ToastUtils.showShort(mContext,errInfo);
				}
				break;
			default:
				break;
			}
		}

	};
	/**
	 * Message object reused across sends: created once in onCreate, refilled by sendSms and
	 * written to DbSms after a successful send.
	 */
	Sms mSms;
	
	/**
	 * Opens this screen with one recipient prefilled; the Sms extra is unpacked by getData, which
	 * turns that person into a chip.
	 */
	public static void start(Context ctx, String name, String number, long cid) {
		Sms sms = new Sms();
		sms.setSmsPeople(new SmsPeople[]{new SmsPeople(cid,name,number)});
		Intent intent = new Intent(ctx, SmsSendActivity.class);
		intent.putExtra("INTENT_DATA_SMS",sms);
		ctx.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_send_activity);
		
		initView();

		// mSms must exist before any send; getData runs after initView because addSmsPeople writes
		// into the recipient field and reads its hint tag.
		mSms=new Sms();

		getData(getIntent());

	}

	/**
	 * Adds a chip for each SmsPeople in the Sms extra; a null intent, a missing extra or a null
	 * recipient array adds nothing. Used for both the launch intent and the picker result.
	 */
	private void getData(Intent data){
		if (data != null) {
			Sms sms = (Sms) data.getSerializableExtra("INTENT_DATA_SMS");
			if (sms != null) {
				if(sms.getSmsPeople()!=null){
					for(SmsPeople sp:sms.getSmsPeople()){
						addSmsPeople(sp);
					}
				}
			}
		}
	}



	
	/**
	 * Checks run in the order recipients, numbers, signature, content, each overwriting re, so the
	 * returned message comes from the last failing check and a content error outranks the rest.
	 */
	private String checkCanSend(){
		String re=null;
		String recipientText=mSmsSendSmspeopleEdit.getText().toString();
		if(recipientText==null||recipientText.trim().equals("")){
			re=getString(R.string.sms_send_err_to);
		}
		
		
		//提取手机号码
		boolean hasNum=false;
		//去掉系统联系人id
		String noPeoplestr=recipientText.replaceAll(";"+SPAN_BEGIN+"[0-9]*;", ";");
		//将非数字全部转换成;方便解析
		noPeoplestr=noPeoplestr.replaceAll("[^0-9]", ";");
		// Example: ' ;###42; 123,456' loses its token to become ' ; 123,456', then ';;;123;456',
		// which splits into three empty strings, '123' and '456'; the empties are skipped and each
		// number must pass VerifyUtils.checkPhone.
		String[] nums=noPeoplestr.split(";");
		for(String str:nums){
			if(str.length()==0){
				continue;
			}
			if(!VerifyUtils.checkPhone(str)){
				re=getString(R.string.sms_send_err_num);
			}
			if(str.length()>0){
				hasNum=true;
			}
		}
		
		// Chips alone are enough: the no-number error is set only when there is neither a plain
		// number nor a token marker.
		if(!hasNum&&recipientText.indexOf(SPAN_BEGIN)==-1){
			re=getString(R.string.sms_send_err_no_num);
		}
		
		//签名
		String sign=mSmsSendSign.getText().toString();
		// The signature fails when blank or still equal to its hint, which setEditTextInfo stored
		// as the field's tag.
		if(sign==null||sign.trim().equals("")||sign.equals(mSmsSendSign.getTag())){
			re=getString(R.string.sms_send_err_sign);
		}
		
		String content=mSmsSendContent.getText().toString();
		if(content==null||content.trim().equals("")){
			re=getString(R.string.sms_send_err_content);
		}
		return re;
		
	}
	/**
	 * Builds mSms from the form: contact chips first, in text order, then each plain number as its
	 * own SmsPeople; the cache string lists chip names and numbers separated by spaces. Any
	 * exception during the build shows a dialog, clears the recipients and the chip map, and sends
	 * nothing.
	 */
	private void sendSms(){
		try{
			String recipientText=mSmsSendSmspeopleEdit.getText().toString();
			List<SmsPeople> smsPeoplelist=new ArrayList<SmsPeople>();
			StringBuffer sbCacheSmsPeople=new StringBuffer();
			Pattern p = Pattern.compile(";"+SPAN_BEGIN+"[0-9]*;");   
			Matcher m = p.matcher(recipientText); 
			while(m.find()){
				if(!"".equals(m.group())){
					String token=m.group();
					// For ';###42;' the substring runs from index 4 to length-1, giving '42'; an
					// id missing from smsPeopleMap yields null, so getName throws and the catch
					// path runs, as does an empty id from ';###;'.
					SmsPeople sp=smsPeopleMap.get(Long.parseLong(token.substring(SPAN_BEGIN.length()+1, token.length()-1)));
					smsPeoplelist.add(sp);
					sbCacheSmsPeople.append(sp.getName());
					sbCacheSmsPeople.append(" ");
				}
			}
			
			//提取手机号码
			//去掉系统联系人id
			String noPeoplestr=recipientText.replaceAll(";"+SPAN_BEGIN+"[0-9]*;", ";");
			//将非数字全部转换成;方便解析
			noPeoplestr=noPeoplestr.replaceAll("[^0-9]", ";");
			String[] nums=noPeoplestr.split(";");

			for(int i=0;i<nums.length;i++){
				if(nums[i].trim().length()==0){
					continue;
				}
				// Plain numbers become SmsPeople built from the number alone; checkCanSend has
				// already run them through VerifyUtils.checkPhone.
				smsPeoplelist.add(new SmsPeople(nums[i]));
				sbCacheSmsPeople.append(nums[i]);
				sbCacheSmsPeople.append(" ");
			}
			
			mSms.setSmsPeople(smsPeoplelist.toArray(new SmsPeople[smsPeoplelist.size()]));
			mSms.setCacheSmsPeople(sbCacheSmsPeople.toString());
			mSms.setContent(mSmsSendContent.getText().toString());
			mSms.setSign(mSmsSendSign.getText().toString());
			
			Date date=new Date();
			mSms.setSendDate(date);
			DateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			mSms.setSendDateStr(sdf.format(date));
			
		}catch (Exception e) {
			new DialogUtils(mContext).setTitle("收件人异常").setMessage("收件人填写格式有误,请重新选择或输入")
			.showInfoDialog(new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clearing both keeps the recipient text and the chip map in step after a bad
                    // recipient list.
                    mSmsSendSmspeopleEdit.setText("");
                    smsPeopleMap.clear();
                }
            });
			return;
		}
		SmsTask smsTask=new SmsTask(mContext);
		// Only onSuccess records the message and resets the form; cancellation and IOException
		// just show a toast and leave the form as it is.
		smsTask.execute(mSms, new cn.calvoro.ipcall.task.SmsTask.Listener() {
			
			@Override
			public void onCancelled() {
				ToastUtils.showShort(mContext,R.string.canceled);
			}
			
			@Override
			public void onSuccess(String re) {
				ToastUtils.showShort(mContext,R.string.sms_send_ok_show);
				//记录到数据库
				DbSms dbSms=new DbSms(mContext);
				dbSms.add(mSms);
				
                // Hint texts are restored from the tags in grey, so the signature check and the
                // segment watcher treat the signature as unset again.
                mSmsSendSmspeopleEdit.setText((String)mSmsSendSmspeopleEdit.getTag());
                mSmsSendSmspeopleEdit.setTextColor(getResources().getColor(R.color.gray));
				mSmsSendContent.setText("");
				mSmsSendSign.setText((String)mSmsSendSign.getTag());
				mSmsSendSign.setTextColor(getResources().getColor(R.color.gray));
				mSmsSendContent.requestFocus();
				
				// After a successful send the screen opens SmsListActivity.
				startActivity(new Intent(mContext, SmsListActivity.class));
			}
			
			@Override
			public void onException(IOException e) {
				ToastUtils.showShort(mContext,R.string.net_exception);
			}
		});
	}

	/**
	 * Binds the views, installs the grey hints and connects the shared watcher and click listener;
	 * the watcher sits on both content and signature because both feed the segment count.
	 */
	private void initView(){
		mSmsSendSmspeopleEdit=(EditText)findViewById(R.id.sms_send_smspeople_edit);
		mSmsSendSelectContact=(Button)findViewById(R.id.sms_send_select_contact);
		mSmsSendContent=(EditText)findViewById(R.id.sms_send_content);
		mSmsSendSmsCount=(TextView)findViewById(R.id.sms_send_sms_count);
		mSmsSendSign=(EditText)findViewById(R.id.sms_send_sign);
		mSmsSendOk=(Button)findViewById(R.id.sms_send_ok);
		mSmsSendSmsCount.setText("0");
		
		mSmsSendBacklist=(Button)findViewById(R.id.sms_send_backlist);
		mSmsSendBacklist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, SmsListActivity.class));
			}
		});
		
		setEditTextInfo(mSmsSendSmspeopleEdit,getString(R.string.sms_send_to_info));
		setEditTextInfo(mSmsSendSign,getString(R.string.sms_send_sign_info));
		mSmsSendSign.addTextChangedListener(tongjiTextWatcher);
		mSmsSendContent.addTextChangedListener(tongjiTextWatcher);
		mSmsSendSelectContact.setOnClickListener(onClickListener);
		mSmsSendOk.setOnClickListener(onClickListener);
	}
	/**
	 * The field shows info in grey with info as its tag; on focus the exact hint is replaced by
	 * empty black text, and on focus loss an empty field gets the hint back in grey. Black text is
	 * what the segment watcher reads as a real signature.
	 */
	private void setEditTextInfo(final EditText edit,final String info){
		edit.setText(info);
		edit.setTextColor(getResources().getColor(R.color.gray));
		edit.setTag(info);
		edit.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					if(edit.getText().toString().equals(info)){
						edit.setText("");
						edit.setTextColor(Color.BLACK);
					}
				}else{
					if(edit.getText().toString().equals("")){
						edit.setText(info);
						edit.setTextColor(Color.GRAY);
					}
				}
			}
		});
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// The result code is not checked; getData copes with a null intent.
		case REQUEST_CODE_CONTACT_SCREEN_ACTIVITY:
			getData(data);
			break;
		}
	}

	/**
	 * Contacts by system id, filled by addSmsPeople and read by sendSms when resolving tokens; a
	 * repeated id replaces the earlier entry.
	 */
	Map<Long,SmsPeople> smsPeopleMap=new HashMap<Long,SmsPeople>();
	private void addSmsPeople(SmsPeople smsPeople){
		Editable et=mSmsSendSmspeopleEdit.getText();
		// If only the hint is shown, it is dropped before the first chip is appended.
		if(et.toString().equals(mSmsSendSmspeopleEdit.getTag())){
			et.clear();
		}
		//快捷方式放到尾部
		et.append(" ");
		// begin and end bracket only the token, not the leading space, so the span covers exactly
		// ';###<id>;'.
		int begin = et.length();
		et.append(";"+SPAN_BEGIN+smsPeople.getSystemId()+";");
        smsPeopleMap.put(smsPeople.getSystemId(), smsPeople);
		int end = et.length();
		
		// The whole text is copied into a new SpannableString and set back, then the cursor moves
		// to the end so typing continues after the chip.
		SpannableString msp=new SpannableString(et);
		String name=smsPeople.getName();
		PeopleImageSpan pis=new PeopleImageSpan(this.getResources().getDrawable(R.drawable.sms_people),name);
		msp.setSpan(pis, begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mSmsSendSmspeopleEdit.setText(msp);
		mSmsSendSmspeopleEdit.setSelection(msp.length());
	}

	
	
	/**
	 * Chip span: the drawable is sized to fit the padded name, and draw paints the drawable and
	 * then the name on the baseline.
	 */
	class PeopleImageSpan extends ImageSpan{
		
		int mY;
		String mName;
		Paint mPaint;
		public PeopleImageSpan(Drawable drawable,String name) {
			super(drawable);
			mName="  "+name+"  ";
			mPaint=new Paint();
			mPaint.setTextSize(UnitTransformUtil.dip2px(mContext, 17.0F));
			mPaint.setAntiAlias(true);
			mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			
			
			int textLength=(int)mPaint.measureText(mName);
			// Height is the font's ascent-to-descent span rounded up plus 5 pixels, and width is
			// the padded name's measured width, so longer names give wider chips.
			double hText=Math.ceil(mPaint.descent() - mPaint.ascent())+5;
			
			drawable.setBounds(0, 0, textLength, (int)hText);
		}
		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end,
				float x, int top, int y, int bottom, Paint paint) {
			super.draw(canvas, text, start, end, x, top, y, bottom, paint);
			// The name is drawn with mPaint at 17dp, antialiased, not with the field's paint,
			// matching the size used for the bounds.
			canvas.drawText(mName, x, y, mPaint);
		}
		
	}
}
