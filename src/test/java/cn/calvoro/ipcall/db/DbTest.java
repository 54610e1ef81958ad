/*
 * Robolectric tests of the app's SQLite tables through DbMsg and DbSms: each test empties its
 * table first, then adds rows and checks what is read back, the new-message flag and deletion.
 */
package cn.calvoro.ipcall.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.database.Cursor;

import cn.calvoro.ipcall.vo.Msg;
import cn.calvoro.ipcall.vo.Sms;
import cn.calvoro.ipcall.vo.SmsPeople;

@RunWith(RobolectricTestRunner.class)
public class DbTest {

	Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void messagesAreAddedReadAndDeleted() {
		DbMsg db = new DbMsg(ctx);
		db.delAll();
		assertTrue(db.add(new Msg("2", "公告", "旧的", "2", "2012-05-01 10:00", false)));
		// Only this message is added with the last flag true, and once it is deleted isNew turns
		// false, so that flag is what marks a message new.
		assertTrue(db.add(new Msg("2", "优惠", "新的", "2", "2012-06-01 10:00", true)));
		assertTrue(db.isNew());

		// Both rows have type 2, so neither is left out by the types 5 and 1; the one added second
		// comes back first.
		List<Msg> all = db.getAllNotLikeType(new String[] { "5", "1" });
		assertEquals("新的", all.get(0).getBody());
		assertEquals("新的", db.getNew("2").getBody());

		assertTrue(db.del(all.get(0).get_id()));
		assertFalse(db.isNew());
		// A second delete of the same id returns false: del reports whether a row was removed.
		assertFalse(db.del(all.get(0).get_id()));
	}

	@Test
	public void smsIsStoredWithItsPeopleAndKeepsLeadingZero() {
		DbSms db = new DbSms(ctx);
		db.delAll();
		Sms sms = new Sms();
		sms.setContent("你好");
		sms.setSendDate(new Date());
		// The number begins with 0, and reading it back as a string checks that it was not stored
		// as a number.
		sms.setSmsPeople(new SmsPeople[] { new SmsPeople(7, "张三", "01012345678") });
		assertTrue(db.add(sms));

		Cursor cur = db.getCursor();
		cur.moveToFirst();
		long id = cur.getLong(cur.getColumnIndex("_id"));
		cur.close();
		// The people rows point at their message through smsId, the _id read from the cursor
		// above.
		cur = Db.getInstance(ctx).getReadableDatabase().rawQuery("select num from SmsPeople where smsId = ?",
				new String[] { String.valueOf(id) });
		cur.moveToFirst();
		assertEquals("01012345678", cur.getString(0));
		cur.close();
		assertTrue(db.del(id));
		// After the only message is deleted, delAll on the empty table returns false.
		assertFalse(db.delAll());
	}
}
