/*
 * Shows the loaded contacts in a list and lets the user pick numbers, in one of two modes read
 * from the INTENT_TYPE extra. In phone mode, the default, tapping a contact opens a dialog of its
 * numbers, and the chosen one is returned under "number" before the activity finishes. In SMS mode
 * each row gets a checkbox, checkboxMap holds the number chosen for each list position, and OK
 * returns them as an Sms under "INTENT_DATA_SMS". Setup runs only after ContactLoader reports
 * completion: the adapter is built first (it fills mContactsList), then the click handler, then
 * the rows pre-checked from the incoming "checkBox" extra.
 */
package cn.calvoro.ipcall.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.contact.ContactEntity;
import cn.calvoro.ipcall.contact.ContactLoader;
import cn.calvoro.ipcall.contact.NumberColumn;
import cn.calvoro.ipcall.contact.PhotoCacher;
import cn.calvoro.ipcall.util.BaseDialogUtils;
import cn.calvoro.ipcall.util.Strings;
import cn.calvoro.ipcall.vo.Sms;
import cn.calvoro.ipcall.vo.SmsPeople;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactScreenActivity extends StatisticsActivity
{
	public static final int INTENT_TYPE_PHONE = 1;
	public static final int INTENT_TYPE_SMS = 2;
	public static final String INTENT_TYPE = "INTENT_TYPE";

	/**
	 * Assigned by the ContactListAdapter constructor and null until loading finishes, so nothing
	 * that indexes it may run before onContactLoadFinish.
	 */
	List<ContactEntity> mContactsList = null;
	/**
	 * Keyed by list position, not contact id. A null value means unchecked, because toggling off
	 * stores null instead of removing the key, so any count must skip null values.
	 */
	Map<Integer, String> checkboxMap = new HashMap<Integer, String>();

	ListView listView = null;
	ContactListAdapter adapter = null;
	ContactLoader loader = ContactLoader.getInstance();
	Button contactscreen_ok, contactscreen_cancle;
	/**
	 * Mode taken from INTENT_TYPE. A value other than the two constants matches no case in the
	 * mode switches, so taps do nothing and no checkboxes are bound.
	 */
	int from;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_screen_list);
		Intent intent = getIntent();
		from = intent.getIntExtra(INTENT_TYPE, INTENT_TYPE_PHONE);

		// The list's handlers and the checked rows are set in onContactLoadFinish.
		loadContacts();
	}

	/**
	 * Pre-checks rows from an Sms passed in under "checkBox". Each SmsPeople's system id is looked
	 * up in a list of ids built in the same order as mContactsList, so its index is the row
	 * position. People whose id is not among the loaded contacts are skipped, and with duplicate
	 * ids the first row wins.
	 */
	private void setCheckBox(Intent intent)
	{
		if (intent != null)
		{
			Sms sms = (Sms) intent.getSerializableExtra("checkBox");
			if (sms != null && sms.getSmsPeople() != null)
			{
				ArrayList<Long> contactIds = new ArrayList<Long>();
				for (ContactEntity contact : mContactsList)
				{
					contactIds.add(contact.getId());
				}

				for (SmsPeople sp : sms.getSmsPeople())
				{
					int i = contactIds.indexOf(sp.getSystemId());
					if (i != -1)
					{
						checkboxMap.put(i, sp.getNum());
					}
				}
				// Rebinds the rows so the new checks appear, then labels OK with the count: three
				// selected gives the ok text followed by "(3)", and zero gives no suffix.
				adapter.notifyDataSetChanged();
				int count = adapter.getSelectCount();
				String s = count == 0 ? "" : ("(" + adapter.getSelectCount() + ")");
				contactscreen_ok.setText(getString(R.string.ok) + s);
			}
		}
	}

	void loadContacts()
	{
		// The three calls keep this order because the click handler needs listView and setCheckBox
		// needs both adapter and mContactsList, all of which onContactLoadFinish creates.
		loader.setListener(new ContactLoader.Listener()
		{
			@Override
			public void onContactLoaded()
			{
				onContactLoadFinish();
				registerClickHandlerForListview();
				setCheckBox(getIntent());
			}
		});
		loader.startLoad(this);
	}

	void onContactLoadFinish()
	{
		listView = (ListView) findViewById(R.id.contactscreen_list);
		adapter = new ContactListAdapter(this);
		listView.setAdapter(adapter);

		contactscreen_ok = (Button) findViewById(R.id.contactscreen_ok);
		contactscreen_cancle = (Button) findViewById(R.id.contactscreen_cancle);
		// OK and cancel are shown and wired only in SMS mode; in phone mode the number comes back
		// from the selection dialog instead.
		if (from == INTENT_TYPE_SMS)
		{
			contactscreen_ok.setVisibility(View.VISIBLE);
			contactscreen_cancle.setVisibility(View.VISIBLE);
			contactscreen_ok.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent();
					Sms sms = new Sms();
					List<SmsPeople> list = new ArrayList<SmsPeople>();
					// Rows toggled off still have a key with a null value, so they are skipped.
					// The result follows HashMap iteration order, not list order.
					for (Map.Entry<Integer, String> numberEntry : checkboxMap.entrySet())
					{
						if (numberEntry.getValue() != null)
						{
							ContactEntity contact = mContactsList.get(numberEntry.getKey());
							String name = contact.getName();
							long id = contact.getId();
							String num = numberEntry.getValue();

							SmsPeople smsPeople = new SmsPeople(id, name, num);
							list.add(smsPeople);
						}
					}

					sms.setSmsPeople(list.toArray(new SmsPeople[list.size()]));
					intent.putExtra("INTENT_DATA_SMS", sms);
					// Result code 1 is returned even when nothing is selected, in which case the
					// array is empty.
					setResult(1, intent);
					finish();
				}

			});
			contactscreen_cancle.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});

		}

		// Reveals the empty-state view when the loader delivered no contacts.
		if (adapter.getCount() == 0)
		{
			findViewById(R.id.contact_no_contact).setVisibility(View.VISIBLE);
		}
	}

	void registerClickHandlerForListview()
	{
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				popupNumbersListForCall(position);
			}
		});
	}

	/**
	 * Handles a row tap or a checkbox change. In phone mode every tap opens the number dialog. In
	 * SMS mode an unchecked contact with several numbers opens the dialog first, while one with a
	 * single number is checked at once. An already checked contact is unchecked, and the
	 * numbers[0] passed then is ignored because turnCheckbox stores null. Contacts with no numbers
	 * do nothing.
	 */
	void popupNumbersListForCall(final int position)
	{
		if (positionIsInValid(position))
		{
			return;
		}

		String name = adapter.getName(position);
		List<String> numList = adapter.getNumbers(position);

		if (numList != null && !numList.isEmpty())
		{
			// With a non-empty list the returned array is sized to the list, so numbers.length is
			// the number count.
			final String[] numbers = numList.toArray(new String[1]);
			switch (from)
			{
			case INTENT_TYPE_PHONE:
				showDialogSelect(position, name, numbers);
				break;
			case INTENT_TYPE_SMS:
				String checkedNumber = checkboxMap.get(position);
				if (checkedNumber == null)
				{
					// Several numbers: let the user pick one before checking the contact
					if (numbers.length > 1)
					{
						showDialogSelect(position, name, numbers);
						break;
					}
					turnCheckbox(position, numbers[0]);
				}
				else
					turnCheckbox(position, numbers[0]);
				break;

			}

		}

	}

	/**
	 * Lists the numbers in a dialog titled with the contact's name. Dismissing it refreshes the
	 * list, which sets each checkbox back from checkboxMap, so a box the user ticked before
	 * cancelling the dialog returns to unchecked.
	 */
	private void showDialogSelect(final int position, String name, final String[] numbers)
	{
		new BaseDialogUtils(this).setTitle(name).setNoYes(true).setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				adapter.notifyDataSetChanged();
			}

		}).setListViewItem(numbers, new BaseDialogUtils.OnItemClickListen()
		{

			@Override
			public void onClick(int which)
			{
				addNumberInchecBox(position, numbers[which]);
			}
		});
	}

	/**
	 * Phone mode returns the chosen number with result code INTENT_TYPE_PHONE and closes; SMS mode
	 * toggles the row using that number.
	 */
	private void addNumberInchecBox(int position, String number)
	{
		switch (from)
		{
		case INTENT_TYPE_PHONE:
			setResult(INTENT_TYPE_PHONE, new Intent().putExtra("number", number));
			finish();
			break;
		case INTENT_TYPE_SMS:
			turnCheckbox(position, number);
			break;

		}
	}

	/**
	 * Toggles a row: if no number is stored it checks the row with num, otherwise it stores null
	 * to uncheck. It then refreshes the rows and the OK label, so two remaining checks give the ok
	 * text plus "(2)".
	 */
	private void turnCheckbox(int position, String num)
	{
		String checkedNumber = checkboxMap.get(position);
		if (checkedNumber == null)
		{
			checkboxMap.put(position, num);
		}
		else
			checkboxMap.put(position, null);
		adapter.notifyDataSetChanged();
		int count = adapter.getSelectCount();
		String s = count == 0 ? "" : ("(" + adapter.getSelectCount() + ")");
		contactscreen_ok.setText(getString(R.string.ok) + s);

	}

	/**
	 * True when the list is empty or the position is -1, the value AdapterView uses for no
	 * position.
	 */
	boolean positionIsInValid(int position)
	{
		if (listView.getAdapter().getCount() <= 0 || position == -1)
		{
			return true;
		}
		return false;
	}

	void call(String name, String number, long cid)
	{
	}

	/**
	 * Binds the rows of mContactsList, with photos from PhotoCacher and section letters from a
	 * list that must line up index by index with the contacts. It registers itself as the photo
	 * cache's listener, and each photo arrival posts to photoHandler so that the refresh runs on
	 * the looper of the thread that built the adapter.
	 */
	class ContactListAdapter extends BaseAdapter implements PhotoCacher.Listener
	{
		/**
		 * Read once at construction and indexed by row position alongside mContactsList.
		 */
		final List<String> firstLetters = ContactLoader.getInstance().getAllFirstLetter();
		final NumberColumn numQuery;
		final PhotoCacher photos;
		final Handler photoHandler;
		final LayoutInflater inflater;
		final Drawable defaultIcon;

		public ContactListAdapter(Context context)
		{
			super();
			numQuery = NumberColumn.create(context);
			photos = PhotoCacher.getInstance();
			photos.setListener(this);
			// Created on the constructing thread, so it binds to that thread's looper.
			photoHandler = new PhotoHandler();
			inflater = LayoutInflater.from(context);
			// The activity's contact list is set here; setCheckBox and the OK handler depend on
			// it.
			mContactsList = ContactLoader.getInstance().getContacts();
			defaultIcon = photos.getDefaultContactIcon();

		}

		public String getName(int pos)
		{
			return mContactsList.get(pos).getName();
		}

		/**
		 * Numbers are queried by contact id through NumberColumn on every call, not cached on the
		 * entity.
		 */
		public List<String> getNumbers(int pos)
		{
			ContactEntity contact = mContactsList.get(pos);
			long id = contact.getId();
			return numQuery.query(id);
		}

		public long getContactId(int pos)
		{
			return mContactsList.get(pos).getId();
		}

		@Override
		public int getCount()
		{
			return mContactsList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mContactsList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.contact_screen_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.contactscreen_photo);
				holder.name = (TextView) convertView.findViewById(R.id.contactscreen_name);
				holder.sortLetter = (TextView) convertView.findViewById(R.id.contactscreen_sort_letter);
				holder.sortLine = convertView.findViewById(R.id.contactscreen_sort_letter_line);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.contactscreen_checkbox);
				// Acts only when the box's new state disagrees with checkboxMap, so the setChecked
				// calls made during binding, which match the map, do not reopen the number dialog.
				holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						// The row comes from the tag set during binding, because recycled views
						// move between rows.
						int pos = (Integer) buttonView.getTag();
						String checkedNumber = checkboxMap.get(pos);
						if (checkedNumber != null && !isChecked)
						{
							popupNumbersListForCall(pos);
						}
						else if (checkedNumber == null && isChecked)
						{
							popupNumbersListForCall(pos);
						}

					}

				});
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			switch (from)
			{
			case INTENT_TYPE_SMS:
				holder.checkbox.setVisibility(View.VISIBLE);
				// The tag must be set before setChecked, since setChecked fires the listener,
				// which reads the tag to find the row.
				holder.checkbox.setTag(position);
				String checkedNumber = checkboxMap.get(position);
				if (checkedNumber != null)
				{
					holder.checkbox.setChecked(true);
				}
				else
					holder.checkbox.setChecked(false);
				break;
			}

			ContactEntity contact = mContactsList.get(position);
			String name = contact.getName();
			holder.name.setText(name);
			// With no cached photo yet, the row shows the default icon; a later load triggers
			// onImageLoad and a rebind.
			Bitmap icon = photos.getPhotoById(contact.getId());

			if (icon != null)
			{
				holder.icon.setImageBitmap(icon);
			}
			else
			{
				holder.icon.setImageDrawable(defaultIcon);
			}
			// Example: letters A, A, B at rows 0 to 2 show headers on rows 0 and 2. Row 0 is
			// compared against a single space.
			String curLetter = firstLetters.get(position).toString();
			String preLetter;
			if (position - 1 >= 0)
			{
				preLetter = firstLetters.get(position - 1).toString();
			}
			else
			{
				preLetter = " ";
			}

			// Show the section header only on the first entry of each letter group
			if (Strings.notEmpty(curLetter))
			{

				if (!curLetter.equals(preLetter))
				{
					holder.sortLetter.setVisibility(View.VISIBLE);
					holder.sortLine.setVisibility(View.VISIBLE);
					holder.sortLetter.setText(curLetter);
				}
				else
				{
					holder.sortLetter.setVisibility(View.GONE);
					holder.sortLine.setVisibility(View.GONE);
				}
			}
			else
			{
				holder.sortLetter.setVisibility(View.GONE);
				holder.sortLine.setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public void onImageLoad(Long cid, Bitmap icon)
		{
			// The refresh goes through photoHandler, so notifyDataSetChanged runs on the handler's
			// looper rather than on whichever thread reports the photo.
			photoHandler.sendEmptyMessage(0);
		}

		class ViewHolder
		{
			ImageView icon;
			TextView name;
			TextView sortLetter;
			View sortLine;
			CheckBox checkbox;
		}

		class PhotoHandler extends Handler
		{
			@Override
			public void handleMessage(Message msg)
			{
				notifyDataSetChanged();
			}
		}

		/**
		 * Counts entries with a non-null number, since unchecked rows keep their key with a null
		 * value.
		 */
		public int getSelectCount()
		{
			int count = 0;
			for (Map.Entry<Integer, String> numberEntry : checkboxMap.entrySet())
			{
				if (numberEntry.getValue() != null)
					count++;
			}
			return count;
		}
	}
}
