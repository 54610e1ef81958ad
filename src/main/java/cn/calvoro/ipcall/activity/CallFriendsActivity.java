/*
 * Builds the group-call screen: a grid of people to call, whose last entry is always the "+" item
 * that opens a dialog for picking contacts or typing a number. Typed numbers and picked contacts
 * are both checked against the caller's own number and against entries already in the grid. Picked
 * contacts come back through onActivityResult or the GROUP_CALL broadcast. Both paths rebuild the
 * list as the typed numbers saved by copynewNum, then the contacts, then "+". Delete buttons
 * collected by the adapter are shown one at a time on tap, or all at once after a long press. The
 * call button hands every number except the "+" item's to GroupCallActivity.
 */
package cn.calvoro.ipcall.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.contact.PhotoCacher;
import cn.calvoro.ipcall.main.Constants;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.util.BaseDialogUtils;
import cn.calvoro.ipcall.util.PixelUtil;
import cn.calvoro.ipcall.util.VerifyUtils;
import cn.calvoro.ipcall.vo.Sms;
import cn.calvoro.ipcall.vo.SmsPeople;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * 群呼主界面
 */
public class CallFriendsActivity extends ExitHintActivity implements View.OnClickListener{

	/**
	 * Registered in onCreate through registerDatafromContact and unregistered in onDestroy, so the
	 * two calls stay paired.
	 */
	private GroupCallReceiver groupCallReceiver;
	public static final String GROUP_CALL="group_call";
	private Context mContext;
	private GridView mGridView_friends;
	/**
	 * The rule throughout is that addItem is the last element, so list.size()-1 is always the "+"
	 * position.
	 */
	private ArrayList<GridItem> list;//保存界面图表列表
	/**
	 * Filled by copynewNum just before the contact picker starts, so getData can put the
	 * hand-typed numbers back at the head of the rebuilt list.
	 */
	private ArrayList<GridItem> newNumlist;//保存更新后的自输入号码列表。
	private GridItem addItem=null;//增加按钮
	private Button mButton_back,mButton_call;
	private String[] called;//群呼号码列表
	 /**
	  * A set, so a recycled cell view handed to getView again is recorded only once; the "+"
	  * cell's button is taken back out.
	  */
	 private LinkedHashSet<ImageView> deleteImageViewList;//存放删除按钮的列表【View】
	 /**
	  * Set by a long press and cleared on each ACTION_DOWN on the grid; while it is true, every
	  * rebind shows all delete buttons again.
	  */
	 private boolean allshowflag=false;
	 private BaseDialog baseDialog;//增加对话框群号
	private Gripadapter mGridAdapter;
	private ImageView mImageView_tab;
	private SmsPeople[] Peoples;//联系人的增加
	  public static final int REQUEST_CODE_CONTACT_SCREEN_ACTIVITY = 1;//联系人返回码
      private Sms sms = null;
      /**
       * getData looks at no more than EXCEEDNUM+1, i.e. 5, contacts per reply, and the adapter
       * hides any cell whose index is above 4.
       */
      private static final int EXCEEDNUM=4;//可显示项的最大下标
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_friends_activity);
		 initItem();
	}

	@Override
	public void onResume()
	{
		// Refreshes the hint image and the grid, since the list may have changed while the screen
		// was away.
		setImageTabVisiable();
		if(mGridAdapter!=null)mGridAdapter.notifyDataSetChanged();
		super.onResume();
	}
	@Override
	protected void onDestroy()
	{
		groupCallReceiver.unRegister();
		super.onDestroy();
	}
	/**
	 * 初始化各种参数
	 */
	private void initItem()
	{
		registerDatafromContact();
		// list must exist before initView, which hands this same list object to the adapter; later
		// changes to it appear once notifyDataSetChanged is called.
		initListAndaddimage();
		initView();
		initGridViewListener();
	}
	private void registerDatafromContact()
	{
		groupCallReceiver=new GroupCallReceiver();
		groupCallReceiver.register();
	}
	/**
	 * 初始化view和group
	 */
	private void initView()
	{
		mContext=getApplicationContext();
		mGridView_friends=(GridView)findViewById(R.id.call_friend_gridView);
		mButton_back=(Button)findViewById(R.id.call_friends_back);
		mButton_call=(Button)findViewById(R.id.call_friend_call);
		mImageView_tab=(ImageView)findViewById(R.id.call_friend_tab);
		mButton_call.setOnClickListener(this);
		mButton_back.setOnClickListener(this);
		mGridAdapter=new Gripadapter(mContext,list);
		 mGridView_friends.setAdapter(mGridAdapter);
	}
	private void initListAndaddimage()
	{
		list=new ArrayList<GridItem>();//GridView初始化List
		newNumlist=new ArrayList<GridItem>();
	       deleteImageViewList=new LinkedHashSet<ImageView>();//保存删除按键
		addItem=new GridItem();//图片的+
		addItem.imagesource=R.drawable.call_friend_add;
		// A blank name keeps the "+" cell's label empty; its phoneNumber stays null, so the
		// duplicate check skips it.
		addItem.name="  ";
		list.add(addItem);
		
	}
	 
	private void initGridViewListener()
	{
		mGridView_friends.setOnItemClickListener(new AdapterView.OnItemClickListener() {//单击每一项  显示删除按钮，点击后删除并且隐藏
 
		public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The last position is always the "+" item, so tapping it opens the add dialog
				// instead of showing a delete button.
				if(position==list.size()-1)//点击最后一项 增加联系人
				{
					showBaseDialog(clickListener);
				}else{
					// Outside show-all mode only one delete button is visible at a time: the
					// others are hidden before this one is shown.
					if(!allshowflag)
					clearAllDeleteImage();
					
					showDeleteImage(view, position);
				}
			 
			}
		});
		mGridView_friends.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {//长按后显示所有按钮，再次按取消，
		public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(position==list.size()-1)//点击最后一项 增加联系人
				{
					showBaseDialog(clickListener);
				}else{
				 // Enters show-all mode; the flag holds until the next ACTION_DOWN, and getView
				 // re-shows all buttons while it is set.
				 allshowflag=true;
				 showallDeleteImage();
				}
					return false;
			}
		});
		mGridView_friends.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				// A new touch leaves show-all mode; a long press during this same gesture sets it
				// again before the finger is lifted.
				if(event.getAction()==MotionEvent.ACTION_DOWN)
				{
					allshowflag=false;
				}
				if(event.getAction()==MotionEvent.ACTION_UP)//松开
				{
					
				// Lifting inside a cell leaves the delete buttons to the item click handlers.
				// Lifting on empty grid space hides them all, then shows them again if a long
				// press happened in this gesture.
				for(int i=0;i<mGridView_friends.getCount();i++)
				{
					int x=(int)event.getX();
					int y=(int)event.getY();
					View   view=mGridView_friends.getChildAt(i);
					if(view.getLeft()<x&&view.getRight()>x&&y>view.getTop()&&y<view.getBottom())
					{
						return false;
					}
				}
				 clearAllDeleteImage();
				 if(allshowflag)
					 showallDeleteImage();//无论怎么样都，如果allshowflag则显示
					return false;
				}
				 
					// Every branch returns false, so the GridView still processes the event for
					// its click and long-click listeners.
					return false;
				
				
			}
		});
	}
	 @Override
	  public boolean onTouchEvent(MotionEvent event) {
			// Touches that reach the activity outside the grid hide any visible delete buttons.
			if(event.getAction()==MotionEvent.ACTION_DOWN)
			{
				clearAllDeleteImage();
			}
	        return super.onTouchEvent(event);
	    }
	/**
	 * 
	 * @param view 
	 * @param position
	 */
	 private void showDeleteImage(View view,int position)
	 {
		 // Looks up the delete button inside the tapped cell; position is not used.
		 ImageView image=(ImageView)view.findViewById(R.id.call_friends_gridview_delete);
		 
		 image.setVisibility(View.VISIBLE);
	 }

	 /**
	  * 显示所有的delete
	  */
	 private void showallDeleteImage()
	 {
		 for( ImageView view:deleteImageViewList)
		 {
			 view.setVisibility(View.VISIBLE);
		 }
	 }
	private void showallDeleteImage(View view,int position)
	{
		
		 for( ImageView delete:deleteImageViewList)
		 {
			if(list.get(position)==addItem)continue;
			delete.setVisibility(View.VISIBLE);
		 }
		
	}
	 /**
	  * 根据所点的位置删除
	  * 更新列表
	  * @param postion
	  */
	 private void deleteitem(int postion)
	 {
		// The last index, and anything past it, returns at once, so the "+" item cannot be
		// removed.
		if(postion>=list.size()-1)return;
		if(list.get(postion)==addItem)return;
		list.remove(postion);
		mGridAdapter.notifyDataSetChanged();
		setImageTabVisiable();
	 }

	
	/**
	 * The hint shows only when the list holds just the "+" item: size 1 shows it, while size 3
	 * (two people plus "+") hides it.
	 */
	private void setImageTabVisiable()
	{
		if(list.size()>1)
			mImageView_tab.setVisibility(View.GONE);
		else
			mImageView_tab.setVisibility(View.VISIBLE);
	}
	 
	
