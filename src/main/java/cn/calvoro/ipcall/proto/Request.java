/*
 * Builds a client request from two JSON objects and serializes them together. The ctx object holds
 * device and account context, and the req object holds parameters specific to the call. create
 * fills ctx from build, runtime and stored settings before the caller adds req fields through the
 * chained put methods. marshalJson nests both objects under the keys req and ctx; Session then
 * compresses and encodes that text before posting it.
 */
package cn.calvoro.ipcall.proto;

import cn.calvoro.ipcall.main.BuildConfig;
import cn.calvoro.ipcall.main.Runtimes;
import cn.calvoro.ipcall.setting.AppSetting;
import cn.calvoro.ipcall.setting.MsgSetting;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.util.Contract;
import cn.calvoro.ipcall.util.Exceptions;
import cn.calvoro.ipcall.util.Randoms;
import cn.calvoro.ipcall.util.Strings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户端请求
 * 
 */
public final class Request {
	
    private JSONObject ctx = null;
    private JSONObject req = null;

    private Request() {
        this.ctx = new JSONObject();
        this.req = new JSONObject();
    }

    /**
     * This is the only way to get an instance, and ctx is filled before it returns, so every
     * request carries the same context keys; callers may overwrite any of them with putCtx.
     */
    public static Request create() {
        final Request req = new Request();
        req.initContext();
        return req;
    }

    private void initContext() {
        putCtx("ver", BuildConfig.getAppVer());
        putCtx("os", Runtimes.getOsName());
        putCtx("phone", Runtimes.getPhoneModel());
        putCtx("screen", Runtimes.getScreenSize());
        putCtx("mac", Runtimes.getLocalMacAddress());
        putCtx("imei", Runtimes.Imei.get());
        putCtx("imsi", UserSetting.getGuid());
        putCtx("chan", BuildConfig.getChan());
        putCtx("mver", MsgSetting.getMver());
        // A fresh random serial for each request; Session logs only this value to identify a
        // request.
        putCtx("serial", Randoms.nextIntString());
        putCtx("uid", UserSetting.getUid());
        putCtx("pwd", UserSetting.getPwd());
        putCtx("net", Runtimes.Net.get());
        putCtx("simnum", Runtimes.SimNum.get());
        
        putCtx("safe", AppSetting.getSafe());
        
    }

    public String getCtx(final String key) {
        Contract.require(Strings.notEmpty(key), "key is empty");
        // Returns an empty string rather than null when the key is absent, because the
        // JSONException from getString is swallowed.
        String v = "";
        try {
            v = ctx.getString(key);
        } catch (JSONException ignored) {
        }
        return v;
    }

    public Request putCtx(final String key, final String val) {
        Contract.require(Strings.notEmpty(key), "key is empty");

        try {
            ctx.put(key, val);
        } catch (JSONException e) {
            Exceptions.toRuntime(e);
        }
        return this;
    }

    public Request putCtx(final String key, final int val) {
        Contract.require(Strings.notEmpty(key), "key is empty");
        // Ints are stored as strings, so 5 is sent as "5" and getCtx can read it back.
        final String v = val + "";

        try {
            ctx.put(key, v);
        } catch (JSONException e) {
            Exceptions.toRuntime(e);
        }
        return this;
    }

    public Request putReq(final String key, final String val) {
        Contract.require(Strings.notEmpty(key), "key is empty");

        try {
            req.put(key, val);
        } catch (JSONException e) {
            Exceptions.toRuntime(e);
        }
        return this;
    }

    public Request putReq(final String key, final String[] vals) {
        Contract.require(Strings.notEmpty(key), "key is empty");

        final JSONArray arr = new JSONArray();
        try {
            // A null array still writes the key, as an empty JSON array.
            if (vals != null) {
                for (String val : vals) {
                    arr.put(val);
                }
            }
            req.put(key, arr);
        } catch (JSONException e) {
            Exceptions.toRuntime(e);
        }
        return this;
    }

    public String marshalJson() {
        Contract.invariant(ctx != null, "ctx == null");
        Contract.invariant(req != null, "req == null");

        // A new wrapper is built on each call, so later puts appear in the next marshal; the
        // output has the form {"req":{...},"ctx":{...}}.
        final JSONObject data = new JSONObject();
        try {
            data.put("req", req);
            data.put("ctx", ctx);
        } catch (JSONException e) {
            Exceptions.toRuntime(e);
        }
        final String result = data.toString();
        Contract.ensure(Strings.notEmpty(result), "nullOrEmpty(result)");
        return result;
    }

    @Override
    public String toString() {
        return marshalJson();
    }
}
