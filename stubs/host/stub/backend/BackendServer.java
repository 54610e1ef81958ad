/*
 * Stand-in for the app's backend: the operator's sign-in, billing and call-switching server that
 * every task posts to (main/BuildConfig: netcall.aspx). It speaks the app's wire format - form
 * body "request=" + Base64(zlib(JSON)), reply Base64(zlib({"ctx":{...},"resp":{...}})) - keeps a
 * small BackendState and computes every answer from the request and that state. Host-side only:
 * tests and the launcher start it on a free loopback port and point the app at it with the
 * standard http.proxyHost/http.proxyPort properties (startAsProxy), which the app reads through
 * android.net.Proxy. After answering a call over the network (wifi or 3g) it rings the app through
 * the SIP stand-in, as the operator's SIP server does.
 */
package stub.backend;

import android.os.Handler;
import android.os.Looper;

import cn.calvoro.ipcall.main.BuildConfig;
import cn.calvoro.ipcall.main.Runtimes;
import cn.calvoro.ipcall.sip.SQTSipManger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.ot24.sip.ua.SipAudioCall;
import net.ot24.sip.ua.SipException;
import net.ot24.sip.ua.SipManager;

import stub.backend.BackendState.Account;

public final class BackendServer {

	/** The stand-in's SMS gateway number, handed out in regauto/regsms replies. */
	public static final String GATEWAY = "1069012345";
	static final String[] BUSINESS = { "不显示号码", "显示本机号码", "显示固定号码" };

	final HttpServer http;
	final BackendState st = new BackendState();
	/** Port of the SIP server named in login replies. */
	int sipPort = 5060;
	volatile SipAudioCall rung;
	/** Off: regauto asks the device to register by number (autoRegistration). */
	boolean autoReg = true;
	/** Down: the SMS gateway takes no text (smsGateway). */
	boolean gatewayUp = true;
	/** On: a client older than the published version gets err 4 to every request (forceUpdate). */
	boolean forced;

	static final class Fail extends Exception {
		final int err;

		Fail(int err, String reason) {
			super(reason);
			this.err = err;
		}
	}