public void onClick(View v) {
	switch (v.getId()) {
	case R.id.call_friends_back:
		finish();
		break;
	case R.id.call_friend_call:
		startGroupCall();
		break;
	}
	}
	
	/**
	 * 隐藏所有的deleteImage
	 */
	private void clearAllDeleteImage()
	{
		for(ImageView image:deleteImageViewList)
		{
			image.setVisibility(View.GONE);
			 
		}
	}
	/**
	 * 开始群呼
	 */
	private void startGroupCall()
	{
		// With two people plus "+", two numbers come back; with only "+", the array is empty and
		// the toast is shown instead.
		called=getCalled();
		
		if(called.length>=1)
		{
			
			// The list itself goes along with the numbers, trailing "+" item included.
			GroupCallActivity.start(mContext, called,list);
		}
		else
		{
			Toast.makeText(mContext, R.string.groupcall_emptypeople, Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 *  获取群呼的号码列表。
	 * @return
	 */
	private String[] getCalled()
	{
		// Leaves out the trailing "+" item; the array is rebuilt on each call.
		int size=list.size()-1;
		called=new String[size];
		for(int i=0;i<size;i++)
		{
			called[i]=list.get(i).phoneNumber;
			 
		}
		return called;
	}
	private void showBaseDialog(View.OnClickListener clickListener)
	{
		
		// A new dialog is built on every open, so its two rows are wired to clickListener each
		// time.
		baseDialog=initBaseDialog(clickListener);
		baseDialog.setCanceledOnTouchOutside(true);
		baseDialog.dismiss();
		
		setDialogAttribute(this,baseDialog);
		baseDialog.show();
		 
		 
	}
	
	 
	/**
	 * Shared by both rows of the add dialog; it runs the chosen action and then closes the dialog
	 * in every case.
	 */
	private View.OnClickListener clickListener=new View.OnClickListener() {
		
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.call_friends_addtablerow:
				getResultfromContact();
				break;
			case R.id.call_friends_inputtablerow:
				showInputdialog();
				break;
			
			
			default:
				break;
			}
			baseDialog.dismiss();
		}
	};
	/**************************显示对话框********************************/
	private BaseDialog initBaseDialog( View.OnClickListener clickListener)
	{
	    // The dialog helper is given the hosting parent activity returned by getParent() rather
	    // than this activity.
	    BaseDialogUtils basedialog = new BaseDialogUtils(getParent());
		View dialogView=initfullScreenView(this);
		TableRow addTableRow=(TableRow)dialogView.findViewById(R.id.call_friends_addtablerow);
		TableRow inputTableRow=(TableRow)dialogView.findViewById(R.id.call_friends_inputtablerow);
		addTableRow.setOnClickListener(clickListener);
		inputTableRow.setOnClickListener(clickListener);
		basedialog.setDialogContent(dialogView);
		basedialog.setNoYes(true).setTitle(getResources().getString(R.string.groupcall_addtitle)).setNoCancel(true);
		return basedialog.getdialog(); 
	}
	private void setDialogAttribute(Activity activity,Dialog dialog)
	{
		// The content background is cleared so that the inflated layout supplies the look.
		LinearLayout linearLayout=(LinearLayout)dialog.findViewById(R.id.dialog_content);
		linearLayout.setBackgroundColor(Color.TRANSPARENT);
		 int width = activity.getWindowManager().getDefaultDisplay().getWidth();//full width
		 Window window = dialog.getWindow();
		 android.view.WindowManager.LayoutParams lp = window.getAttributes();
		 
		 lp.x=10;//离左边的距离
		 // The integer division happens first: on a 480-pixel-wide display, 480/20 = 24 and 24*17
		 // = 408 pixels, about 85 percent.
		 lp.width=width/20*17;//设置宽度
		 lp.dimAmount=0.5f;	 //背景变暗
		 // dimAmount takes effect only together with FLAG_DIM_BEHIND, so both are set.
		 lp.flags |=WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		 	window.setAttributes(lp);
	}
	private View initfullScreenView(Activity act)
	{
		return LinearLayout.inflate(act,R.layout.call_friends_dialog,null);
	}
	/**********************************增加群组dialog结束**************************************/
	
	/******************************输入新的号码*******************************/
	private void showInputdialog()
	{
		BaseDialogUtils basedialog = new BaseDialogUtils(getParent());
		basedialog.setTitle(getResources().getString(R.string.groupcall_input_title));
		// The listener gives BaseDialogUtils a numeric keypad, the VerifyUtils phone check and the
		// error text, along with the ok handler.
		basedialog.showInputDialog(new BaseDialogUtils.InputListener()
		{

			public void ok(String input) {
				// Rejects the caller's own number, then any number already in the grid, each with
				// a toast; otherwise the new entry is inserted.
				if(isCallerNumber(input))
				{
					Toast.makeText(mContext, R.string.groupcall_nocallerNum, Toast.LENGTH_SHORT).show();
	
				}else if(isHasNumber(input))
				{
					  Toast.makeText(mContext, R.string.groupcall_nosameNum, Toast.LENGTH_SHORT).show();
						 
				}else{
				
				// Name and number are both the typed string; isnewNum lets copynewNum keep it
				// across contact picks and makes the adapter draw it as text.
				GridItem item=new GridItem(input,input  ,true);
				
				// Removing and re-adding addItem keeps "+" last, e.g. [A, +] becomes [A, B, +].
				list.remove(list.size()-1);
				list.add(item);
				list.add(addItem);
				}
				mGridAdapter.notifyDataSetChanged();
				setImageTabVisiable();
		 
			}

			public boolean isInputTrue(String input) {
			
				return VerifyUtils.checkPhone(input);
			}

			public int getInputType()
			{
				return InputType.TYPE_CLASS_NUMBER;//数字
			}

			public String getErrMsg() {
				return getResources().getString(R.string.groupcall_input_err);
			}
			 
			
		});
			
	}
	
/**
 * 判断输入的号码是否是caller,为了防止出现自己呼自己
 * @param phoneNumber
 * @return
 */
	private boolean isCallerNumber(String phoneNumber)
	{
		return UserSetting.getCaller().equals(phoneNumber);
	}
	/**
	 * 判断是否都有该号码，，不允许有同样的号码！！！
	 * @param PhoneNumber
	 * @return
	 */
	private boolean isHasNumber(String PhoneNumber)
	{
		for(GridItem item:list)
		{
			// The null check skips the "+" item, whose phoneNumber is never set.
			if(item.phoneNumber!=null&&item.phoneNumber.equals(PhoneNumber))
			{
				return true;
			}
			
		}
		return false;
	}
	
	
	/**********************************从联系人返回源结果**********************************/
    private void getResultfromContact(){
            // Must run first, because getData clears list when the picker replies and restores the
            // typed numbers only from newNumlist.
            copynewNum();
        	Intent intent = new Intent(mContext, ContactCallOrSmsToFriendActivity.class);
        	intent.putExtra(ContactCallOrSmsToFriendActivity.INTENT_TYPE, ContactCallOrSmsToFriendActivity.INTENT_TYPE_GROUPCALL);
        	// The picker receives the current selection plus, below, the count of typed numbers.
        	intent.putExtra(ContactCallOrSmsToFriendActivity.INTENT_SELECT_PEOPLE, getSmsbypeople());
        	
        	intent.putExtra(ContactCallOrSmsToFriendActivity.INTENT_SELECT_NUM, newNumlist.size());
			// This screen's two entry points for the reply, onActivityResult and the GROUP_CALL
			// broadcast, both end in getData.
			getParent().startActivityForResult(intent, REQUEST_CODE_CONTACT_SCREEN_ACTIVITY);//利用PARENT得到返回值。
    }
    /**加入原先ITEM列表******************************/
    private Sms getSmsbypeople()
    {
    	// One SmsPeople per list entry, including the trailing "+" item with its null number and
    	// cid 0.
    	Peoples=new SmsPeople[list.size()];
   	 for(int i=0;i<Peoples.length;i++)
		 {
			 Peoples[i]=new SmsPeople(list.get(i).cid,list.get(i).name,list.get(i).phoneNumber);
		 }
   	// Until a contact reply has been received, sms is still null, so the extra sent is null and
   	// Peoples is only kept in the field.
   	if(sms!=null) sms.setSmsPeople(Peoples);
   	return sms;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
    		Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    	switch(requestCode){
    	case REQUEST_CODE_CONTACT_SCREEN_ACTIVITY: 
    			// data may be null here; getData then leaves the list unchanged.
    			getData(data); 
			break;
    	default:
    		break;
    	}
    	 
    }
    /*****************当从联系人返回时触发******************************/
    private void getData(Intent data) {
    	if(data !=null ){
	    	sms= (Sms)data.getSerializableExtra(Constants.INTENT_DATA_SMS);
	    	// The list is rebuilt only when the reply carries people; otherwise it stays as it
	    	// was.
	    	if(sms!=null&&sms.getSmsPeople()!=null){
	    		list.clear();
	    		// Rebuild order is typed numbers, then contacts, then "+". For example, one typed
	    		// number and seven picked contacts give at most 1 + 5 + 1 = 7 entries.
	    		list.addAll(newNumlist);
	    		Peoples = sms.getSmsPeople();
	    		 // Only the first EXCEEDNUM+1 = 5 entries of the reply are examined, counting any
	    		 // that addSmsPeople rejects.
	    		 for(int i=0;i<EXCEEDNUM+1&&i<Peoples.length;i++){
	    			 addSmsPeople(Peoples[i]);
	    		 }
	    		list.add(addItem);
	    		mGridAdapter.notifyDataSetChanged();
	    		setImageTabVisiable();
	    	}
   
    	}
    	 
    }
    /**
     * 添加 联系人列表中添加的联系人
     * @param smsPeople
     */
    private void addSmsPeople(SmsPeople smsPeople)
    {
    	String num=smsPeople.getNum();
    	String name=smsPeople.getName();
    	long id=smsPeople.getSystemId();
    	
    	// Same checks as for typed input. Duplicates are tested against the list being rebuilt, so
    	// a contact matching a typed number or an earlier contact is dropped with a toast.
    	if(isCallerNumber(num))
    	{
			Toast.makeText(mContext, R.string.groupcall_nocallerNum, Toast.LENGTH_SHORT).show();
    	}else if(isHasNumber(num))
    	{
    		Toast.makeText(mContext, R.string.groupcall_nosameNum, Toast.LENGTH_SHORT).show();
    	}else{
    	// The contact's cid is kept so the adapter can look up its photo in PhotoCacher.
    	list.add(new GridItem(name, R.drawable.u1,num,id));
    	}
    }

    
    
    /**
     * 复制新输入的号码表
     */
    private void  copynewNum()
    {
    	// Cleared first, so repeated picker launches do not pile up copies.
    	newNumlist.clear();
    	for(GridItem item:list)
    	{
    		if(item.isnewNum)
    		{
    			newNumlist.add(item);
    		}
    	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// Stores the parent activity in dialogBaseActivity before the superclass handles the key.
    	dialogBaseActivity = getParent();
    	return super.onKeyDown(keyCode, event);
    }
	
/**
 * Draws list through a ViewHolder kept on each recycled cell, records each cell's delete button in
 * deleteImageViewList, and redraws when PhotoCacher reports a loaded photo.
 */
class Gripadapter extends BaseAdapter implements PhotoCacher.Listener{
	  
	private ArrayList<GridItem> list;//保存界面图表列表
	 
	private  LayoutInflater inflater;
	   private final PhotoCacher photos;
	    private final Handler photoHandler;
	    private final Drawable defaultIcon;
	private  BitmapDrawable textBgDrawable ;
    public Gripadapter(Context context,ArrayList<GridItem> list){
    	this.list=list;
    	inflater=LayoutInflater.from(context);
    	photos = PhotoCacher.getInstance();
		 
        photos.setListener(this);
         // Built in the constructor, which runs from onCreate, so the handler is bound to the main
         // thread's looper whichever thread calls onImageLoad.
         photoHandler = new PhotoHandler();
         
        defaultIcon = mContext.getResources().getDrawable(R.drawable.contact_item_default);
        
        // Rounded with radius 20 once here, then reused as the backdrop of every typed-number
        // cell.
        textBgDrawable =new BitmapDrawable(
        		PixelUtil.getRoundedCornerBitmap(
        				CallFriendsActivity.this,   
                        BitmapFactory.decodeResource(CallFriendsActivity.this.getResources(),R.drawable.call_friends_bg),20));
   
    }
	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id; items carry no id of their own.
		return position;
	}

	 
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		ViewHolder holder;
		
		if(convertView==null)
		{
			
			convertView=inflater.inflate(R.layout.call_friends_gridview, null);
			holder=new ViewHolder();
			holder.icon=(ImageView)convertView.findViewById(R.id.call_friends_gridview_image);
			holder.phoneNumfirst=(TextView)convertView.findViewById(R.id.call_friends_textThree);
			holder.phontNumlast=(TextView)convertView.findViewById(R.id.call_friends_textother);
			holder.textbackground=(RelativeLayout)convertView.findViewById(R.id.call_friends_gridview_textbackground);
			holder.delete=(ImageView)convertView.findViewById(R.id.call_friends_gridview_delete);
			holder.name=(TextView)convertView.findViewById(R.id.call_friends_gridview_text);
			
			 
			convertView.setTag(holder);
		}else{
			
			holder=(ViewHolder)convertView.getTag();
		}
		GridItem item=(GridItem)getItem(position);
		holder.name.setText(item.name);
		// A recycled cell may still show another item's state, so text, icon and delete-button
		// visibility are reset before binding.
		holder.textbackground.setVisibility(View.GONE);
		holder.icon.setVisibility(View.VISIBLE);
		holder.delete.setVisibility(View.GONE);
		// A null photo draws the default or "+" icon for now; a later onImageLoad triggers a
		// rebind.
		Bitmap icon=photos.getPhotoById(item.cid);
		 
		deleteImageViewList.add(holder.delete);//增加到删除按键图表中
		// The listener captures the position at bind time; after a deletion, notifyDataSetChanged
		// rebinds the remaining cells with their new positions.
		setDeleteListener(position,holder.delete);
		if(icon==null)
		{
			// Only the last position, the "+" item, uses its own imagesource, and its delete
			// button is taken back out of the set.
			if(position ==list.size()-1)//最后一个+
			{
				holder.icon.setImageResource(item.imagesource);
				 deleteImageViewList.remove(holder.delete);//不需要添加
			}else{
				holder.icon.setImageDrawable(defaultIcon);
			}
		}else{

			BitmapDrawable bitDrawable =new BitmapDrawable(
					PixelUtil.getRoundedCornerBitmap(
							CallFriendsActivity.this, icon,20));
			
			holder.icon.setImageDrawable(bitDrawable);
		}
		// Typed numbers are drawn as text over textBgDrawable, split after the third character:
		// "13912345678" gives "139" and "12345678". substring(0, 3) needs at least three
		// characters.
		if(item.isnewNum)
		{
			holder.phoneNumfirst.setText(item.phoneNumber.substring(0, 3));
			holder.phontNumlast.setText(item.phoneNumber.substring(3));
			holder.phoneNumfirst.setVisibility(View.VISIBLE);
			holder.phontNumlast.setVisibility(View.VISIBLE);
			holder.textbackground.setVisibility(View.VISIBLE);
			holder.icon.setImageDrawable(textBgDrawable);
		}
		
		// In a list of seven, positions 5 and 6 are invisible yet still take up cells.
		if(position>EXCEEDNUM)convertView.setVisibility(View.INVISIBLE); //保持位置
		else convertView.setVisibility(View.VISIBLE);
		// Runs on every rebind, so show-all mode survives the delete-button reset above.
		if(allshowflag)
		showallDeleteImage();//每次都显示
		return convertView;
	}
	/**
	 * 设置图标监听器
	 * @param position
	 * @param delete
	 */
	
	private void setDeleteListener(final int position,ImageView delete)
	{
		delete.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				deleteitem(position);
				
			}
		});
	}
    /**
     * Ignores cid and bitmap and just posts message 0, so the refresh runs on the handler's
     * thread.
     */
    public void onImageLoad(Long cid, Bitmap icon) {
        if (photoHandler != null)
            photoHandler.sendEmptyMessage(0);
    }
    /**
     * 图片读取器
     */
    class PhotoHandler extends Handler {
        public void handleMessage(Message msg) {
            // The rebind makes getView fetch the photo now in the cache.
            notifyDataSetChanged();
        }
    }
    
	class ViewHolder{
		public ImageView icon;
		public TextView phoneNumfirst;//号码模式的前面三位
		public TextView phontNumlast;//号码模式的后面几位
		public RelativeLayout textbackground;//背景布局 加深背景处理
		public ImageView delete;//删除按键
		public TextView name;//名称
	
	}
}


