/*
 * Lets the user compose an invitation SMS for several recipients and sends it to each of them.
 * Recipients enter the recipient box either as typed digits or as chips. addSmsPeople appends a
 * hidden token ';###<number>;' covered by an image span that draws the person's name, and keeps
 * the person in smsPeopleMap under that number. checkCanSend, sendSms and sendcheckBoxMap all
 * parse the box the same way: they first pull out the tokens, then split what remains on every
 * non-digit. Chips come from start()'s intent extra at creation and from ContactScreenActivity's
 * result, both read through getData. After the messages go out, the numbers are handed to
 * RecommendTask.
 */
package cn.calvoro.ipcall.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.task.RecommendTask;
import cn.calvoro.ipcall.util.ToastUtils;
import cn.calvoro.ipcall.util.UnitTransformUtil;
import cn.calvoro.ipcall.util.VerifyUtils;
import cn.calvoro.ipcall.vo.Sms;
import cn.calvoro.ipcall.vo.SmsPeople;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 短信邀请
 */
public class RecommendBookingActivity extends StatisticsActivity {
	/**
	 * Request code for the contact picker; onActivityResult only reads results that carry it.
	 */
	public static final int REQUEST_CODE_CONTACT_SCREEN_ACTIVITY = 1;

	/**
	 * Marker that follows the leading ';' of each chip token; the number runs from after it up to
	 * the closing ';'.
	 */
	static final String SPAN_BEGIN = "###";
	Sms mSms;

	private Context context = this;

	private EditText recommend_send_smspeople_edit;
	private Button recommend_send_select_contact;
	private EditText recommend_send_content;
	private TextView recommend_send_sms_count;
	private Button recommend_send_ok;
	private Button recommend_back;

	String[] recommendlist;
    RecommendTask mRecommendTask = null;

	/**
	 * 推荐预约页面的返回按钮操作
	 */
	View.OnClickListener backhhandle=new View.OnClickListener(){
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * 选择联系人与短信发送
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.recommend_send_select_contact:
				// Hands the picker the recipients now in the box, built by sendcheckBoxMap, under
				// 'checkBox', together with INTENT_TYPE 2; the answer comes back through
				// onActivityResult.
				Intent intent = new Intent(context, ContactScreenActivity.class);
				intent.putExtra("INTENT_TYPE", 2);

				Sms sms = new Sms();
				List<SmsPeople> list = sendcheckBoxMap();
				sms.setSmsPeople(list.toArray(new SmsPeople[list.size()]));
				intent.putExtra("checkBox", sms);
				startActivityForResult(intent, REQUEST_CODE_CONTACT_SCREEN_ACTIVITY);
				break;
			case R.id.recommend_send_ok:
				// Sending happens only when checkCanSend returns null; otherwise its message is
				// shown as a short toast.
				String errInfo = checkCanSend();
				if (errInfo == null) {
					sendSms();
				} else {
					ToastUtils.showShort(context, errInfo);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 转发到此页面
	 */
	public static void start(Context ctx, String name, String number, long cid) {
		// Several numbers in one string are separated by ';', and each becomes its own recipient
		// with the same cid and name, e.g. "138;139" gives two people; an empty string still
		// yields one person with an empty number.
		String[] numbers = number.split(";");
		Sms sms = new Sms();
		SmsPeople[] people = new SmsPeople[numbers.length];
		for (int i = 0; i < people.length; i++) {
			people[i] = new SmsPeople(cid, name, numbers[i]);
		}
		sms.setSmsPeople(people);
		Intent intent = new Intent(ctx, RecommendBookingActivity.class);
		intent.putExtra("INTENT_DATA_SMS", sms);
		ctx.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend_booking_activity);
		// initView must run before getData, because getData appends chips to the recipient box
		// that initView looks up.
		initView();
		mSms = new Sms();
		getData(getIntent());
	}

	/**
	 * 检查收件人号码，可以发送时返回 null，否则返回错误信息
	 */
	private String checkCanSend() {
		String re = null;
		String recipientText = recommend_send_smspeople_edit.getText().toString();
		if (recipientText == null || recipientText.trim().equals("")) {
			re = "收件人不能为空";
		}

		// Chip tokens become plain separators, then every non-digit does too, so only typed
		// numbers are left. For example ' ;###13800000000; 139 1234' becomes ';;;139;1234' and
		// splits into '', '', '', '139', '1234'; the empty pieces are skipped below.
		String[] nums = recipientText.replaceAll(";###[0-9]*;", ";").replaceAll("[^0-9]", ";").split(";");

		boolean hasNum = false;
		for (String str : nums) {
			if (str.length() != 0) {
				if (!VerifyUtils.checkPhone(str)) {
					re = "号码错误";
				}
				if (str.length() > 0) {
					hasNum = true;
				}

			}

		}
		// Each failing check overwrites re, so the last one decides the message. A box holding
		// chips but no typed digits passes because the marker is still in the text, while the hint
		// text has neither digits nor marker and ends here.
		if (!hasNum && recipientText.indexOf(SPAN_BEGIN) == -1)
			re = "没有号码";// no people

		return re;
	}

	/**
	 * 发送短信
	 */
	private void sendSms() {
		String recipientText = recommend_send_smspeople_edit.getText().toString();

		List<SmsPeople> smsPeoplelist = new ArrayList<SmsPeople>();
		StringBuffer sbCacheSmsPeople = new StringBuffer();
		Pattern p = Pattern.compile(";###[0-9]*;");
		Matcher m = p.matcher(recipientText);

		// Chips are collected first, in text order; sbCacheSmsPeople gathers their names and then
		// the typed numbers, separated by spaces.
		while (m.find()) {

			if (!"".equals(m.group())) {
				String token = m.group();
				// Skips the ';###' prefix and drops the closing ';', so ';###13800000000;' yields
				// '13800000000'.
				String number = token.substring(SPAN_BEGIN.length() + 1, token.length() - 1);
				System.out.println(number);
				// Looks up the person stored by addSmsPeople under this number; a token typed by
				// hand goes to the number it holds.
				SmsPeople sp = smsPeopleMap.get(number);
				if (sp == null)
					sp = new SmsPeople(number);
				smsPeoplelist.add(sp);
				sbCacheSmsPeople.append(sp.getName());
				sbCacheSmsPeople.append(" ");
			}
		}

		String[] nums = recipientText.replaceAll(";###[0-9]*;", ";").replaceAll("[^0-9]", ";").split(";");

		String strMessage = recommend_send_content.getText().toString();

		// Typed numbers are added after the chips; a number present both as a chip and as typed
		// text is listed, and sent to, twice.
		for (int i = 0; i < nums.length; i++)
			if (nums[i].trim().length() != 0) {
				smsPeoplelist.add(new SmsPeople(nums[i]));
				sbCacheSmsPeople.append(nums[i]);
				sbCacheSmsPeople.append(" ");
			}

		Toast.makeText(getApplicationContext(), "--总计发送给" + smsPeoplelist.size() + "个联系人", Toast.LENGTH_LONG).show();

		recommendlist=new String[smsPeoplelist.size()];

		for (int i = 0; i < smsPeoplelist.size(); i++) {
			try {
				recommendlist[i]= smsPeoplelist.get(i).getNum();
				Toast.makeText(getApplicationContext(), "正在向" + smsPeoplelist.get(i).getNum() + "发送", Toast.LENGTH_LONG)
						.show();
				SmsManager sms = SmsManager.getDefault();
				// A broadcast PendingIntent wrapping an empty intent with request code 0 is passed
				// as the sent-status callback.
				PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(), 0);
				sms.sendTextMessage(smsPeoplelist.get(i).getNum(), null, strMessage, pi, null);
			} catch (Exception e) {
				ToastUtils.showLong(context, "向发送" + smsPeoplelist.get(i).getNum() + "失败");
				return;
			}
			Toast.makeText(getApplicationContext(), "向" + smsPeoplelist.get(i).getNum() + "发送操作完毕", Toast.LENGTH_LONG)
					.show();
		}
		if (recommendlist != null) {
			// recommendlist holds every recipient's number in send order.
			startRecommendTask(recommendlist);
		}
	}

