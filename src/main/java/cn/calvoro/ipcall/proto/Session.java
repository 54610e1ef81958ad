/*
 * Sends a Request to the server and turns the reply into a Response. post calls createRequest,
 * which serializes the request to JSON, compresses it with zlib and encodes it in Base64. post
 * sends that text as the request form field through HttpExecutor with a try count of 3. It then
 * hands the result to parseResponse, which reverses the Base64 and zlib steps and unmarshals the
 * JSON. Each failure on the reply path is raised as IOException.
 */
package cn.calvoro.ipcall.proto;

import android.util.Log;

import cn.calvoro.ipcall.main.BuildConfig;
import cn.calvoro.ipcall.main.Runtimes;
import cn.calvoro.ipcall.util.ArrayUtils;
import cn.calvoro.ipcall.util.Base64;
import cn.calvoro.ipcall.util.Contract;
import cn.calvoro.ipcall.util.HttpExecutor;
import cn.calvoro.ipcall.util.LogUtil;
import cn.calvoro.ipcall.util.Strings;
import cn.calvoro.ipcall.util.ZlibUtils;

import java.io.IOException;
import java.util.zip.DataFormatException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供请求创建、远程调用服务，处理接口返回的响应数据 实现主体API:
 * <li>{@link #createRequest(Request)}</li>
 * <li>{@link #post(Request)}</li>
 * <li>{@link #parseResponse(HttpExecutor.Result)}</li>
 * <br>
 * 
 */
public final class Session {

    // 使用ZLIB压缩后再Base64编码
    static final boolean useZlib = true;

    /**
     * 请求数据转换成字符串API:<br>
     * {@link Request#marshalJson()}<br>
     * {@link Base64#encodeToByte(byte[])}<br>
     * 
     * @throws IOException
     */
    public static String createRequest(final Request req) throws IOException {

        // 请求中包含密码，普通日志只记录流水号
        Log.i("proto", "req serial:---" + req.getCtx("serial"));
        // 渠道1000调用下面代码
        if (Strings.equals("1000", BuildConfig.getChan())) {
            // Only channel 1000 logs the full request body, with pwd replaced by maskPwd.
            String serviceHost = BuildConfig.getUrlBase();
            Log.i("see", "my service =======>" + serviceHost);
            LogUtil.t();
            LogUtil.w("my service =======>" + serviceHost);
            LogUtil.w("请求：===================");
            LogUtil.w(maskPwd(req.marshalJson()));
            LogUtil.w("=====================\n");
        }

        final String jsonReq = req.marshalJson();
        Contract.ensure(Strings.notEmpty(jsonReq), "nullOrEmptry(jsonReq");

        // getBytes uses the platform default charset, and parseResponse decodes with new String
        // the same way.
        final byte[] bufs = ZlibUtils.compress(jsonReq.getBytes());
        final String base64Req = new String(Base64.encodeToByte(bufs));

        return base64Req;
    }

    private static String maskPwd(final String json) {
        // Works on a reparsed copy, so the real request keeps its password; JSON that cannot be
        // parsed is logged as an empty string.
        try {
            final JSONObject root = new JSONObject(json);
            final JSONObject ctx = root.optJSONObject("ctx");
            if (ctx != null && ctx.has("pwd")) {
                ctx.put("pwd", "******");
            }
            return root.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * 
     * 执行远程调用服务，提交请求获得服务端返回的Http的数据<br>
     * 
     * @see {@link #createRequest(Request)}
     * @see {@link #parseResponse(cn.calvoro.ipcall.util.HttpExecutor.Result)}
     * @param req 请求参数类
     * @return 返回解析过的服务端的数据集合
     * @throws java.io.IOException http请求异常
     */
    public static Response post(final Request req) throws IOException {
        final String base64Req = createRequest(req);

        // The encoded text is posted as the request parameter to the configured base URL and path.
        HttpExecutor.Result httpResp = new HttpExecutor.Builder(Runtimes.getContext()).setTryTimes(3)
                .setDosqlUrl(BuildConfig.getUrlPath()).setHostUrl(BuildConfig.getUrlBase())
                .addRequest("request", base64Req).create().post();

        Response rep = parseResponse(httpResp);
        // The Response prints its raw JSON through toString, so this logs the full reply.
        Log.i("proto", "rep:---" + rep);
        if (Strings.equals("1000", BuildConfig.getChan())) {
            LogUtil.t();
            LogUtil.w("响应：===================");
            LogUtil.w(rep + "");
            LogUtil.w("=====================\n\n");
        }
        return rep;

    }

    /**
     * http上一层，接受到字符串类型的数据，转换成返回类型的mode
     */
    public static Response parseResponse(final HttpExecutor.Result httpResp) throws IOException {

        // Checks follow the decoding order (HTTP result, then Base64, zlib and JSON), and each
        // empty stage fails with its own message.
        if (httpResp == null) {
            throw new IOException("http error:  httpResp is null!!!");
        }

        if (!httpResp.success) {
            // A failed HTTP call reports its body text, or an empty string when the body is null.
            throw new IOException("http error:" + (httpResp.response == null ? "" : new String(httpResp.response)));
        }
        if (ArrayUtils.isEmpty(httpResp.response)) {
            throw new IOException("No response text");
        }

        final byte[] base64Resp = Base64.decodeFromByte(httpResp.response);
        if (ArrayUtils.isEmpty(base64Resp)) {
            throw new IOException("Base64 decode result is null");
        }

        byte[] respBytes = null;
        try {
            // Any decompression error, not only DataFormatException, is rethrown as IOException,
            // so callers handle one type.
            respBytes = ZlibUtils.decompress(base64Resp);
        } catch (DataFormatException e) {
            throw new IOException(e.getMessage());
        } catch (Exception e) {
            throw new IOException(e.toString());
        }

        if (ArrayUtils.isEmpty(respBytes)) {
            throw new IOException("zib decompress is null");
        }
        final String respText = new String(respBytes);
        Response resp = null;
        boolean hasResp = true;

        try {
            // unmarshal throws IllegalArgumentException on bad JSON; converting it sends JSON
            // errors down the same IOException path as transport errors.
            resp = Response.unmarshal(respText);
            hasResp = (resp != null);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }

        Contract.ensure(hasResp, "resp == null");
        return resp;
    }

}
