/*
 * Robolectric tests of ContactLoader against a ContactsProvider registered under the contacts
 * authority. setUp fills it with seven contacts, starts the load, which runs in the background,
 * and pumps the main looper until the listener is called. The tests then check the order of the
 * contacts, the letter indexes, and how digits typed on the phone keypad match name initials, full
 * pinyin and phone numbers.
 */
package cn.calvoro.ipcall.contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.ContactsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stub.provider.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class ContactLoaderTest {
	ContactLoader loader = ContactLoader.getInstance();

	@Before
	public void setUp() throws Exception {
		ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		contacts.addContact("张三", null, "138 0013 8000");
		contacts.addContact("Tom Lee", null, "15000001111");
		contacts.addContact("王五", null);
		contacts.addContact("李四", null, "13912345678", "010-62345678");
		contacts.addContact("911", null, "911");
		contacts.addContact("刘备", null, "13700000000");
		contacts.addContact("Alice", null, "18600000000");

		final boolean[] loaded = { false };
		loader.setListener(new ContactLoader.Listener() {
			@Override
			public void onContactLoaded() {
				loaded[0] = true;
			}
		});
		loader.startLoad(RuntimeEnvironment.getApplication());
		// Polls for up to 500 × 20 ms, that is 10 s: the sleep lets the loader's worker get on,
		// and idling the paused main looper runs the listener call posted there.
		for (int i = 0; i < 500 && !loaded[0]; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("listener called on the main looper", loaded[0]);
	}

	@Test
	public void loadsContactsWithNumbersInPinyinOrderWithIndexes() {
		List<String> names = new ArrayList<String>();
		for (ContactEntity contact : loader.getContacts()) {
			names.add(contact.getName());
		}
		// 王五 has no number, so it is left out
		assertEquals(Arrays.asList("911", "Alice", "李四", "刘备", "Tom Lee", "张三"), names);
		assertEquals(Arrays.asList("#", "A", "L", "L", "T", "Z"), loader.getAllFirstLetter());
		Map<String, Integer> first = new HashMap<String, Integer>();
		first.put("#", 0);
		first.put("A", 1);
		first.put("L", 2);
		first.put("T", 4);
		first.put("Z", 5);
		// Each letter maps to the position of its first contact: L is 2 because the two L names
		// sit at 2 and 3.
		assertEquals(first, loader.getFirstIndexer());
		Map<String, List<Integer>> heads = new HashMap<String, List<Integer>>();
		heads.put("李", Arrays.asList(2));
		heads.put("刘", Arrays.asList(3));
		// Within a letter, the positions are grouped again by the first character of the name, one
		// list per character.
		assertEquals(heads, loader.getSecondIndexer().get("L"));
	}

	@Test
	public void matchesNamesByInitialsAndByFullPinyin() {
		// Keypad digits: 9 holds WXYZ and 7 holds PQRS, so "97" is the initials Z and S of the
		// last name in the list; here type 3 goes with an initials match.
		List<ContactEntity> hits = loader.matcher("97");
		assertEquals(1, hits.size());
		assertEquals("张三", hits.get(0).getName());
		assertEquals(3, hits.get(0).getMatcherTpye());
		assertEquals("97", hits.get(0).getMapingPinYinFirst());

		// "san" starts at the second character's pinyin
		hits = loader.matcher("726");
		assertEquals(1, hits.size());
		// Type 2 goes with a full-pinyin match, which 726 (S, A, N on the keypad) gives.
		assertEquals(2, hits.get(0).getMatcherTpye());
		assertEquals(1, hits.get(0).getNameStart());
		assertArrayEquals(new int[] { 0, 5 }, hits.get(0).getPinYinFirstPosition());

		// 5 is JKL and 3 is DEF, so "533" spells the second word of the Latin name; its digits
		// start at index 4, after the first word and one more character.
		hits = loader.matcher("533");
		assertEquals(1, hits.size());
		assertEquals("Tom Lee", hits.get(0).getName());
		assertEquals(3, hits.get(0).getMatcherTpye());
		assertEquals(4, hits.get(0).getMapingPinYinFirst().indexOf("533"));
	}

	@Test
	public void matchesNumbersAndTellsWhichOne() {
		// 6234 occurs only in the landline number once its dash is stripped, not in the mobile
		// one, so the match is by number (type 1) and the position points at the second number.
		List<ContactEntity> hits = loader.matcher("6234");
		assertEquals(1, hits.size());
		assertEquals("李四", hits.get(0).getName());
		assertEquals(1, hits.get(0).getMatcherTpye());
		assertEquals(Arrays.asList("13912345678", "01062345678"), hits.get(0).getPhones());
		assertEquals(1, hits.get(0).getMatcherPhonePosition());
	}
}
