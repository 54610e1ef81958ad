/*
 * Shows the contacts held by the shared ContactLoader in a list with a letter quick bar, and lets
 * the user either pick one number to call or tick several contacts for a group call or SMS. The
 * mode comes from the INTENT_TYPE extra. onCreate starts the load, and the loader's callback then
 * builds the adapter, wires the click and scroll handlers and restores any preselected people, in
 * that order. Selection lives in checkboxMap, keyed by list position. turnCheckbox toggles entries
 * and updates the count on the OK button, and setResultAndreturn turns the map into an Sms result.
 */
package cn.calvoro.ipcall.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.contact.ContactEntity;
import cn.calvoro.ipcall.contact.ContactLoader;
import cn.calvoro.ipcall.contact.NumberColumn;
import cn.calvoro.ipcall.contact.PhotoCacher;
import cn.calvoro.ipcall.util.BaseDialogUtils;
import cn.calvoro.ipcall.util.PixelUtil;
import cn.calvoro.ipcall.vo.Sms;
import cn.calvoro.ipcall.vo.SmsPeople;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 联系列表界面
 * */
public  class ContactCallOrSmsToFriendActivity  extends StatisticsActivity implements  View.OnClickListener {

    /**
     * Filled only by the ContactListAdapter constructor as a copy of the loader's list, so it
     * stays null until loading finishes; every position key in checkboxMap indexes into it.
     */
    List<ContactEntity> contacts=null;
    /**
     * Maps a list position to the chosen number. Unticking stores null instead of removing the
     * key, so any count or export has to skip null values.
     */
    Map<Integer, String> checkboxMap = new HashMap<Integer, String>();

    private  ListView contact_listView = null;
    ContactListAdapter contact_adapter = null;
    ContackQuickbar quickBar;
    private Button contactscreen_ok;
    private Button contactscreen_cancle;// 取消
    private Button contactscreen_back;
    public static final int INTENT_TYPE_PHONE = 1;
    public static final int INTENT_TYPE_SMS = 2;
    public static final int INTENT_TYPE_GROUPCALL = 3;
    public static final String INTENT_TYPE = "INTENT_TYPE";
    public static final String INTENT_SELECT_NUM = "select_number_count";
    public static final String INTENT_SELECT_PEOPLE = "select_number_people";

    private int from;
    /**
     * Count of people the caller had already selected, read from INTENT_SELECT_NUM; turnCheckbox
     * adds it to the current count when it checks the group-call limit of 5.
     */
    private int mSelectNum = 0;
    /**
     * Stays true until the first scroll-state change, so the scroll callbacks fired by the initial
     * layout do not move the quick bar.
     */
    boolean isFirstComing = true;

