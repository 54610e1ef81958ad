/*
 * Checks Session's wire format without a network. createRequest's output is unpacked by hand, and
 * a reply built by hand is fed to parseResponse. Runtimes, Settings and UserSetting are
 * initialised first, because the request's ctx carries the stored guid as "imsi".
 */
package cn.calvoro.ipcall.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.calvoro.ipcall.main.Runtimes;
import cn.calvoro.ipcall.main.Settings;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.util.Base64;
import cn.calvoro.ipcall.util.HttpExecutor;
import cn.calvoro.ipcall.util.ZlibUtils;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	@Test
	public void requestAndResponseRoundTrip() throws Exception {
		Runtimes.init(RuntimeEnvironment.getApplication());
		Settings.init(RuntimeEnvironment.getApplication());
		UserSetting.init();
		Request req = Request.create().putReq("t", "balance");

		String wire = Session.createRequest(req);
		// The wire text is Base64 of zlib-compressed JSON, so it is read back in reverse order:
		// Base64-decode, inflate, then parse.
		JSONObject sent = new JSONObject(new String(ZlibUtils.decompress(Base64.decodeFromByte(wire.getBytes()))));
		assertEquals("balance", sent.getJSONObject("req").getString("t"));
		assertEquals(UserSetting.getGuid(), sent.getJSONObject("ctx").getString("imsi"));

		// The reply is encoded the way the server sends it. ctx.err is the string "3", yet
		// getErrCode must give the int 3.
		String reply = "{\"ctx\":{\"err\":\"3\",\"reason\":\"密码错误\"},\"resp\":{\"t\":\"balance\"}}";
		byte[] body = Base64.encodeToByte(ZlibUtils.compress(reply.getBytes()));
		Response resp = Session.parseResponse(new HttpExecutor.Result(true, body));
		assertEquals(3, resp.getErrCode());
		assertEquals("密码错误", resp.getErrReason());
		assertEquals("balance", resp.getResp("t"));
	}

	@Test
	public void replyThatIsNotBase64IsAnIOException() {
		try {
			// An HTML body is not Base64. parseResponse must throw IOException, and fail() catches
			// the case where nothing is thrown.
			Session.parseResponse(new HttpExecutor.Result(true, "<html>?</html>".getBytes()));
			fail();
		} catch (IOException expected) {
		}
	}
}
