package stub.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;

/**
 * Stand-in for the device's Contacts provider (authority com.android.contacts), which Robolectric
 * lacks. It answers only what the app asks: phones with contact id, name and number
 * (data/phones), phone lookup by number (phone_lookup/NUMBER), the contact photo
 * (contacts/ID/photo, read by Contacts.openContactPhotoInputStream), and it notifies the contacts
 * URI the app watches when the host adds a contact. Backed by in-memory SQLite rows the host adds
 * with addContact. Register with Robolectric.setupContentProvider(ContactsProvider.class,
 * ContactsContract.AUTHORITY).
 */
public class ContactsProvider extends ContentProvider {
	static final int PHONES = 1;
	static final int LOOKUP = 2;
	static final int PHOTO = 3;
	static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", LOOKUP);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", PHOTO);
	}

	SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, data15 BLOB)");
				// column names as the real provider's: Phone.NUMBER is data1, PhoneLookup.NUMBER is number, Photo.PHOTO is data15
				db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, digits TEXT)");
				db.execSQL("CREATE VIEW phone_view AS SELECT p._id AS _id, p.contact_id AS contact_id, c.display_name AS display_name,"
						+ " p.data1 AS data1, p.digits AS digits FROM phones p JOIN contacts c ON c._id = p.contact_id");
				db.execSQL("CREATE VIEW lookup_view AS SELECT c._id AS _id, c.display_name AS display_name, p.data1 AS number,"
						+ " p.digits AS digits FROM phones p JOIN contacts c ON c._id = p.contact_id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	/** Host side: adds a contact (photo may be null) with its numbers; returns its id. */
	public long addContact(String name, byte[] photo, String... numbers) {
		ContentValues contact = new ContentValues();
		contact.put("display_name", name);
		contact.put("data15", photo);
		long id = db.insert("contacts", null, contact);
		for (String number : numbers) {
			ContentValues phone = new ContentValues();
			phone.put("contact_id", id);
			phone.put("data1", number);
			phone.put("digits", digits(number));
			db.insert("phones", null, phone);
		}
		getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
		return id;
	}

	static String digits(String number) {
		return number.replaceAll("[^0-9]", "");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (MATCHER.match(uri)) {
		case PHONES:
			return db.query("phone_view", projection, selection, selectionArgs, null, null, sortOrder);
		case LOOKUP:
			// one row per contact having the number (digits compared); _id is the contact id
			return db.query(true, "lookup_view", projection, "digits=?", new String[] { digits(uri.getLastPathSegment()) }, null, null, sortOrder, null);
		case PHOTO:
			return db.query("contacts", projection, "_id=?", new String[] { uri.getPathSegments().get(1) }, null, null, null);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("The app does not write contacts");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app does not write contacts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app does not write contacts");
	}
}