	/**
	 * 发送短信页面的初始化
	 */
	private void initView() {
		backHandle();
		recommend_send_smspeople_edit = (EditText) findViewById(R.id.recommend_send_smspeople_edit);
		recommend_send_select_contact = (Button) findViewById(R.id.recommend_send_select_contact);
		recommend_send_content = (EditText) findViewById(R.id.recommend_send_content);
		recommend_send_sms_count = (TextView) findViewById(R.id.recommend_send_sms_count);
		recommend_send_ok = (Button) findViewById(R.id.recommend_send_ok);
		recommend_back= (Button) findViewById(R.id.show_number_back);

		// The counter starts at this fixed value; once the message text changes it shows the
		// message length in characters.
		recommend_send_sms_count.setText("43");
		setEditTextInfo(recommend_send_smspeople_edit, "多个联系人之间请用空格隔开");
		recommend_send_content.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				recommend_send_sms_count.setText(String.valueOf(s.length()));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		recommend_send_select_contact.setOnClickListener(onClickListener);
		recommend_send_ok.setOnClickListener(onClickListener);
		recommend_back.setOnClickListener(backhhandle);

	}

	/**
	 * 返回按钮
	 */
	void backHandle() {
		Button back = (Button) findViewById(R.id.show_number_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 设置输入框的提示文字，获得焦点时清除，失去焦点且为空时恢复
	 */
	private void setEditTextInfo(final EditText edit, final String info) {
		// The hint is real text rather than a hint attribute, and is kept as the view's tag so
		// addSmsPeople can tell it apart from entered recipients. Gaining focus clears it only
		// while it is unchanged, and losing focus restores it only when the box is empty.
		edit.setText(info);
		edit.setTextColor(getResources().getColor(R.color.gray));
		edit.setTag(info);
		edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (edit.getText().toString().equals(info)) {
						edit.setText("");
						edit.setTextColor(Color.BLACK);
					}

				} else {
					if (edit.getText().toString().equals("")) {
						edit.setText(info);
						edit.setTextColor(Color.GRAY);
					}

				}

			}
		});
	}

	/**
	 * 选中联系人->复选框
	 */
	private List<SmsPeople> sendcheckBoxMap() {
		// Parses the box like sendSms, except that a token with no person in smsPeopleMap is
		// dropped rather than treated as a number; typed numbers become people holding only a
		// number.
		String recipientText = recommend_send_smspeople_edit.getText().toString();

		List<SmsPeople> smsPeoplelist = new ArrayList<SmsPeople>();
		Pattern p = Pattern.compile(";###[0-9]*;");
		Matcher m = p.matcher(recipientText);

		while (m.find()) {

			if (!"".equals(m.group())) {
				String token = m.group();
				String number = token.substring(SPAN_BEGIN.length() + 1, token.length() - 1);
				SmsPeople sp = smsPeopleMap.get(number);
				if (sp != null)
					smsPeoplelist.add(sp);

			}

		}

		String[] nums = recipientText.replaceAll(";###[0-9]*;", ";").replaceAll("[^0-9]", ";").split(";");
		for (int i = 0; i < nums.length; i++)
			if (nums[i].trim().length() != 0) {
				smsPeoplelist.add(new SmsPeople(nums[i]));
			}
		return smsPeoplelist;
	}

	/**
	 * Chip people keyed by number, filled by addSmsPeople. A second person with the same number
	 * replaces the first, and entries stay after their chip is deleted from the text.
	 */
	Map<String, SmsPeople> smsPeopleMap = new HashMap<String, SmsPeople>();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The picker's result is read whatever the resultCode; getData ignores a null intent or
		// one without INTENT_DATA_SMS, so an empty result leaves the box as it was.
		switch (requestCode) {
		case REQUEST_CODE_CONTACT_SCREEN_ACTIVITY:
			getData(data);
			break;

		}
	}

	protected void startRecommendTask(String[] recommendlist){
		mRecommendTask = new RecommendTask(this).execute(recommendlist,new RecommendTask.Listener(){

			@Override
			public void onCancelled() {

			}

			@Override
			public void onSuccess() {

			}

			@Override
			public Sms getSms() {
				return null;
			}

			@Override
			public void onException(IOException e) {

			}
		});
	}

	/**
	 * 读取数据
	 */
	private void getData(Intent data) {
		if (data != null) {
			Sms sms = (Sms) data.getSerializableExtra("INTENT_DATA_SMS");
			if (sms != null && sms.getSmsPeople() != null) {
				// A non-empty list replaces the box's contents rather than adding to them;
				// smsPeopleMap is not cleared.
				recommend_send_smspeople_edit.setText("");
				for (SmsPeople sp : sms.getSmsPeople()) {
					addSmsPeople(sp);
				}

			}
		}
	}

	/**
	 * 联系人名字的添加
	 */
	private void addSmsPeople(SmsPeople smsPeople) {
		Editable et = recommend_send_smspeople_edit.getText();
		// When the box still holds the hint text, it is cleared before the first chip is added.
		if (et.toString().equals(recommend_send_smspeople_edit.getTag())) {
			et.clear();
		}
		// The space separates chips; begin is taken after it so the span covers only the token.
		et.append(" ");

		int begin = et.length();

		et.append(";" + SPAN_BEGIN + smsPeople.getNum() + ";");

		smsPeopleMap.put(smsPeople.getNum(), smsPeople);

		int end = et.length();

		// Copying the Editable into a SpannableString keeps the spans of earlier chips, so setText
		// with the copy redraws all of them.
		SpannableString msp = new SpannableString(et);

		String name = smsPeople.getName();

		PeopleImageSpan pis = new PeopleImageSpan(getResources().getDrawable(R.drawable.sms_people), name);

		msp.setSpan(pis, begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		recommend_send_smspeople_edit.setText(msp);
		recommend_send_smspeople_edit.setSingleLine(false);
		// Puts the cursor after the new chip so typing continues at the end.
		recommend_send_smspeople_edit.setSelection(msp.length());
	}

	/**
	 * Draws a chip: the drawable is stretched to the padded name's width and to the text height,
	 * and the name is painted over it.
	 */
	class PeopleImageSpan extends ImageSpan {
		Paint mPaint;
		int mY;
		String mName;

		public PeopleImageSpan(Drawable d, String name) {
			super(d);

			mName = "  " + name + "  ";

			mPaint = new Paint();
			mPaint.setTextSize(UnitTransformUtil.dip2px(context, 17));
			mPaint.setAntiAlias(true);
			mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

			int textLength = (int) mPaint.measureText(mName);
			// Height is the font's ascent-to-descent span rounded up, plus 5 px.
			double hText = Math.ceil(mPaint.descent() - mPaint.ascent()) + 5;

			d.setBounds(0, 0, textLength, (int) hText);
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
				Paint paint) {

			super.draw(canvas, text, start, end, x, top, y, bottom, paint);
			// The name is drawn with the span's own 17dip paint at baseline y, not with the paint
			// passed in.
			canvas.drawText(mName, x, y, mPaint);
		}
	}
}
