/*
 * Turns a balance response into a flat, serializable value object. createFromJsonString unmarshals
 * text into a Response, and createFromResponse reads its JSON section by section into string
 * fields and arrays. The Response is kept in a transient field so that toJsonString and toString
 * can return the original text. After Java deserialization that field is null, so toString falls
 * back to Object's form. The setters let callers build or change an instance by hand, but such an
 * instance has no response, so toJsonString's precondition does not hold for it.
 */
package cn.calvoro.ipcall.vo;

import cn.calvoro.ipcall.proto.Response;
import cn.calvoro.ipcall.util.Contract;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Balance implements Serializable {

	private static final long serialVersionUID = -3326898768050052597L;

	/**
	 * Source response. It is transient, so Java serialization does not write it and it is null on
	 * a copy that has been read back.
	 */
	transient Response resp;

	String score;

	String baseValue;
	String baseHint;
	String baseExpire;
	BasePackage basePackage[];

	String giftValue;

	String giftDetail[][];
	String vipGrade;
	String vipExpire;
	String vipRank;
	String vipNum[];
	String vipHour;
	String vipDay;

	/**
	 * The Contract check's message tells callers to use createFromResponse first. It guards
	 * instances made with new, as well as ones read back from serialization, since neither has
	 * resp set.
	 */
	public String toJsonString() {
		Contract.require(resp != null, "请先调用createFromResponse()");
		return resp.toString();
	}

	/**
	 * The response text; an instance without resp prints as an object.
	 */
	public String toString() {
		return resp == null ? super.toString() : toJsonString();
	}

	/**
	 * 统一使用Response, 规避直接使用JSON对象
	 * @param jsonString
	 * @return
	 * @throws IllegalArgumentException
	 * @throws JSONException
	 */
	public static Balance createFromJsonString(String jsonString)
			throws IllegalArgumentException, JSONException {
		return Balance.createFromResponse(Response.unmarshal(jsonString));
	}
	
	/**
	 * Parse入口
	 * @param resp
	 * @return
	 * @throws JSONException
	 */
	public static Balance createFromResponse(Response resp) throws JSONException {
		// Each org.json getString, getJSONObject or getJSONArray call throws JSONException when
		// its key is missing, so a response lacking any of these fields yields no Balance at all.
		Balance re = new Balance();
		re.resp = resp;

		JSONObject json = resp.getResp();

		re.score = json.getString("score");
		JSONObject capital = json.getJSONObject("capital");
		re.baseValue = capital.getString("value");
		re.baseExpire = capital.getString("expire");
		re.baseHint = capital.getString("hint");

		// Each element of capital.package becomes one BasePackage filled from its t, s, e and v
		// keys. An empty array gives a zero-length array, not null.
		JSONArray basePackage_json = capital.getJSONArray("package");
		re.basePackage = new BasePackage[basePackage_json.length()];
		for (int i = 0; i < basePackage_json.length(); i++) {
			JSONObject jso = basePackage_json.getJSONObject(i);
			re.basePackage[i] = new BasePackage();
			re.basePackage[i].setT(jso.getString("t"));
			re.basePackage[i].setS(jso.getString("s"));
			re.basePackage[i].setE(jso.getString("e"));
			re.basePackage[i].setV(jso.getString("v"));
		}

		JSONObject gift_json = json.getJSONObject("gift");
		re.giftValue = gift_json.getString("value");
		JSONArray detail_json = gift_json.getJSONArray("detail");
		// Each detail entry becomes a two-element row: index 0 holds its s value and index 1 its e
		// value. For example, two entries give {{s0, e0}, {s1, e1}}.
		re.giftDetail = new String[detail_json.length()][2];
		for (int i = 0; i < detail_json.length(); i++) {
			JSONObject jso = detail_json.getJSONObject(i);
			re.giftDetail[i][0] = jso.getString("s");
			re.giftDetail[i][1] = jso.getString("e");
		}

		JSONObject vip_json = json.getJSONObject("vip");
		re.vipGrade = vip_json.getString("grade");
		re.vipExpire = vip_json.getString("expire");
		re.vipRank = vip_json.getString("rank");
		// The vip.family array of strings is copied element by element into vipNum, keeping its
		// order.
		JSONArray family_json = vip_json.getJSONArray("family");
		re.vipNum = new String[family_json.length()];
		for (int i = 0; i < family_json.length(); i++) {
			re.vipNum[i] = family_json.getString(i);
		}
		re.vipHour = vip_json.getString("hour");
		re.vipDay = vip_json.getString("day");

		return re;
	}

	public String getVipHour() {
		return vipHour;
	}

	public void setVipHour(String vipHour) {
		this.vipHour = vipHour;
	}

	public String getVipDay() {
		return vipDay;
	}

	public void setVipDay(String vipDay) {
		this.vipDay = vipDay;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getBaseValue() {
		return baseValue;
	}

	public void setBaseValue(String baseValue) {
		this.baseValue = baseValue;
	}

	public String getBaseHint() {
		return baseHint;
	}

	public void setBaseHint(String baseHint) {
		this.baseHint = baseHint;
	}

	public BasePackage[] getBasePackage() {
		return basePackage;
	}

	public void setBasePackage(BasePackage[] basePackage) {
		this.basePackage = basePackage;
	}

	public String getGiftValue() {
		return giftValue;
	}

	public String getBaseExpire() {
		return baseExpire;
	}

	public void setBaseExpire(String baseExpire) {
		this.baseExpire = baseExpire;
	}

	public void setGiftValue(String giftValue) {
		this.giftValue = giftValue;
	}

	public String[][] getGiftDetail() {
		return giftDetail;
	}

	public void setGiftDetail(String[][] giftDetail) {
		this.giftDetail = giftDetail;
	}

	public String getVipGrade() {
		return vipGrade;
	}

	public void setVipGrade(String vipGrade) {
		this.vipGrade = vipGrade;
	}

	public String getVipExpire() {
		return vipExpire;
	}

	public void setVipExpire(String vipExpire) {
		this.vipExpire = vipExpire;
	}

	public String getVipRank() {
		return vipRank;
	}

	public void setVipRank(String vipRank) {
		this.vipRank = vipRank;
	}

	public String[] getVipNum() {
		return vipNum;
	}

	public void setVipNum(String[] vipNum) {
		this.vipNum = vipNum;
	}

	public static class BasePackage implements Serializable {
		private static final long serialVersionUID = -1305215651132936119L;
		String t;
		String s;
		String e;
		String v;

		public BasePackage() {
		};

		public BasePackage(String t, String s, String e, String v) {
			this.t = t;
			this.s = s;
			this.e = e;
			this.v = v;
		}

		public String getT() {
			return t;
		}

		public String getE() {
			return e;
		}

		public void setE(String e) {
			this.e = e;
		}

		public void setT(String t) {
			this.t = t;
		}

		public String getS() {
			return s;
		}

		public void setS(String s) {
			this.s = s;
		}

		public String getV() {
			return v;
		}

		public void setV(String v) {
			this.v = v;
		}
	}
}
