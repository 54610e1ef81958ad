/*
 * Wraps a decoded server reply whose JSON root holds two objects: ctx, with status fields such as
 * err and reason, and resp, with the payload. unmarshal is the only way to build an instance, and
 * it requires both objects. The keyed getters never throw: a missing or mistyped key gives an
 * empty string, null, or 3 for ints.
 */
package cn.calvoro.ipcall.proto;

import cn.calvoro.ipcall.util.Contract;
import cn.calvoro.ipcall.util.Exceptions;
import cn.calvoro.ipcall.util.Strings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口响应数据描述
 * 
 */
public final class Response {

    /**
     * The raw JSON text, kept so that toString can return it for logging.
     */
    String src = "";
    JSONObject ctx = null;
    JSONObject resp = null;

    private Response(final String src) {
        this.src = src;
    }

    //数据由这个方法解析，解析成json格式
    public static Response unmarshal(final String src) throws IllegalArgumentException {
        Contract.require(Strings.notEmpty(src), "nullOrEmpty(src");
        final Response r = new Response(src);

        try {
            // Malformed text, or a root without a ctx or resp object, is raised as an
            // IllegalArgumentException wrapping the JSON error.
            final JSONObject root = new JSONObject(src);
            r.ctx = root.getJSONObject("ctx");
            r.resp = root.getJSONObject("resp");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }

        Contract.ensure(null != r.ctx, "resp.ctx == null");
        Contract.ensure(null != r.resp, "resp.resp == null");

        return r;
    }

    public final String getCtx(final String key) {
        String v = "";
        try {
            // getString also turns non-string values into text, so the number 5 reads as "5".
            v = this.ctx.getString(key);
        } catch (JSONException e) {
            Exceptions.ignore(e);
        }
        return v;
    }

    /**
     * 获取ctx的int值，取不到时返回3
     */
    public final int getCtxInt(final String key) {
        // Defaulting to 3 makes a missing err read as the other-error code rather than normal, so
        // a reply without err is never handled as success; a numeric string such as "0" is still
        // accepted.
        int v = 3;
        try {
            v = this.ctx.getInt(key);
        } catch (JSONException e) {
            Exceptions.ignore(e);
        }
        return v;
    }

    public final JSONObject getCtxJSONObject(final String key) {
        JSONObject v = null;
        try {
            v = this.ctx.getJSONObject(key);
        } catch (JSONException e) {
            Exceptions.ignore(e);
        }
        return v;
    }

    public final JSONArray getCtxJSONArray(final String key) {
        // Returns null rather than an empty array when the key is absent; handleNormal checks for
        // this.
        JSONArray v = null;
        try {
            v = this.ctx.getJSONArray(key);
        } catch (JSONException e) {
            Exceptions.ignore(e);
        }
        return v;
    }

    public final String getResp(final String key) {
        String v = "";
        try {
            v = this.resp.getString(key);
        } catch (JSONException e) {
            Exceptions.ignore(e);
        }
        return v;
    }

    public final JSONObject getResp() {
        return this.resp;
    }

    public final JSONObject getRespJSONObject(final String key) {
        JSONObject v = null;
        try {
            v = this.resp.getJSONObject(key);
        } catch (JSONException e) {
            Exceptions.ignore(e);
        }
        return v;
    }

    public final JSONArray getRespJSONArray(final String key) {
        JSONArray v = null;
        try {
            v = this.resp.getJSONArray(key);
        } catch (JSONException e) {
            Exceptions.ignore(e);
        }
        return v;
    }

    public final int getErrCode() {
        return getCtxInt("err");
    }

    /**
     * 获取错误原因
     */
    public final String getErrReason() {
        return getCtx("reason");
    }

    @Override
    public String toString() {
        return src;
    }

}
