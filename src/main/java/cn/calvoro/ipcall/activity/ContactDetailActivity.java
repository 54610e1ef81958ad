/*
 * Shows one contact from the "id", "name" and "numbers" extras, with a rounded photo and one row
 * per number. Tapping the left part of a row starts a SIP call, and tapping the right part opens
 * an SMS composer. The recommend button hands either the only number or several ticked numbers,
 * joined with ";", to RecommendActivity.
 */
package cn.calvoro.ipcall.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.contact.PhotoColumn;
import cn.calvoro.ipcall.util.BaseDialogUtils;
import cn.calvoro.ipcall.util.Exceptions;
import cn.calvoro.ipcall.util.PixelUtil;
import cn.calvoro.ipcall.util.Strings;
import cn.calvoro.ipcall.util.ToastUtils;

import java.util.ArrayList;

/**
 *联系人详情页面
 */
public class ContactDetailActivity extends StatisticsActivity {
	/**
	 * Defaults to 0 when the "id" extra is absent; it is used for the photo lookup and for
	 * recommend.
	 */
	private long mCid;
	private String mName = null;
	private String[] mNumbers = null;
	private ListView mListView = null;
	private TextView mNameTextView = null;
	private ImageView mPhotoImageView = null;
	private boolean[] mIsSelect;

	/**
	 * Recreated each time the number dialog opens, so ticks from an earlier dialog do not carry
	 * over.
	 */
	private ArrayList<String>  selectNumberList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contact_detail_activity);

		mNameTextView = (TextView) findViewById(R.id.contact_detail_name_textView);
		mPhotoImageView = (ImageView) findViewById(R.id.contact_detail_photo);
		mListView = (ListView) findViewById(R.id.contact_detail_numbers_listView);
		Button button = (Button) findViewById(R.id.contact_detail_recommend_button);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSelectNumber();
			}
		});

		Intent intent = getIntent();
		mCid = intent.getLongExtra("id", 0L);
		mName = intent.getStringExtra("name");
		// The numbers extra must be present, since the list height and the adapter both read its
		// length.
		mNumbers = intent.getStringArrayExtra("numbers");

		mNameTextView.setText(mName);

		DetailAdapter adapter = new DetailAdapter(this);

		mListView.setAdapter(adapter);

		int height = (int) getResources().getDimension(R.dimen.contact_detail_item_height);

		// Sizes the list to fit every row so it never scrolls on its own. For example, an item
		// height of 50 with 3 numbers gives (50 + 1) * 3 = 153 pixels.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (height + 1) * mNumbers.length);
		// The margins are raw pixels, not density-scaled.
		layoutParams.setMargins(20, 20, 20, 20);
		mListView.setLayoutParams(layoutParams);
		
		initPhoto();
	}

	class DetailAdapter extends BaseAdapter {
		final LayoutInflater inflater;

		public DetailAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mNumbers.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		class ViewHolder {
			LinearLayout leftLayout;
			LinearLayout rightLayout;
			TextView call;
			TextView number;
			ImageView message;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.contact_detail_item, null);
				holder = new ViewHolder();
				holder.leftLayout = (LinearLayout) convertView.findViewById(R.id.contact_detail_number_layout_left);
				holder.rightLayout = (LinearLayout) convertView.findViewById(R.id.contact_detail_number_layout_right);
				holder.call = (TextView) convertView.findViewById(R.id.contact_detail_item_call);
				holder.number = (TextView) convertView.findViewById(R.id.contact_detail_item_number);
				holder.message = (ImageView) convertView.findViewById(R.id.contact_detail_item_message);
				holder.message.setClickable(false);
				// These click listeners are attached only when a row view is first inflated.
				holder.rightLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						sendMessage(mNumbers[position], "");
					}
				});
				holder.leftLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						call(mName, mNumbers[position], mCid);
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.number.setText(mNumbers[position]);

			return convertView;
		}
	}

	/**
	 * Opens the system SMS composer on an "smsto:" URI with an optional body. Any exception, such
	 * as there being no app to handle it, is swallowed.
	 */
	private void sendMessage(String number, String message) {
		try {
			Uri smsToUri = Uri.parse("smsto:" + number);
			Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
			intent.putExtra("sms_body", message);
			startActivity(intent);
		} catch (Exception ex) {
			Exceptions.ignore(ex);
		}
	}

	void call(String name, String number, long cid) {
		// Rejects empty numbers and numbers shorter than 3 characters; "12", for example, gets the
		// format toast.
		if (Strings.isEmpty(number) || number.length() < 3 ) {
			ToastUtils.showLong(this, "号码格式不正确，请您确认！");
			return;
		}
		SipCallScreenActivity.showSipCallScreenActivity(getApplicationContext(), null, number, true);
	}

	/**
	 * With no numbers it does nothing, and with one it recommends that number directly. Otherwise
	 * it opens a checkbox dialog, and on confirm joins the ticked numbers in tick order, so "111"
	 * then "222" become "111;222". Confirming with nothing ticked does nothing.
	 */
	private void showSelectNumber(){
		selectNumberList = new ArrayList<String>();
		if(mNumbers == null || mNumbers.length == 0){
			return ;
		}
		if(mNumbers.length == 1){
			String number = mNumbers[0];
			recommend(mName, number, mCid);
			return ;
		}
		new BaseDialogUtils(this).setTitle(getString(R.string.choose_number))
		.setYesListener(new BaseDialog.YesListener() {
			@Override
			public void doYes() {
				String numbers = "";
				for (int i = 0; i < selectNumberList.size(); i++) {
					numbers += selectNumberList.get(i);
					if(i+1 < selectNumberList.size()){
						numbers += ";";
					}
				}
				if(selectNumberList.size() > 0){
					recommend(mName, numbers, mCid);
				}
			}
		}).setTextViewAndChekBoxItem(mNumbers, new BaseDialogUtils.onItemCheckedCHangeListener() {

			@Override
			public void onItemCheckedChange(String number, boolean isChecked) {
				if(isChecked){
					selectNumberList.add(number);
				}else {
					// Removes only the first matching entry.
					selectNumberList.remove(number);
				}

			}
		});
	}
	
	void recommend(String name, String number, long cid) {
		RecommendActivity.start(this, name, number, cid);
	}

	/**
	 * Looks up the contact photo by mCid and falls back to the default drawable when there is
	 * none, so the view always shows a rounded image with a radius of 10.
	 */
	private void initPhoto(){
		PhotoColumn photoColumn = PhotoColumn.create(this);
		Bitmap contactPhoto = photoColumn.query(mCid);
		if(contactPhoto == null){
			contactPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.contact_item_default);
		}
		BitmapDrawable bitDrawable = new BitmapDrawable(PixelUtil.getRoundedCornerBitmap(ContactDetailActivity.this, contactPhoto, 10));
		mPhotoImageView.setImageDrawable(bitDrawable);
	}
}