    ContactLoader loader = ContactLoader.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contact_callfriend_list);

        Intent intent = getIntent();
        from = intent.getIntExtra(INTENT_TYPE, INTENT_TYPE_PHONE);
        // 装载联系人, 载入后处理列表点击事件
        loadContacts();
    }

    /**
     * Restores ticks from the caller's Sms extra by matching each SmsPeople system id to a contact
     * id. For example, if contact ids are [7, 12, 30] and a person has id 12, position 1 gets that
     * person's number; ids with no match are skipped. It needs contacts, the adapter and the OK
     * button, so it only runs after onContactLoadFinish.
     */
    private void setCheckBox(Intent intent) {
        if(intent != null){
            mSelectNum = intent.getIntExtra(INTENT_SELECT_NUM, 0);
            Sms sms = (Sms) intent.getSerializableExtra(INTENT_SELECT_PEOPLE);
            if(sms == null || sms.getSmsPeople() == null){
                return;
            }
            // Built in the same order as contacts, so indexOf returns the list position directly.
            List<Long> contactIds = new ArrayList<Long>();
            for (ContactEntity contact : contacts) {
                contactIds.add(contact.getId());
            }
            int index;
            for (SmsPeople sp : sms.getSmsPeople()) {
                index = contactIds.indexOf(sp.getSystemId());
                if(index != -1 )
                    checkboxMap.put(index, sp.getNum());
            }
            contact_adapter.notifyDataSetChanged();
            int count = contact_adapter.getSelectCount();
            // The count is appended only when it is non-zero; three selections give the ok string
            // followed by "(3)".
            String s = count == 0 ? "" : "("+ contact_adapter.getSelectCount()+")";
            contactscreen_ok.setText(getString(R.string.ok)+s);
        }

    }

    /** 装载联系人,如果成功,则显示联系人列表*/
    void  loadContacts(){
        // The listener fires when the load completes, and the order inside it matters: the adapter
        // and buttons created by onContactLoadFinish are used by both following calls.
        loader.setListener(new ContactLoader.Listener() {
            @Override
            public void onContactLoaded() {
                onContactLoadFinish();
                registerClickHandlerForListview();
                setCheckBox(getIntent());
            }
        });

        loader.startLoad(this);
    }

    /**联系人载入成功:显示列表*/
    void   onContactLoadFinish(){
        contact_listView = (ListView) findViewById(R.id.contactscreen_list);
        contact_adapter = new ContactListAdapter(this);
        contact_listView.setAdapter(contact_adapter);
        quickBar = (ContackQuickbar) findViewById(R.id.contact_quickbar);
        // The quick bar takes the loader's sort keys and both indexers so it can jump the list to
        // a letter.
        quickBar.init(this, loader.getSortkeys(), loader.getFirstIndexer(), loader.getSecondIndexer(), contact_listView);
        quickBar.setVisibility(View.VISIBLE);
        contactscreen_ok = (Button) findViewById(R.id.contactscreen_ok);
        contactscreen_cancle = (Button) findViewById(R.id.contactscreen_cancle);
        contactscreen_back = (Button) findViewById(R.id.show_contact_back);
        // The OK and cancel buttons are wired only in the multi-select modes. In phone mode a
        // number is returned straight from the dialog instead.
        contactscreen_back.setOnClickListener(this);
        // In phone mode these buttons are left as they are and get no listeners, because a number
        // is returned straight from the dialog in that mode.
        if(from == INTENT_TYPE_GROUPCALL || from == INTENT_TYPE_SMS){
            contactscreen_ok.setVisibility(View.VISIBLE);
            contactscreen_cancle.setVisibility(View.VISIBLE);
            contactscreen_ok.setOnClickListener(this);
            contactscreen_cancle.setOnClickListener(this);
        }
        if(contact_adapter.getCount() == 0){
            findViewById(R.id.contact_no_contact).setVisibility(View.VISIBLE);
        }
    }


    void  registerClickHandlerForListview(){
        contact_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popupNumbersListForCall(position);
            }
        });

        contact_listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                isFirstComing = false;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The quick bar compares with this before it moves the list.
                ContactActivity.mLastFirstVisible = totalItemCount - visibleItemCount;
                // The quick bar follows the list only while the user is not pressing it, which
                // stops it fighting a drag on the bar itself.
                if(!quickBar.isPressed() && !isFirstComing ){
                    quickBar.positionToLetter(firstVisibleItem);
                }

            }
        });

    }

    void call(String name, String number, long cid) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.show_contact_back:
                ContactCallOrSmsToFriendActivity.this.finish();
                break;
            case R.id.contactscreen_ok: {
                setResultAndreturn();
                break;
            }
            case R.id.contactscreen_cancle: {
                ContactCallOrSmsToFriendActivity.this.finish();
                break;
            }
            default:
                break;
        }

    }

    /**
     * Exports every non-null entry as SmsPeople, using the name and id of the contact at that
     * position, then finishes with result code 1 and the "INTENT_DATA_SMS" extra. The people come
     * out in HashMap iteration order, not list order.
     */
    private void setResultAndreturn() {
        Intent intent = new Intent();
        Sms sms = new Sms();
        List<SmsPeople> list = new ArrayList<SmsPeople>();
        Set<Map.Entry<Integer, String>> numberEntries = checkboxMap.entrySet();
        for (Map.Entry<Integer, String> numberEntry : numberEntries) {
            if(numberEntry.getValue()!=null){
                ContactEntity contact = contacts.get(numberEntry.getKey());
                String name = contact.getName();
                long id = contact.getId();
                String num = numberEntry.getValue();
                SmsPeople smsPeople = new SmsPeople(id, name, num);
                list.add(smsPeople);
            }
        }
        sms.setSmsPeople(list.toArray(new SmsPeople[list.size()]));
        intent.putExtra("INTENT_DATA_SMS", sms);
        ContactCallOrSmsToFriendActivity.this.setResult(1, intent);
        ContactCallOrSmsToFriendActivity.this.finish();
    }

    /** 适配联系人列表*/
    class ContactListAdapter extends BaseAdapter implements PhotoCacher.Listener,CompoundButton.OnCheckedChangeListener{

        final PhotoCacher photos;
        final Handler photoHandler;
        final LayoutInflater inflater;
        final Drawable defaultIcon;
        final List<String> firstLetters = ContactLoader.getInstance().getAllFirstLetter();
        final NumberColumn numQuery;


        /**
         * Replaces the activity's contacts with a fresh copy of the loader's list. It also
         * registers this adapter as the PhotoCacher listener, so photo arrivals refresh this list.
         */
        public ContactListAdapter(Context context){
            numQuery = NumberColumn.create(context);
            photos = PhotoCacher.getInstance();
            photos.setListener(this);

            photoHandler = new PhotoHandler();
            inflater = LayoutInflater.from(context);
            // 复制已装载的联系人列表
            contacts = new ArrayList<ContactEntity>(ContactLoader.getInstance().getContacts());
            // 默认联系人图像
            defaultIcon = photos.getDefaultContactIcon();
        }

        public  String   getName(int pos ){
            return     contacts.get(pos).getName();
        }
        /**
         * Queries the phone numbers through NumberColumn each time it is called, using the contact
         * id at that position; nothing is cached.
         */
        public  List<String>   getNumbers(int pos ){
            long  id = contacts.get(pos).getId();
            return numQuery.query(id);
        }

        public  long   getContactId(int pos   ){
            return contacts.get(pos).getId();
        }


        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the list position, the same key checkboxMap uses.
            return position;
        }

        class ViewHolder{
            ImageView icon;
            TextView name;
            CheckBox checkbox;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView==null){
                convertView =inflater.inflate(R.layout.contact_callfriend_item, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.contactscreen_photo);
                holder.name = (TextView) convertView.findViewById(R.id.contactscreen_name);
                holder.checkbox = (CheckBox) convertView.findViewById(R.id.contactscreen_checkbox);
                // The listener is attached once per inflated row. The checkbox tag is rewritten
                // with the current position on every bind, and the listener reads that tag.
                holder.checkbox.setOnCheckedChangeListener(this);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Runs before anything else is bound. Its setChecked call fires onCheckedChanged, but
            // because it sets the box to match checkboxMap, that callback takes no action.
            setCheckBoxState(holder, position);

            // 设置名字
            ContactEntity contact = contacts.get(position);
            String name = contact.getName();
            holder.name.setText(name);
            //  圆角联系图标
            Bitmap icon= photos.getPhotoById(contact.getId());
            if (icon != null) {
                BitmapDrawable bitDrawable = new BitmapDrawable(PixelUtil.getRoundedCornerBitmap(ContactCallOrSmsToFriendActivity.this, icon, 10));
                holder.icon.setImageDrawable(bitDrawable);
            } else {
                holder.icon.setImageDrawable(defaultIcon);
            }

            return convertView;
        }

        /**
         * Sending a message to this handler redraws the list on the thread whose looper the
         * handler was created with, not on the thread that delivered the photo.
         */
        class PhotoHandler extends Handler {
            @Override
            public void handleMessage(Message msg) {
                ContactListAdapter.this.notifyDataSetChanged();
            }
        }

        @Override
        public void onImageLoad(Long cid, Bitmap icon) {

            // The cid and bitmap are ignored; the whole list is redrawn and getView fetches photos
            // from the cache again.
            photoHandler.sendEmptyMessage(0);
        }

        public int getSelectCount() {
            int count = 0;
            Set<Map.Entry<Integer, String>> numberEntries = checkboxMap.entrySet();
            for (Map.Entry<Integer, String> numberEntry : numberEntries) {
                if(numberEntry.getValue()!=null){
                    count++;
                }
            }
            return count;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag is the row position set in setCheckBoxState.
            int pos = (Integer) buttonView.getTag();
            String checkedNumber = checkboxMap.get(pos);
            // It acts only when the new box state disagrees with checkboxMap, which is exactly the
            // case of a user tap. If the resulting dialog is dismissed without a pick, its dismiss
            // listener redraws the list and the box snaps back to the map state.
            if(checkedNumber != null && !isChecked){
                popupNumbersListForCall(pos);
            }
            else if(checkedNumber == null && isChecked){
                popupNumbersListForCall(pos);
            }
        }

        /** 根据需求 设置checkbox 的状态
         * @param holder
         * @param position
         */
        private void setCheckBoxState(ViewHolder holder, int position) {
            // In phone mode nothing is set here, so the checkbox keeps whatever state the item
            // layout gives it.
            switch (from) {
                case INTENT_TYPE_GROUPCALL:
                case INTENT_TYPE_SMS:
                    holder.checkbox.setVisibility(View.VISIBLE);
                    holder.checkbox.setTag(position);
                    String checkedNumber = checkboxMap.get(position);
                    if(checkedNumber != null){
                        holder.checkbox.setChecked(true);
                    }else {
                        holder.checkbox.setChecked(false);
                    }
                    break;
            }
        }

    }

    /**
     * Phone mode always opens the number dialog, even for a single number. In multi-select modes,
     * an unticked contact with several numbers opens the dialog, while one with a single number is
     * ticked directly. A ticked contact is unticked; there the number passed in is irrelevant
     * because turnCheckbox only stores null.
     */
    void  popupNumbersListForCall(int position){
        if ( positionIsInValid(position)  )
            return ;

        String name = contact_adapter.getName(position);
        // 根据联系ID,查询联系人电话列表
        List<String>  numList= contact_adapter.getNumbers(position);
        // 没有电话号码, 返回
        if(numList==null||numList.isEmpty()) {
            return ;
        }

        // The list is known to be non-empty here, so the result is an array of exactly its size.
        String[] arry = numList.toArray(new String[1]);
        switch (from) {
            case INTENT_TYPE_PHONE:
                // 显示对话框让用户选择号码
                showDialogSelect(position, name, arry);
                break;
            case INTENT_TYPE_GROUPCALL:
            case INTENT_TYPE_SMS:
                String checkedNumber = checkboxMap.get(position);
                if(checkedNumber == null){
                    if(arry.length > 1) {
                        showDialogSelect(position, name, arry);
                        break;
                    }
                    turnCheckbox(position, arry[0]);
                }
                else {
                    turnCheckbox(position, arry[0]);
                }
                break;
        }

    }

    /**
     * 显示dialog,选择号码
     * @param position
     * @param name
     * @param arry
     */
    private void showDialogSelect(final int position, String name, final String[] arry) {
        // Any dismissal redraws the list, which resyncs the checkboxes with checkboxMap whether or
        // not a number was chosen.
        new BaseDialogUtils(ContactCallOrSmsToFriendActivity.this).setTitle(name).setNoYes(true)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        contact_adapter.notifyDataSetChanged();
                    }
                }).setListViewItem(arry, new BaseDialogUtils.OnItemClickListen() {
                    @Override
                    public void onClick(int which) {
                        addNumberInchecBox(position, arry[which]);
                    }
                });
    }

    /** 根据需求把选中的item加到checkbox中
     * @param position
     * @param number
     */
    private void addNumberInchecBox(final int position, final String number) {
        // In phone mode the chosen number is returned at once under the "number" extra with result
        // code 1, and the activity closes.
        switch (from) {
            case INTENT_TYPE_PHONE:
                ContactCallOrSmsToFriendActivity.this.setResult(1,
                        new Intent().putExtra("number", number));
                ContactCallOrSmsToFriendActivity.this.finish();
                break;
            case INTENT_TYPE_GROUPCALL:
            case INTENT_TYPE_SMS:
                turnCheckbox(position, number);
                break;
        }
    }

    /** 选中状态改变时修改checkboxMap，以及ok按钮上的数字
     * @param position
     * @param num
     */
    private void turnCheckbox(int position, String num) {
        // Toggles the entry and then checks the group-call limit against the combined total. For
        // example, with mSelectNum 3 and two already ticked, a third tick gives 3 + 3 = 6 > 5. The
        // toast is then shown, the new entry is reset to null, and the count goes back to 2.
        String checkedNumber = checkboxMap.get(position);
        if(checkedNumber == null){
            checkboxMap.put(position, num);
        }else {
            checkboxMap.put(position, null);
        }
        contact_adapter.notifyDataSetChanged();
        int count = contact_adapter.getSelectCount();
        if(mSelectNum + count > 5 && from == INTENT_TYPE_GROUPCALL) {
            Toast.makeText(getApplicationContext(), "最多只能添加5个联系人", Toast.LENGTH_SHORT).show();
            checkboxMap.put(position, null);
            contact_adapter.notifyDataSetChanged();
            count = contact_adapter.getSelectCount();
        }
        String s = count == 0 ? "" : "("+ contact_adapter.getSelectCount()+")";
        contactscreen_ok.setText(getString(R.string.ok)+s);
    }

    /**
     * Treats -1 and an empty adapter as no valid row, so clicks on an empty list do nothing.
     */
    boolean  positionIsInValid(int position){
        if( contact_listView.getAdapter().getCount() <= 0  ||  position == -1){
            return true;
        }
        return false;
    }

}
