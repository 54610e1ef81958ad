/*
 * The activity builds a recipient list and sends one recommendation text message to each
 * recipient. Chosen contacts arrive as a serialized Sms in an Intent and are written into the
 * recipient field as ";###number;" tokens. Each token is covered by an image span that shows the
 * person's name, and smsPeopleMap links each number back to its person. Digits typed outside
 * tokens count as extra recipients. Tapping send runs checkCanSend first, then sendSms, which
 * sends through SmsManager and passes the numbers to RecommendTask.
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
import android.text.SpannableString;
import android.text.Spanned;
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
 * 短信推荐
 */
public class RecommendActivity extends StatisticsActivity
{

	private Context mContext = this;
	private Button recommend_back;
	
	private EditText recommend_send_smspeople_edit;
	private Button recommend_send_select_contact;
	private EditText recommend_send_content;
	private TextView recommend_send_sms_count;
	
	private Button recommend_send_ok;

	/**
	 * Holds the last Sms read by getData and stays null if no Intent carried one; getSmsbypeople
	 * overwrites its people before the contact picker opens.
	 */
	Sms mSms;
	
	public static void start(Context ctx, String name, String number, long cid)
	{
		// Several numbers for one contact are joined by ";", so "138;139" becomes two SmsPeople
		// that share cid and name.
		String[] numbers = number.split(";");
		Sms sms = new Sms();
		SmsPeople[] people = new SmsPeople[numbers.length];
		
		for (int i = 0; i < people.length; i++)
		{
			people[i] = new SmsPeople(cid, name, numbers[i]);
		}
		
		sms.setSmsPeople(people);
		
		Intent intent = new Intent(ctx, RecommendActivity.class);
		intent.putExtra("INTENT_DATA_SMS", sms);
		
		ctx.startActivity(intent);
	}
	