/**
 * Receives GROUP_CALL broadcasts through the activity's registerReceiver and handles the intent
 * like a contact-picker reply.
 */
class GroupCallReceiver extends BroadcastReceiver{
	
    public void register(){
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction(GROUP_CALL);
    	registerReceiver(this, intentFilter);
    }
     
    public void unRegister(){
    	unregisterReceiver(this);
    }
     
	@Override
	public void onReceive(Context context, Intent intent) {

		// getData reads the Sms extra under Constants.INTENT_DATA_SMS from this intent.
		if(intent.getAction().equals(GROUP_CALL)){//获取联系人数据
			getData(intent);
		}
		
	}
}
/**
 * Model for one grid cell. The "+" item uses name and imagesource, contacts use name, phoneNumber
 * and cid, and typed numbers set isnewNum with name equal to the number.
 */
class GridItem{
	public String name;
	public String phoneNumber;
	/**
	 * Stays 0 for items built without a contact id.
	 */
	public long cid;
	public int imagesource;
	public boolean isnewNum=false;//是否是新输入的号码。
	public GridItem(){}
	public GridItem(String name,int imagesource){
		this.name=name;
		this.imagesource=imagesource;
	}
	public GridItem(String name,int imagesource,String num){
		this.name=name;
		this.imagesource=imagesource;
		this.phoneNumber=num;
	}
	public GridItem(String name,int imagesource,String num,long id){
		this.name=name;
		this.imagesource=imagesource;
		this.phoneNumber=num;
		this.cid = id;
	}
	public GridItem(String name,String num,boolean isnewNum){
		this.name=name;
		this.phoneNumber=num;
		this.isnewNum=isnewNum;
	}
	@Override
	public String toString() {
		return "GridItem [name=" + name + ", imagesource=" + imagesource+ ", phoneNumber=" + phoneNumber + ", cid=" 
				+ cid + "]";
	}
	
	
	
}
}
