/*
 * Stand-in for the app's backend (the operator's sign-in, billing and call-switching server):
 * the small state that BackendServer keeps and computes its answers from. Host-side only.
 */
package stub.backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

final class BackendState {

	/** One account of the service. Money is kept in fen. */
	static final class Account {
		String uid, pwd, guid, num = "";
		int capital, gift, charged;
		String capitalExpire = "";
		final List<String[]> packages = new ArrayList<String[]>(); // {t, s, e, v, value}
		final List<String[]> giftDetail = new ArrayList<String[]>(); // {s, e}
		final List<String> family = new ArrayList<String>();
		final List<String> friends = new ArrayList<String>();
		String business = "0";
		boolean frozen;

		int grade() {
			return charged >= 30000 ? 3 : charged >= 10000 ? 2 : charged >= 3000 ? 1 : 0;
		}
	}

	static final int REG_GIFT = 500;

	final Random random = new Random();
	final Map<String, Account> byUid = new LinkedHashMap<String, Account>();
	final Map<String, String> codes = new HashMap<String, String>(); // number -> verification code
	final Map<String, String> smsOut = new HashMap<String, String>(); // number -> last text sent
	final Map<String, Integer> cards = new HashMap<String, Integer>(); // "num/pwd" -> fen
	final List<JSONObject> messages = new ArrayList<JSONObject>();
	final List<JSONObject> pushes = new ArrayList<JSONObject>();
	final List<String> pushStamps = new ArrayList<String>();
	String pushVer = "";
	String latestVer, verNote = "";

	Account byGuid(String guid) {
		for (Account a : byUid.values()) {
			if (guid.length() > 0 && guid.equals(a.guid)) {
				return a;
			}
		}
		return null;
	}

	Account byNum(String num) {
		for (Account a : byUid.values()) {
			if (num.length() > 0 && num.equals(a.num)) {
				return a;
			}
		}
		return null;
	}

	Account create(String guid) {
		Account a = new Account();
		do {
			a.uid = String.valueOf(10000000 + random.nextInt(90000000));
		} while (byUid.containsKey(a.uid));
		a.pwd = digits(6);
		a.guid = guid;
		a.packages.add(new String[] { "p" + a.uid, "注册礼包 " + yuan(REG_GIFT) + "元", date(30), "true",
				String.valueOf(REG_GIFT) });
		byUid.put(a.uid, a);
		return a;
	}

	/** Binds the number to the account; a number belongs to one account only. */
	void bind(Account a, String num) {
		Account old = byNum(num);
		if (old != null) {
			old.num = "";
		}
		a.num = num;
	}

	String digits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	/** Rank by charged total among all accounts, 1 = most. */
	int rank(Account a) {
		int r = 1;
		for (Account o : byUid.values()) {
			if (o.charged > a.charged) {
				r++;
			}
		}
		return r;
	}

	static String yuan(int fen) {
		return String.format(Locale.ROOT, "%d.%02d", fen / 100, fen % 100);
	}

	static String date(int daysFromNow) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, daysFromNow);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(c.getTime());
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new java.util.Date());
	}
}