	/**
	 * 短信推荐list
	 */
	String[] recommendlist;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend_activity);
		
		initView();
		getData(getIntent());
		
	}
	
	/**
	 * 校验发送
	 * 
	 * @return 错误信息，可以发送时为 null
	 */
	private String checkCanSend()
	{
		String re = null;
		String recipientText = recommend_send_smspeople_edit.getText().toString();
		// Each later failing check overwrites re, so the last failure found is the message the
		// user sees.
		if (recipientText == null || recipientText.trim().equals(""))
		{
			re = "收件人不能为空";
		}
		
		// Tokens are first collapsed to ";" and then every non-digit becomes ";", leaving only
		// loose digit runs. For example, " ;###138; 139 12" becomes ";;;139;12", which splits into
		// "", "", "", "139" and "12", and only the non-empty pieces are checked.
		String[] nums = recipientText.replaceAll(";"+SPAN_BEGIN+"[0-9]*;", ";").replaceAll("[^0-9]", ";").split(";");
		
		boolean hasNum = false;
		for (String str : nums)
		{
			if (str.length() == 0)
				continue;
			
			if (!VerifyUtils.checkPhone(str))
			{
				re = "号码错误";
			}
			
			if(str.length() > 0)
			{
				hasNum = true;
			}
		}
		
		// Having a token anywhere counts as having a recipient even when no loose number was
		// typed. The gray placeholder text has no digits and no marker, so sending from an
		// untouched field ends here.
		if (!hasNum && recipientText.indexOf(SPAN_BEGIN) == -1)
		{
			re = "没有号码";
		}
		
		return re;
	}
	
	/**
	 * 发送推荐短信
	 */
	private void sendSms()
	{
		String recipientText = recommend_send_smspeople_edit.getText().toString();
		List<SmsPeople> smsPeoplelist = new ArrayList<SmsPeople>();
		
		StringBuffer sbCacheSmsPeople = new StringBuffer();
		
		//查询   ;###xxxxx;
		Pattern p = Pattern.compile(";"+SPAN_BEGIN+"[0-9]*;");
		Matcher m = p.matcher(recipientText);
		while (m.find())
		{//利用group方法取出所有找到的子串，并进行循环
			if (!"".equals(m.group()))
			{
				String token = m.group();
				
				// The substring skips the leading ";" plus the three marker characters and drops
				// the trailing ";", so ";###138;" yields "138".
				String number = token.substring(SPAN_BEGIN.length()+1, token.length()-1);
				
				System.out.println(number);
				
				// A token with no person behind it (the screen was made again, or the token was
				// typed) goes to the number it holds.
				SmsPeople sp = smsPeopleMap.get(number);
				if (sp == null)
					sp = new SmsPeople(number);
				
				smsPeoplelist.add(sp);
				
				sbCacheSmsPeople.append(sp.getName());
				sbCacheSmsPeople.append(" ");
			}
		}
		
		// Uses the same split as checkCanSend, so the loose numbers sent are exactly the ones that
		// were validated.
		String[] nums = recipientText.replaceAll(";"+SPAN_BEGIN+"[0-9]*;", ";").replaceAll("[^0-9]", ";").split(";");
		
		String strMessage = recommend_send_content.getText().toString();
		
		for (int i = 0; i < nums.length; i++)
		{
			if(nums[i].trim().length() == 0)
			{
				continue;
			}
			
			smsPeoplelist.add(new SmsPeople(nums[i]));
			
			sbCacheSmsPeople.append(nums[i]);
			sbCacheSmsPeople.append(" ");
		}
		
		Toast.makeText(
				getApplicationContext(), 
				"--" + "总计发送给" + smsPeoplelist.size() + "个联系人", 
				Toast.LENGTH_LONG).show();
		
		// Numbers are stored in send order, with token recipients first and then loose numbers,
		// and this array is what RecommendTask receives.
		recommendlist = new String[smsPeoplelist.size()];
		for (int i = 0; i < smsPeoplelist.size(); i++)
		{
			try {
				
				recommendlist[i] = smsPeoplelist.get(i).getNum();
				
				Toast.makeText(
				getApplicationContext(), 
				"正在向" + smsPeoplelist.get(i).getNum() + "发送", 
				Toast.LENGTH_LONG).show();
				
				
				SmsManager sms = SmsManager.getDefault();
				// The sent-status broadcast wraps an empty Intent with request code 0.
				PendingIntent pi = PendingIntent.getBroadcast( this, 0, new Intent(), 0);
				sms.sendTextMessage(smsPeoplelist.get(i).getNum(), null, strMessage, pi, null);
				
			} catch (Exception e) {
				// Any failure stops the loop, so later recipients get no message and RecommendTask
				// is not started.
				ToastUtils.showLong(mContext, "向发送" + smsPeoplelist.get(i).getNum() + "失败");
				return;
			}
			Toast.makeText(
					getApplicationContext(), 
					"向" + smsPeoplelist.get(i).getNum() + "发送操作完毕", 
					Toast.LENGTH_LONG).show();
		}
		
		if (recommendlist != null)
		{
			startRecommendTask(recommendlist);
		}
		
	}
	
	View.OnClickListener backhhandle = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			finish();
		}
	};
	

	View.OnClickListener onClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.recommend_send_select_contact:
				Intent intent = new Intent(mContext, ContactCallOrSmsToFriendActivity.class);
				intent.putExtra("INTENT_TYPE", 2);
				// Passes the current recipients so the picker can show them. The value is null
				// when the screen started without an Sms, because getSmsbypeople returns mSms.
				intent.putExtra("select_number_people", getSmsbypeople());
				startActivityForResult(intent, REQUEST_CODE_CONTACT_SCREEN_ACTIVITY);
				break;
			case R.id.recommend_send_ok:

				String err = checkCanSend();
				if(err == null)
				{
					sendSms();
				}
				else
				{
					ToastUtils.showShort(mContext, err);
				}
				break;

			default:
				break;
			}
			
		}
	};
	
	public static final int REQUEST_CODE_CONTACT_SCREEN_ACTIVITY = 1;

	
	private void initView()
	{
		backHandle();
		
		recommend_send_smspeople_edit = (EditText) findViewById(R.id.recommend_send_smspeople_edit);
		
		recommend_send_select_contact = (Button) findViewById(R.id.recommend_send_select_contact);
		
		recommend_send_content = (EditText) findViewById(R.id.recommend_send_content);
		recommend_send_sms_count = (TextView) findViewById(R.id.recommend_send_sms_count);
		
		recommend_send_ok = (Button) findViewById(R.id.recommend_send_ok);
		recommend_back = (Button) findViewById(R.id.show_number_back);
		recommend_send_sms_count.setText("43");
		
		setEditTextInfo(recommend_send_smspeople_edit, "多个联系人之间请用空格隔开");
		
		recommend_send_content.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

				// The counter shows the message's character count after every edit.
				recommend_send_sms_count.setText(s.length() + "");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});

		recommend_send_select_contact.setOnClickListener(onClickListener);
		recommend_send_ok.setOnClickListener(onClickListener);
		// This replaces the listener that backHandle set on the same button; both listeners only
		// finish the activity.
		recommend_back.setOnClickListener(backhhandle);

	}
	
	void backHandle(){
		
		Button back = (Button) findViewById(R.id.show_number_back);
		
		back.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				RecommendActivity.this.finish();
			}
		});
	}
	
	
	private void setEditTextInfo(final EditText edit,final String  info)
	{
		
		// The hint is real text kept in the tag. Gaining focus clears it, and losing focus while
		// empty restores it. addSmsPeople compares against the same tag to drop the hint before it
		// appends a contact.
		edit.setText(info);
		edit.setTextColor(getResources().getColor(R.color.gray));

		edit.setTag(info);
		edit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					if(edit.getText().toString().equals(info))
					{
						edit.setText("");
						edit.setTextColor(Color.BLACK);
					}					
				}
				else
				{
					if(edit.getText().toString().equals(""))
					{
						edit.setText(info);
						edit.setTextColor(Color.GRAY);
					}
				}
			}
		});
	}
	
	private Sms getSmsbypeople()
	{
		List<SmsPeople> list = sendcheckBoxMap();
		SmsPeople[] people = new SmsPeople[list.size()];
		for (int i = 0; i < people.length; i++)
		{
			// Each person is copied with system id, name and number, so the Sms handed to the
			// picker mirrors the field as it stands.
			people[i] = new SmsPeople(list.get(i).getSystemId(),list.get(i).getName(),list.get(i).getNum());
			System.out.println("asdf" + people[i].toString());
		}
		
		if(mSms != null)
			mSms.setSmsPeople(people);
		
		return mSms;
	}
	
	private List<SmsPeople> sendcheckBoxMap() {

		String recipientText = recommend_send_smspeople_edit.getText().toString();
		List<SmsPeople> smsPeoplelist = new ArrayList<SmsPeople>();
		
		//查询   ;###xxxxx;
		Pattern p = Pattern.compile(";"+SPAN_BEGIN+"[0-9]*;");
		Matcher m = p.matcher(recipientText);
		while(m.find())
		{//利用group方法取出所有找到的子串，并进行循环
			if(!"".equals(m.group()))
			{
				String token = m.group();
				
				String number = token.substring(SPAN_BEGIN.length()+1, token.length()-1);
				
				// Unlike sendSms, a token with no entry in smsPeopleMap is dropped here instead of
				// being turned into a bare number.
				SmsPeople sp = smsPeopleMap.get(number);
				
				if(sp != null)
					smsPeoplelist.add(sp);
			}
		}
		
		String[] nums = recipientText.replaceAll(";"+SPAN_BEGIN+"[0-9]*;", ";").replaceAll("[^0-9]", ";").split(";");
		for (int i = 0; i < nums.length; i++)
		{
			if(nums[i].trim().length() == 0)
			{
				continue;
			}
			
			smsPeoplelist.add(new SmsPeople(nums[i]));
		}
		
		return smsPeoplelist;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		case REQUEST_CODE_CONTACT_SCREEN_ACTIVITY:
			// Runs whatever the result code is; getData ignores a null Intent, so the field stays
			// as it was when nothing comes back.
			getData(data);
			break;
		default:
			break;
		}
	}
	
	
	
	protected void startRecommendTask(String[] recommendlist)
	{
		// Cancelling a running task first keeps at most one RecommendTask in mRecommendTask.
		cancelRecommendTask();

		mRecommendTask = new RecommendTask(this).execute(recommendlist,new RecommendTask.Listener()
		{

			@Override
			public void onSuccess()
			{
				
			}

			@Override
			public void onException(IOException e)
			{
			}

			@Override
			public void onCancelled()
			{
				cancelRecommendTask();
			}

			@Override
			public Sms getSms()
			{
				return null;
			}
		});

	}

	private void cancelRecommendTask()
	{
		// A task that has already finished is not running, so it stays referenced until the next
		// start replaces it.
		if (mRecommendTask != null && mRecommendTask.isRunning())
		{
			mRecommendTask.cancel(true);
			mRecommendTask = null;
		}
	}
	
	RecommendTask mRecommendTask = null;
	
	private void getData(Intent data)
	{
		if (data != null)
		{
			mSms = (Sms) data.getSerializableExtra("INTENT_DATA_SMS");
			if (mSms != null && mSms.getSmsPeople() != null)
			{
				// The field is cleared before the returned people are added, but smsPeopleMap
				// keeps older entries, which still resolve if a matching token is typed again.
				recommend_send_smspeople_edit.setText("");
				for (SmsPeople sp : mSms.getSmsPeople())
				{
					addSmsPeople(sp);
				}

			}
		}
	}
	
	
	
	/**
	 * 添加带标记的联系人 ;###xxxxxx;
	 */
	private void addSmsPeople(SmsPeople smsPeople) 
	{
		Editable et = recommend_send_smspeople_edit.getText();
		
		// Clears the gray hint so the hint text never becomes part of the recipient list.
		if(et.toString().equals(recommend_send_smspeople_edit.getTag()))
		{
			et.clear();
			
		}
		
		et.append(" ");
		
		// begin comes after the separating space, so the span covers exactly ";###number;".
		int begin = et.length();
		et.append(";"+ SPAN_BEGIN+smsPeople.getNum()+";");
		// People are keyed by number, so adding a second person with the same number replaces the
		// first in the map.
		smsPeopleMap.put(smsPeople.getNum(),smsPeople);

		int end = et.length();
		
		// The SpannableString copies the spans already in the field, so earlier contacts keep
		// their name images when the text is replaced.
		SpannableString msp = new SpannableString(et);
		
		String name = smsPeople.getName();
		
		PeopleImageSpan pis = new PeopleImageSpan(getResources().getDrawable(R.drawable.sms_people),name);

		// Exclusive bounds stop text typed at either edge from joining the span.
		msp.setSpan(pis,begin,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		recommend_send_smspeople_edit.setText(msp);
		recommend_send_smspeople_edit.setSingleLine(false); 
		recommend_send_smspeople_edit.setSelection(msp.length());
	}
	
	
	/**
	 * 图片里的文字
	 */
	class PeopleImageSpan extends ImageSpan
	{
		String mName;
		int mY;
		Paint mPaint;
		
		public PeopleImageSpan(Drawable d, String name)
		{
			super(d);
			// Two spaces of padding on each side give the name room inside the drawable.
			mName = "  " + name + "  ";
			
			mPaint = new Paint();
			mPaint.setTextSize(UnitTransformUtil.dip2px(mContext, 17));
			mPaint.setAntiAlias(true);
			mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			
			// The drawable is sized to the padded name's width and to the text height plus 5 px,
			// so the background fits the label the span draws.
			int textLength = (int) mPaint.measureText(mName);  
			double hText=Math.ceil(mPaint.descent() - mPaint.ascent())+5;//取上限  
			
			d.setBounds(0, 0, textLength, (int)hText);
		}
		
		@Override
		public void draw(Canvas canvas, CharSequence text, int start,
				int end, float x, int top, int y, int bottom, Paint paint)
		{
			super.draw(canvas, text, start, end, x, top, y, bottom, paint);
			// The name is drawn on the baseline y with the span's own 17dp paint over the
			// drawable, ignoring the line's paint.
			canvas.drawText(mName, x, y, mPaint); 
		}
		
	}
	/**
	 * Marker that tags contact tokens in the recipient text; "#" has no special meaning in the
	 * regexes built from it.
	 */
	static final String SPAN_BEGIN = "###";
	
	/**
	 * Maps a number to the person whose token carries it. addSmsPeople fills it, and sendSms and
	 * sendcheckBoxMap read it; nothing here ever removes entries.
	 */
	Map<String ,SmsPeople> smsPeopleMap = new HashMap<String, SmsPeople>();
}