	private BackendServer() throws IOException {
		st.latestVer = BuildConfig.getAppVer();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", ex -> {
			try {
				exchange(ex);
			} finally {
				ex.close();
			}
		});
		http.start();
	}

	public static BackendServer start() throws IOException {
		return new BackendServer();
	}

	/** Starts the stand-in and points the app at it: http.proxyHost/http.proxyPort. */
	public static BackendServer startAsProxy() throws IOException {
		BackendServer s = start();
		System.setProperty("http.proxyHost", s.host());
		System.setProperty("http.proxyPort", String.valueOf(s.port()));
		return s;
	}

	public void stop() {
		http.stop(0);
		if (String.valueOf(port()).equals(System.getProperty("http.proxyPort"))) {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	String host() {
		return http.getAddress().getAddress().getHostAddress();
	}

	// ---- host-side calls (tests, launcher) ----

	/**
	 * The SMS gateway receives a text from a phone. A registration SMS (guid&chan+ver in the
	 * registration alphabet) binds fromNumber to that device's account. Returns whether it did.
	 */
	public boolean receiveSms(String fromNumber, String text) {
		String plain = smsDecode(text);
		int amp = plain.lastIndexOf('&');
		synchronized (st) {
			Account a = amp > 0 && gatewayUp ? st.byGuid(plain.substring(0, amp)) : null;
			if (a == null) {
				return false;
			}
			st.bind(a, fromNumber);
			return true;
		}
	}

	/** The last text the service "sent" by SMS to this number, or null. */
	public String lastSmsTo(String number) {
		synchronized (st) {
			return st.smsOut.get(number);
		}
	}

	/**
	 * On (the default) regauto registers a device by its identity; off, it answers that the device
	 * must register by number (resp t "regua", manu "true", no account).
	 */
	public void autoRegistration(boolean on) {
		synchronized (st) {
			autoReg = on;
		}
	}

	/** Whether the SMS gateway is in service (the default); while down, receiveSms binds nothing. */
	public void smsGateway(boolean up) {
		synchronized (st) {
			gatewayUp = up;
		}
	}

	/** Whether clients older than the published version must update before anything else. */
	public void forceUpdate(boolean on) {
		synchronized (st) {
			forced = on;
		}
	}

	/** Gives the account another gift package to claim. */
	public void addGift(String uid, String name, int yuan) {
		synchronized (st) {
			Account a = st.byUid.get(uid);
			a.packages.add(new String[] { "p" + uid + "-" + a.packages.size(), name + " " + BackendState.yuan(yuan * 100) + "元",
					BackendState.date(30), "true", String.valueOf(yuan * 100) });
		}
	}

	/** Freezes the account: its replies carry ctx status "1". */
	public void freeze(String uid) {
		synchronized (st) {
			st.byUid.get(uid).frozen = true;
		}
	}

	/** Makes one recharge card valid; charging it once spends it. */
	public void addValidCard(String num, String pwd, int yuan) {
		synchronized (st) {
			st.cards.put(num + "/" + pwd, yuan * 100);
		}
	}

	/** t: 1 promotion, 2 system, 5 warning...; end ("yyyy-MM-dd HH:mm:ss") for t "1", else null. */
	public void publishMessage(String t, String head, String body, String end) {
		synchronized (st) {
			try {
				JSONObject m = new JSONObject().put("t", t).put("h", head).put("b", body)
						.put("w", BackendState.now());
				st.messages.add(end == null ? m : m.put("e", end));
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	public void publishVersion(String ver, String note) {
		synchronized (st) {
			st.latestVer = ver;
			st.verNote = note;
		}
	}

	/** A push item for pull; notifyTitle null means no notification. */
	public void publishPush(String pos, int type, String body, String notifyTitle, String notifyBody) {
		synchronized (st) {
			try {
				String stamp = BackendState.now();
				if (stamp.compareTo(st.pushVer) <= 0) {
					SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
					Calendar c = Calendar.getInstance();
					c.setTime(f.parse(st.pushVer));
					c.add(Calendar.SECOND, 1);
					stamp = f.format(c.getTime());
				}
				JSONObject limit = new JSONObject().put("begin", BackendState.now())
						.put("end", BackendState.date(30) + " 23:59:59").put("count", 1).put("free", 0)
						.put("display", 1);
				JSONObject item = new JSONObject()
						.put("show", new JSONObject().put("pos", pos).put("limit", limit))
						.put("content", new JSONObject().put("body", body).put("type", type));
				if (notifyTitle != null) {
					item.put("notify", new JSONObject().put("title", notifyTitle).put("body", notifyBody)
							.put("intent", "dial").put("url", "").put("delay", 0));
				}
				st.pushes.add(item);
				st.pushStamps.add(stamp);
				st.pushVer = stamp;
			} catch (JSONException | ParseException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	/** The last call the SIP server rang the app with, or null. */
	public SipAudioCall lastRing() {
		return rung;
	}

	/**
	 * As the operator's SIP server does for a call over the network: it calls the app's open SIP
	 * profile, which then bridges to the called number. On the app's main looper, as the SIP
	 * library reports; nothing rings when no profile is open.
	 */
	void ring(final String called) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				SipManager sip = SQTSipManger.getInstance(Runtimes.getContext()).getSipManager();
				try {
					rung = sip == null ? null : sip.ringIn(called);
				} catch (SipException e) {
					rung = null;
				}
			}
		});
	}

	// ---- HTTP ----

	void exchange(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] out;
		if (path.startsWith("/download/")) {
			String file;
			synchronized (st) {
				file = "/download/update-" + st.latestVer + ".apk";
			}
			if (!path.equals(file)) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			out = ("stand-in update package " + path.substring(10)).getBytes(StandardCharsets.UTF_8);
		} else {
			String raw = "GET".equals(ex.getRequestMethod()) ? ex.getRequestURI().getRawQuery()
					: new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
			JSONObject reply;
			synchronized (st) {
				reply = answer(field(raw, "request"), path.startsWith("/wap/"));
			}
			out = Base64.getEncoder().encode(deflate(reply.toString().getBytes(StandardCharsets.UTF_8)));
		}
		ex.getResponseHeaders().set("Content-Type", "text/plain");
		ex.sendResponseHeaders(200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/** The value of a form field, decoded as a form is. */
	static String field(String raw, String name) {
		int i = raw == null ? -1 : raw.indexOf(name + "=");
		if (i < 0) {
			return "";
		}
		String v = raw.substring(i + name.length() + 1);
		int amp = v.indexOf('&');
		return URLDecoder.decode(amp < 0 ? v : v.substring(0, amp), StandardCharsets.UTF_8);
	}

	JSONObject answer(String request, boolean wapGet) {
		JSONObject ctx = new JSONObject();
		JSONObject resp = new JSONObject();
		JSONObject out = new JSONObject();
		try {
			try {
				JSONObject root = new JSONObject(new String(inflate(Base64.getMimeDecoder().decode(request)),
						StandardCharsets.UTF_8));
				JSONObject c = root.getJSONObject("ctx");
				if (forced && compareVer(st.latestVer, s(c, "ver")) > 0) {
					throw new Fail(4, updateUrl());
				}
				Account a = serve(root.getJSONObject("req"), c, ctx, resp, wapGet);
				ctx.put("err", 0);
				if (a != null) {
					ctx.put("vip", String.valueOf(a.grade()));
					if (a.frozen) {
						ctx.put("status", "1");
					}
				}
				messages(c, ctx);
			} catch (Fail f) {
				ctx = new JSONObject().put("err", f.err).put(f.err == 4 ? "url" : "reason", f.getMessage());
				resp = new JSONObject();
			} catch (JSONException | IllegalArgumentException e) {
				ctx = new JSONObject().put("err", 3).put("reason", "请求格式错误");
				resp = new JSONObject();
			}
			out.put("ctx", ctx).put("resp", resp);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return out;
	}

	static String s(JSONObject o, String key) {
		return o.optString(key, "");
	}

	Account auth(JSONObject c) throws Fail {
		Account a = st.byUid.get(s(c, "uid"));
		if (a == null) {
			throw new Fail(2, "账号不存在");
		}
		if (!a.pwd.equals(s(c, "pwd"))) {
			throw new Fail(3, "密码错误");
		}
		return a;
	}

	Account serve(JSONObject q, JSONObject c, JSONObject ctx, JSONObject resp, boolean wapGet)
			throws Fail, JSONException {
		String t = s(q, "t");
		String guid = s(c, "imsi");
		Account a;
		switch (t) {
		case "regauto":
			if (guid.isEmpty()) {
				throw new Fail(3, "缺少设备标识");
			}
			if (!autoReg) {
				resp.put("t", "regua").put("manu", "true").put("prio", "0");
				return null;
			}
			a = st.byGuid(guid);
			boolean exist = a != null;
			if (!exist) {
				a = st.create(guid);
			}
			account(resp.put("t", t).put("exist", String.valueOf(exist)), a);
			numFetch(resp, a);
			balance(resp, a);
			ctx.put("reason", exist ? "欢迎回来，" + a.uid : "欢迎使用，已为您开通账号" + a.uid);
			return a;
		case "regsms":
		case "regwap":
			a = st.byGuid(s(q, "uuid").isEmpty() ? guid : s(q, "uuid"));
			if (a == null) {
				throw new Fail(2, "账号不存在");
			}
			// Off wifi the operator's WAP gateway knows the line's number: here the SIM's own one.
			if (wapGet && a.num.isEmpty() && s(c, "simnum").length() == 11) {
				st.bind(a, s(c, "simnum"));
			}
			account(resp, a);
			numFetch(resp, a);
			return a;
		case "regmanu": {
			String num = s(q, "num");
			if (num.isEmpty()) {
				throw new Fail(3, "请输入手机号码");
			}
			if (st.byNum(num) != null) {
				throw new Fail(3, "该号码已注册，请直接登录或找回密码");
			}
			String code = st.digits(6);
			st.codes.put(num, code);
			st.smsOut.put(num, "您的验证码是" + code);
			resp.put("exist", String.valueOf(st.byNum(num) != null)).put("verify", "true").put("verifyway", "1");
			return null;
		}
		case "regverify": {
			String num = s(q, "account");
			String code = s(q, "pwd");
			if (code.isEmpty() || !code.equals(st.codes.get(num))) {
				throw new Fail(3, "验证码错误");
			}
			st.codes.remove(num);
			a = st.byNum(num);
			if (a == null) {
				a = st.byGuid(guid);
				if (a == null || !a.num.isEmpty()) {
					a = st.create(a == null ? guid : "");
				}
				st.bind(a, num);
			}
			account(resp, a);
			ctx.put("reason", "欢迎使用，您的账号是" + a.uid);
			return a;
		}
		case "login": {
			String acc = s(q, "account");
			a = st.byUid.containsKey(acc) ? st.byUid.get(acc) : st.byNum(acc);
			if (a == null || !a.pwd.equals(s(q, "pwd"))) {
				throw new Fail(3, "账号或密码错误");
			}
			account(resp, a);
			resp.put("sipurl", host() + ":" + sipPort).put("sipid", a.uid).put("sippwd", a.pwd);
			return a;
		}
		case "findpwd":
			a = st.byNum(s(q, "num"));
			if (a == null) {
				throw new Fail(3, "该号码未注册");
			}
			st.smsOut.put(a.num, "您的密码是" + a.pwd);
			return a;
		default:
			a = auth(c);
			kind(t, q, c, a, ctx, resp);
			return a;
		}
	}

	/** The kinds that need a valid ctx uid/pwd. */
	void kind(String t, JSONObject q, JSONObject c, Account a, JSONObject ctx, JSONObject resp)
			throws Fail, JSONException {
		switch (t) {
		case "setpwd":
			if (!a.pwd.equals(s(q, "old")) || s(q, "new").isEmpty()) {
				throw new Fail(3, "原密码错误");
			}
			a.pwd = s(q, "new");
			break;
		case "balance":
			balance(resp, a);
			break;
		case "getgift": {
			String[] p = null;
			for (String[] x : a.packages) {
				if (x[0].equals(s(q, "package")) && "true".equals(x[3])) {
					p = x;
				}
			}
			if (p == null) {
				throw new Fail(3, "礼包不存在或已领取");
			}
			a.gift += Integer.parseInt(p[4]);
			a.giftDetail.add(new String[] { p[1], BackendState.date(0) });
			p[3] = "false";
			resp.put("t", t);
			break;
		}
		case "charge": {
			Integer v = st.cards.remove(s(q, "num") + "/" + s(q, "pwd"));
			if (v == null) {
				throw new Fail(3, "充值卡无效，请核对卡号和密码");
			}
			a.capital += v;
			a.charged += v;
			a.capitalExpire = BackendState.date(365);
			resp.put("reason", "充值成功，到账" + BackendState.yuan(v) + "元");
			break;
		}
		case "call": {
			String called = s(q, "called");
			String net = s(q, "network");
			String mode = "back".equals(net) ? "1" : "wifi".equals(net) ? "2" : "3g".equals(net) ? "4" : null;
			if (called.isEmpty() || mode == null) {
				throw new Fail(3, "无法呼叫该号码");
			}
			resp.put("ivr", rate(called)).put("callmode", mode);
			if (!"back".equals(net)) {
				ring(called);
			}
			break;
		}
		case "groupcall": {
			JSONArray calleds = q.optJSONArray("calleds");
			int n = calleds == null ? 0 : calleds.length();
			if (n < 1 || n > 5) {
				throw new Fail(3, "群呼一次可呼叫1到5人");
			}
			resp.put("t", t);
			break;
		}
		case "sms": {
			JSONArray to = q.optJSONArray("receiver");
			if (to == null || to.length() == 0) {
				throw new Fail(3, "请选择收信人");
			}
			for (int i = 0; i < to.length(); i++) {
				st.smsOut.put(to.getString(i), s(q, "content") + s(q, "sign"));
			}
			resp.put("t", t);
			break;
		}
		case "recommend": {
			JSONArray f = q.optJSONArray("friend");
			for (int i = 0; f != null && i < f.length(); i++) {
				if (!a.friends.contains(f.getString(i))) {
					a.friends.add(f.getString(i));
				}
			}
			resp.put("t", t);
			break;
		}
		case "vipnum": {
			JSONArray f = q.optJSONArray("family");
			List<String> add = new ArrayList<String>();
			for (int i = 0; f != null && i < f.length(); i++) {
				if (!a.family.contains(f.getString(i)) && !add.contains(f.getString(i))) {
					add.add(f.getString(i));
				}
			}
			if (a.family.size() + add.size() > a.grade()) {
				throw new Fail(3, "VIP等级不足，亲情号码最多" + a.grade() + "个");
			}
			a.family.addAll(add);
			resp.put("family", new JSONArray(a.family));
			break;
		}
		case "getbusiness":
			resp.put("m", String.join("^", BUSINESS)).put("s", a.business);
			break;
		case "setbusiness": {
			String sel = s(q, "s");
			if (!sel.matches("\\d") || Integer.parseInt(sel) >= BUSINESS.length) {
				throw new Fail(3, "不支持该业务");
			}
			a.business = sel;
			resp.put("msg", "已设置为" + BUSINESS[Integer.parseInt(sel)]);
			break;
		}
		case "update":
			if (compareVer(st.latestVer, s(c, "ver")) > 0) {
				ctx.put("url", updateUrl());
			} else {
				ctx.put("reason", "当前已是最新版本");
			}
			break;
		case "pull": {
			String theirs = s(q, "pver");
			JSONArray data = new JSONArray();
			for (int i = 0; i < st.pushes.size(); i++) {
				if (st.pushStamps.get(i).compareTo(theirs) > 0) {
					data.put(st.pushes.get(i));
				}
			}
			resp.put("pver", st.pushVer.isEmpty() ? theirs : st.pushVer).put("data", data);
			break;
		}
		default:
			throw new Fail(3, "不支持的请求：" + t);
		}
	}

	/** "note|link" of the published version. */
	String updateUrl() {
		return st.verNote + "|http://" + host() + ":" + port() + "/download/update-" + st.latestVer + ".apk";
	}

	void account(JSONObject resp, Account a) throws JSONException {
		resp.put("uid", a.uid).put("pwd", a.pwd).put("num", a.num);
	}

	/** How the phone's number is fetched: nothing once bound, else by SMS to the gateway. */
	void numFetch(JSONObject resp, Account a) throws JSONException {
		if (a.num.isEmpty()) {
			resp.put("prio", "1").put("sms", GATEWAY).put("url", "http://" + host() + ":" + port() + "/wap/" + a.uid);
		} else {
			resp.put("prio", "0");
		}
	}

	void balance(JSONObject r, Account a) throws JSONException {
		JSONArray pk = new JSONArray();
		for (String[] p : a.packages) {
			pk.put(new JSONObject().put("t", p[0]).put("s", p[1]).put("e", p[2]).put("v", p[3]));
		}
		JSONArray detail = new JSONArray();
		for (String[] d : a.giftDetail) {
			detail.put(new JSONObject().put("s", d[0]).put("e", d[1]));
		}
		int g = a.grade();
		r.put("score", String.valueOf(a.friends.size()))
				.put("capital", new JSONObject().put("value", BackendState.yuan(a.capital))
						.put("expire", a.capitalExpire).put("hint", "已领取的礼包").put("package", pk))
				.put("gift", new JSONObject().put("value", BackendState.yuan(a.gift)).put("detail", detail))
				.put("vip", new JSONObject().put("grade", String.valueOf(g)).put("expire", g > 0 ? a.capitalExpire : "")
						.put("rank", String.valueOf(st.rank(a))).put("family", new JSONArray(a.family))
						.put("hour", String.valueOf(g * 10)).put("day", String.valueOf(g * 30)));
	}

	/** ctx mver and the messages the client has not seen, when its mver differs. */
	void messages(JSONObject c, JSONObject ctx) throws JSONException {
		int n = st.messages.size();
		String mver = n + "|0|0";
		String theirs = s(c, "mver");
		if (n == 0 || mver.equals(theirs)) {
			return;
		}
		int seen = 0;
		try {
			seen = Integer.parseInt(theirs.split("\\|")[0]);
		} catch (NumberFormatException e) {
			seen = 0;
		}
		JSONArray msg = new JSONArray();
		for (int i = seen >= 0 && seen < n ? seen : 0; i < n; i++) {
			msg.put(st.messages.get(i));
		}
		ctx.put("mver", mver).put("msg", msg);
	}

	/** A rate text from the called number: international, mobile or fixed line. */
	static String rate(String called) {
		String n = called.replaceAll("[^0-9+]", "");
		n = n.startsWith("+86") ? n.substring(3) : n.startsWith("0086") ? n.substring(4) : n;
		if (n.startsWith("00") || n.startsWith("+")) {
			return "国际长途 1.50元/分钟";
		}
		return n.matches("1\\d{10}") ? "拨打手机 0.10元/分钟" : "国内固话 0.12元/分钟";
	}

	static int compareVer(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = num(i < x.length ? x[i] : "0") - num(i < y.length ? y[i] : "0");
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Decodes a registration SMS written in the registration alphabet (BuildConfig). */
	static String smsDecode(String text) {
		String map = BuildConfig.getBase64ForSms();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int buf = 0, bits = 0;
		for (char ch : text.toCharArray()) {
			int v = map.indexOf(ch);
			if (v < 0) {
				continue;
			}
			buf = (buf << 6) | v;
			bits += 6;
			if (bits >= 8) {
				bits -= 8;
				out.write((buf >> bits) & 0xff);
				buf &= (1 << bits) - 1;
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}

	static byte[] deflate(byte[] data) {
		Deflater d = new Deflater();
		d.setInput(data);
		d.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		while (!d.finished()) {
			out.write(b, 0, d.deflate(b));
		}
		d.end();
		return out.toByteArray();
	}

	static byte[] inflate(byte[] data) {
		Inflater f = new Inflater();
		f.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		try {
			while (!f.finished()) {
				int n = f.inflate(b);
				if (n == 0 && (f.needsInput() || f.needsDictionary())) {
					throw new IllegalArgumentException("incomplete zlib data");
				}
				out.write(b, 0, n);
			}
		} catch (java.util.zip.DataFormatException e) {
			throw new IllegalArgumentException(e);
		} finally {
			f.end();
		}
		return out.toByteArray();
	}
}
