/*
 * Shows the device's contacts in a list once the ContactLoader singleton finishes loading them in
 * the background, then wires up the quick-index bar and the list's click and scroll handlers.
 * Tapping a row opens ContactDetailActivity with that contact's id, name and numbers. Tapping a
 * row's photo opens a small popup with message, call and recommend buttons; each lists the
 * contact's numbers in a dialog and passes the chosen one to sms, call or recommend. The adapter
 * reads the static contacts list and asks PhotoCacher for photos, refreshing the list through a
 * Handler whenever a photo arrives, and the static isUpdateContact flag makes onResume reload
 * everything.
 */
package cn.calvoro.ipcall.activity;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.contact.ContactEntity;
import cn.calvoro.ipcall.contact.ContactLoader;
import cn.calvoro.ipcall.contact.NumberColumn;
import cn.calvoro.ipcall.contact.PhotoCacher;
import cn.calvoro.ipcall.util.Exceptions;
import cn.calvoro.ipcall.util.PixelUtil;
import cn.calvoro.ipcall.util.Strings;
import cn.calvoro.ipcall.util.ToastUtils;

import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class ContactActivity extends ExitHintActivity {

	/**
	 * Action codes for popupNumbersListForCall; the same value picks the dialog's title and icon,
	 * and later which action receives the chosen number.
	 */
	final static int POPUPNUMBERSLISTFORCALL_TYPE_MSG = 1;
	final static int POPUPNUMBERSLISTFORCALL_TYPE_PHONE = 2;
	final static int POPUPNUMBERSLISTFORCALL_TYPE_RECOMMEND = 3;
	
	// 联系人ListView
	ListView mContactList;
	/**
	 * Static and shared; it is assigned only in ContactListAdapter's constructor from the loader,
	 * so it holds nothing until the first load has finished.
	 */
	static List<ContactEntity> contacts;

    //快速索引条
    ContackQuickbar quickBar;
    /**
     * Written on every scroll event as totalItemCount minus visibleItemCount; this class never
     * reads it.
     */
    static int mLastFirstVisible = 0;
    /**
     * Stays true until the user changes the scroll state; while true, onScroll leaves the quick
     * bar's letter alone. onResume sets it back to true.
     */
    boolean isFirstComing = true;
	//异步加载联系人
    ContactLoader loader = ContactLoader.getInstance();

	/**
	 * A true value makes the next onResume clear it and reload the contacts.
	 */
	public static boolean isUpdateContact = false;
    
    ContactListAdapter adapter;
    public static Drawable defaultItemIcon;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contact_activity);

		// Must run before loadContacts, because the load callback uses mContactList and quickBar.
		initViews();

		loadContacts();
	}

	void initViews() {
		mContactList = (ListView)findViewById(R.id.contact_listView);
        quickBar = (ContackQuickbar)findViewById(R.id.contact_quickbar);
	}

    void loadContacts() {
        //开始读取联系人
        loader.setListener(new ContactLoader.Listener() {
            @Override
            public void onContactLoaded() {
                onContactLoadFinish();
                registerClickHandlerForListview();
            }
        });
        loader.startLoad(this);
    }

    void onContactLoadFinish() {
        adapter = new ContactListAdapter(this);
        mContactList.setAdapter(adapter);
        // The quick bar gets the loader's sort keys and both indexers plus the list view, so it
        // can map letters to list positions.
        quickBar.init(this, loader.getSortkeys(), loader.getFirstIndexer(), loader.getSecondIndexer(), mContactList);
        quickBar.setVisibility(View.VISIBLE);

        // The empty-state view is shown only when the loaded list has no rows.
        findViewById(R.id.contact_no_contact).setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * popup功能窗口
     * @param v
     * @param position
     */
    void showPopupWindow(View v, final int position){
        //实例化popupWidnow
        PopupWindow window = new PopupWindow(this);
        //popupWidnow的view
        View view = View.inflate(this, R.layout.contact_item_img_popup, null);
        //view内的button
        Button message = (Button)view.findViewById(R.id.contact_item_img_popup_message);
        Button phone = (Button)view.findViewById(R.id.contact_item_img_popup_phone);
        Button recommend = (Button)view.findViewById(R.id.contact_item_img_popup_recommend);
        
        //添加view内的button事件侦听
        message.setOnClickListener(new View.OnClickListener(){
            public void onClick(View clicked) {
            	
            	popupNumbersListForCall(position, POPUPNUMBERSLISTFORCALL_TYPE_MSG);
        		
            }
        });
        phone.setOnClickListener(new View.OnClickListener(){
            public void onClick(View clicked) {
            	
            	popupNumbersListForCall(position, POPUPNUMBERSLISTFORCALL_TYPE_PHONE);
            	
            }
        });
        recommend.setOnClickListener(new View.OnClickListener(){
            public void onClick(View clicked) {

            	popupNumbersListForCall(position, POPUPNUMBERSLISTFORCALL_TYPE_RECOMMEND);            
            }
        });
        //popupWidnow显示位置与大小
        window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The popup is as tall as the tapped photo. With offsets x = width and y = -height it sits
        // to the right of the photo on the same row, not below it. For a 48 px photo, it is 48 px
        // tall, shifted 48 px right and 48 px up.
        window.setHeight(v.getHeight());
        window.setContentView(view);
        window.setOutsideTouchable(true);
        //popupWidnow位置
        window.showAsDropDown(v, v.getWidth(), -v.getHeight());

    }

    /**
     * Runs only after loading completes, since every handler here reads names, ids and numbers
     * through the adapter.
     */
    void registerClickHandlerForListview(){
    	mContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String name = adapter.getName(position);
                long cid = adapter.getContactId(position);
                List<String> numList = adapter.getNumbers(position);
                // The numbers are copied into a plain array because they are passed to the detail
                // screen as a String[] extra.
                String[] numbers = new String[numList.size()];
                for (int i = 0; i < numList.size(); i++) {
                    numbers[i] = numList.get(i);
                }

                Intent intent = new Intent();

                intent.putExtra("id", cid);
                intent.putExtra("name", name);
                intent.putExtra("numbers", numbers);
                intent.setClass(ContactActivity.this, ContactDetailActivity.class);
                ContactActivity.this.startActivity(intent);	
			}
		});

        mContactList.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change means the user is scrolling, so onScroll starts syncing
                // the quick bar from then on.
                isFirstComing = false;
			}
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
                mLastFirstVisible = totalItemCount - visibleItemCount;

                // No letter sync while the quick bar is pressed or before the user has scrolled
                // since the last resume.
                if (quickBar.isPressed() || isFirstComing)
                    return;

                quickBar.positionToLetter(firstVisibleItem);
			}
		});
    }


    /**
     * popup列出号码给用户选择。包括呼叫、短信、推荐。
     * @param position
     * @param type
     */
    void popupNumbersListForCall(int position, final int type){
    	
    	// Ignores taps when the list is empty or the position is -1.
    	if (positionIsInValid(position))
            return;
    	
    	final String name = adapter.getName(position);
        List<String> numList = adapter.getNumbers(position);
        // A contact with no numbers shows no dialog.
        if (numList == null || numList.isEmpty()) {
            return;
        }
        
        // toArray returns an array sized to the list whenever the list is longer than the one-slot
        // array, so three numbers give a length-3 array.
        final String[] numbers = numList.toArray(new String[1]);        
        final long cid = adapter.getContactId(position);
        int icon = 0;
        String titles = "";
        switch (type){
	        case POPUPNUMBERSLISTFORCALL_TYPE_MSG:
	        	icon = R.drawable.contact_item_img_popup_message_un;
	        	titles = "发短信至 " + name;
	        	break;
	        case POPUPNUMBERSLISTFORCALL_TYPE_PHONE:
	        	icon = android.R.drawable.sym_call_outgoing;
	        	titles = "呼叫  "+name;
	        	break;
	        case POPUPNUMBERSLISTFORCALL_TYPE_RECOMMEND:
	        	icon = R.drawable.contact_item_img_popup_recommend_un;
	        	titles = "推荐 " + name + " 使用";
	        	break;
        }

        // The dialog uses the parent activity as its context. The tapped item index 'which' maps
        // straight into numbers.
        new AlertDialog.Builder(getParent())
                .setTitle(titles)
                .setIcon(icon)
		        .setItems(numbers, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {

		            	// 'type' is the same captured code that chose the title, so the chosen
		            	// action always matches the dialog shown.
		            	switch (type){
			    	        case POPUPNUMBERSLISTFORCALL_TYPE_MSG:
			    	        	sms(name, numbers[which], cid);
			    	        	break;
			    	        case POPUPNUMBERSLISTFORCALL_TYPE_PHONE:
			    	        	call(name, numbers[which], cid);
			    	        	break;
			    	        case POPUPNUMBERSLISTFORCALL_TYPE_RECOMMEND:
			    	        	recommend(name, numbers[which], cid);
			    	        	break;
		            	}
		            }
		        }).create().show();
        
    }
    
    /**
     * True when the adapter has no rows or the position is -1.
     */
    boolean positionIsInValid(int position) {
        return mContactList.getAdapter().getCount() <= 0  || position == -1;
    }
    
    void  call(String name, String number, long cid) {
		// Empty numbers and numbers shorter than three characters are rejected with a toast; "10"
		// is refused, while "110" passes.
		if (Strings.isEmpty(number) || number.length() < 3 ) {
			ToastUtils.showLong(this, "号码格式不正确，请您确认！");
			return;
		}
		// The call is handed to SipCallScreenActivity with the application context and no extra
		// first argument.
		SipCallScreenActivity.showSipCallScreenActivity(getApplicationContext(), null, number, true);
	}
    
    void  sms(String name, String number, long cid) {
    	SmsSendActivity.start(this, name, number, cid);
    }
    
    void  recommend(String name, String number, long cid) {
    	// The recommendation text comes from the setting_recommend string resource and is sent as
    	// a single SMS to the chosen number.
    	String strMessage = getString(R.string.setting_recommend);
		try {
			Toast.makeText(getApplicationContext(), "正在向" + name + "发送", Toast.LENGTH_LONG).show();
			SmsManager sms = SmsManager.getDefault();
			// A broadcast PendingIntent wrapping an empty Intent is passed as the sent-intent; no
			// delivery intent is given.
			PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(), 0);
			sms.sendTextMessage(number, null, strMessage, pi, null);
			Toast.makeText(getApplicationContext(), "向" + number + "发送成功", Toast.LENGTH_LONG).show();
		} catch(Exception e) {  		
			// Any exception from the send is swallowed, and the user sees a failure toast instead.
			Exceptions.ignore(e);
			Toast.makeText(getApplicationContext(), "向发送" + number + "失败", Toast.LENGTH_LONG).show();
		}       	
	}

	/**
	 * Rows come from the static contacts list. Numbers are not stored: each getNumbers call
	 * queries NumberColumn by the contact's id.
	 */
	class ContactListAdapter extends BaseAdapter implements PhotoCacher.Listener {
        final NumberColumn numQuery;
        final PhotoCacher photos;
        final Handler photoHandler;
        @Override
        public int getCount() {
            return contacts.size();
        }
    	final LayoutInflater inflater;
        final Drawable defaultIcon;

		public ContactListAdapter(Context context) {
            numQuery = NumberColumn.create(context);
            photos = PhotoCacher.getInstance();
            // The adapter registers itself as the cacher's listener, so each finished photo load
            // triggers onImageLoad.
            photos.setListener(this);
            photoHandler = new PhotoHandler();
            inflater = LayoutInflater.from(context);
            // This assignment fills the static list that getCount and the activity's handlers
            // read.
            contacts = ContactLoader.getInstance().getContacts();
            defaultIcon = photos.getDefaultContactIcon();
        }

        public String getName(int pos) {
            return contacts.get(pos).getName();
        }

        public List<String> getNumbers(int pos) {
            long id = contacts.get(pos).getId();
            return numQuery.query(id);
        }

        public long getContactId(int pos) {
            return contacts.get(pos).getId();
        }

        public Object getItem(int position) {
            return contacts.get(position);
        }

        public long getItemId(int position) {
            // The row id is simply the position.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.contact_item, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.contact_item_img);
                holder.name = (TextView) convertView.findViewById(R.id.contact_item_name);
                // The listener is attached once, when the row view is created. Recycled rows keep
                // it and read the current position from the icon's tag, which is reset on every
                // bind.
                holder.icon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showPopupWindow(v, (Integer) v.getTag());
                    }
                });
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            Bitmap icon = null;
            // Rows past the end of the list keep whatever text they had and fall back to the
            // default icon.
            if (null != contacts && getCount() > position) {
                ContactEntity contact = contacts.get(position);
                holder.name.setText(contact.getName());
                // Returns null while the photo isn't cached; the default icon is shown until
                // onImageLoad triggers a redraw.
                icon = photos.getPhotoById(contact.getId());
            }
            holder.icon.setTag(position);
            if (icon != null) {
                // Cached photos are drawn with corners rounded by PixelUtil, using 7 as the radius
                // argument.
                BitmapDrawable bitDrawable = new BitmapDrawable(PixelUtil.getRoundedCornerBitmap(ContactActivity.this, icon, 7));
                holder.icon.setBackgroundDrawable(bitDrawable);
            }
            else {
                holder.icon.setBackgroundDrawable(defaultIcon);
            }

            return convertView;
        }

        class ViewHolder{
            ImageView icon;
            TextView name;
        }

        @Override
        public void onImageLoad(Long cid, Bitmap icon) {
            // Posts to the handler, so notifyDataSetChanged runs on the looper thread that created
            // the adapter rather than on the thread calling back.
            photoHandler.sendEmptyMessage(0);
        }

        class PhotoHandler extends Handler {
            @Override
            public void handleMessage(Message msg) {
                notifyDataSetChanged();
            }
        }
    }

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
        // Returning to the screen stops quick-bar syncing until the user scrolls again.
        isFirstComing = true;

		//如果有修改，刷新联系人读取
		if (isUpdateContact){
			isUpdateContact = false;
			// Reloading sets the loader listener again, so when loading ends a new adapter
			// replaces the old one and the handlers are registered again.
			loadContacts();
			mContactList.invalidate();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Stores the parent activity in the inherited dialogBaseActivity field before the
		// superclass handles the key.
		dialogBaseActivity = getParent();
		return super.onKeyDown(keyCode, event);
	}


}
