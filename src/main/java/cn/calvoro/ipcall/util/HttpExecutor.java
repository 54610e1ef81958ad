/*
 * Sends form-encoded HTTP requests synchronously over HttpURLConnection. Builder collects the
 * host, path, request body, retry count and listener into Params and attaches them to a new
 * executor. post and get open a connection with retries in writeRequestData, read the whole body
 * in readResponseData, and resend once when the body contains the host name. The outcome goes both
 * to the listener and into the returned Result, and each connection is disconnected after reading.
 * Calls block the calling thread, including the retry sleeps.
 */
package cn.calvoro.ipcall.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;

public class HttpExecutor{
	private static final String POST = "POST";
	private static final String GET = "GET";
	private static final String DEFAULT_CHARSET = "utf-8";
	/**
	 * Default listener that ignores results, so post and get can call the listener without a null
	 * check; passing null to setResponseListener removes that guarantee.
	 */
	static Listener EMPTY_LISTENER = new Listener() {
		
		@Override
		public void OnResponse(boolean success, byte[] content) {
		}
	};
	
	Params P;
	
	static class Params {
		Context ctx = null;
		String hostUrl = "";
		String dosqlUrl = "";
		String request = "";
		Listener listener = EMPTY_LISTENER;
		/**
		 * Number of send attempts for each request; always at least 1.
		 */
		int tryTimes = 3;
		
		HttpExecutor apply(HttpExecutor h) {
			h.P = this;
			return h;
		}
	}

	public static class Builder {
		Params p = new Params();
		
		public Builder(Context ctx) {
			p.ctx = ctx;
		}
		
		public Builder setHostUrl(String url) {
			p.hostUrl = url;
			return this;
		}
		
		public Builder setDosqlUrl(String url) {
			p.dosqlUrl = url;
			return this;
		}
		
		public Builder setTryTimes(int tryTimes) {
			// Values below 1 are ignored and the previous count is kept.
			if(tryTimes >= 1) {
				p.tryTimes = tryTimes;
			}
			return this;
		}
		
		public Builder setResponseListener(Listener listener) {
			p.listener = listener;
			return this;
		}
		
		public Builder addRequest(String request, String content) {
			// A pair with a null or empty name or value is dropped silently.
			if(request != null && request.length() > 0 && content != null && content.length() > 0) {
				if(p.request.length() > 0) {
					p.request = p.request + "&";
				}
				// Only the value is encoded, with URLEncoder's platform-default charset; for
				// example ("a","x y") then ("b","1") gives a=x+y&b=1.
				p.request = p.request + request + "=" + URLEncoder.encode(content);
			}
			return this;
		}
		
		public HttpExecutor create() {
			return p.apply(new HttpExecutor());
		}
	}
	
	public static class Result {
		public boolean success;
		public byte[] response;
		
		public Result(boolean suc, byte[] resp) {
			this.success = suc;
			this.response = resp;
		}
	}

	public static interface Listener {
		public void OnResponse(boolean success, byte[] msg);
	}
	
	public Result post() {
		
		boolean success = true;
		
		byte[] response = null;
		try {
			// The body is encoded as UTF-8 before sending.
			response = tryExecute(POST, P.request.getBytes(DEFAULT_CHARSET));
			// 判读是否为"等待中国移动充值"的提示，是则重发一次
			if(isChinaMobileChargeHint(new String(response))) { 	
				response = tryExecute(POST, P.request.getBytes(DEFAULT_CHARSET));
			}
		}catch (Exception e) {
			// On failure the response becomes the exception message bytes if there is a message;
			// otherwise it keeps what the first attempt returned, or null.
			String cause = e.getMessage();
			if(cause != null) {
				response = cause.getBytes();
			}
			success = false;
		}
		
		// The listener is called for success and failure alike, before the Result is returned.
		P.listener.OnResponse(success, response);
		return new Result(success, response);
	}
	
	public Result get(){
		boolean success = true;
		
		byte[] response = null;
		try {
			// Sends no body; on failure response stays null, or keeps the first response if only
			// the resend failed.
			response = tryExecute(GET, null);
			if(isChinaMobileChargeHint(new String(response))) { 	
				response = tryExecute(GET, null);
			}
		}catch (Exception e) {
			success = false;
		}
		
		P.listener.OnResponse(success, response);
		return new Result(success, response);
	}

	private byte[] tryExecute(String method, byte[] postMsg) throws IOException {
		HttpURLConnection conn = null;
		try {
			conn = writeRequestData(method, postMsg);
			byte[] respMsg = readResponseData(conn);
			// An empty body counts as a failure, so a successful result always carries at least
			// one byte.
			if(respMsg == null || respMsg.length <= 0) {
				throw new IOException("Empty Response Message!");
			}
			return respMsg;
		}catch(IOException e) {
			throw e;
		}finally {
			// Disconnects in every case, after the body has been read in full.
			closeQuietly(conn);
		}
	}
	
	private boolean isChinaMobileChargeHint(String content) {
		// Any non-empty response that contains hostUrl counts as the hint and triggers the single
		// resend.
		return content != null && content.length() > 0 && content.indexOf(P.hostUrl) != -1; // 判读是否为"等待中国移动充值"
	}

	private HttpURLConnection writeRequestData(String method, byte[] postMsg) throws IOException {
		HttpURLConnection conn = null;
		boolean sendSuc = true;
		// Each attempt uses a fresh connection; a failed one is closed before the next try.
		for(int i = 0; i < P.tryTimes; ++i) {
			conn = null;
			try{
				if(postMsg == null) {
					conn = newConnection(method, 0);  
				}else {
					conn = newConnection(method, postMsg.length);
				}
				sendSuc = tryWriteRequestData(conn, postMsg);
			}catch(IOException e) {
				sendSuc = false;
				closeQuietly(conn);
			}
			
			// No sleep follows the last attempt; before each retry the wait grows by one second,
			// so with 3 tries the waits are 1000 ms and 2000 ms.
			if(sendSuc || i + 1 >= P.tryTimes) break; 
			closeQuietly(conn);
			sleep((i + 1) * 1000);
		}
		
		// The returned connection stays open so the caller can read the response from it.
		if(!sendSuc || conn == null) {
			closeQuietly(conn);
			throw new IOException("Send Request Fail");
		}
		return conn;
	}
	
	private HttpURLConnection newConnection(String method, int msgLen) throws IOException {
		String proxyHost = Proxy.getDefaultHost();
		String reqUrl = null;
		HttpURLConnection conn = null;
		if(isWifiNet() || proxyHost == null) {
			reqUrl = "http://" + P.hostUrl + "/" + P.dosqlUrl;
			conn = (HttpURLConnection) new URL(reqUrl).openConnection();
		}else{
			int proxyPort = Proxy.getDefaultPort();
			// An unset proxy port (-1) falls back to 80.
			if (proxyPort == -1) proxyPort = 80;
			new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
			// Here the URL points at the proxy itself, and the X-Online-Host header carries the
			// real host.
			reqUrl = "http://" + proxyHost + ":" + proxyPort + "/" + P.dosqlUrl;
			conn = (HttpURLConnection) new URL(reqUrl).openConnection();
			conn.setRequestProperty("X-Online-Host", P.hostUrl);
		}
		conn.setRequestProperty("Accept", "*/*");  
	    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");  
	    // Content-Length, output and the request method are set only for POST; any other method
	    // uses HttpURLConnection's default, GET.
	    if(Strings.equals(POST, method)) {
	    	conn.setRequestProperty("Content-Length", Integer.toString(msgLen));  
	    }
	    if(Strings.equals(method, POST)) {
	    	conn.setDoOutput(true);
	    }
	    conn.setDoInput(true);
	    // Connecting and reading each time out after 60 seconds.
	    conn.setConnectTimeout(60 * 1000);  
	    conn.setReadTimeout(60 * 1000);  
	    if(Strings.equals(method, POST)) {
	    	conn.setRequestMethod(method);
	    }
	    conn.setUseCaches(false);  
		return conn;
	}
	
	private boolean isWifiNet(){
		Context ctx = P.ctx;
		ConnectivityManager conMan = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMan != null && conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) { 
            NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            // Wi-Fi that is still connecting also counts as Wi-Fi.
            if(wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
            	return true;
            }
        }  
		return false;
	}
	
	private boolean tryWriteRequestData(HttpURLConnection conn, byte[] postMsg) {
		boolean sendSuc = true;
		OutputStream os = null;
		try{
			// Writing the body and then asking for the response code sends the request; any code
			// other than 200 counts as a failed send and is retried.
			conn.connect();
			if(postMsg != null) {
				os = conn.getOutputStream();
				os.write(postMsg);
			}
			if(conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				sendSuc = false;
			}
			return sendSuc;
		}catch(IOException e) {
		}finally {
			closeQuietly(os);
		}
		// Reached only after an IOException, which also counts as a failed send.
		return false;
	}
	
	private void sleep(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {}
	}
	
	private byte[] readResponseData(HttpURLConnection conn) throws IOException {
		InputStream is = null;
		String response ;
		try{
			is = conn.getInputStream();
			response = toString(is);
		}catch(IOException e) {
			throw e;
		}finally {
			closeQuietly(is);
		}
		// The text is turned back into bytes with the platform default charset, the same charset
		// used to decode it.
		return response.getBytes();
	}
	
	private static String toString(InputStream is) throws IOException {
		StringBuffer buf = new StringBuffer();
		InputStreamReader reader = null;
		try {
			// Decodes with the platform default charset, one char at a time until the end of the
			// stream.
			reader = new InputStreamReader(is);//实例化字符输入流
			for(;;){
				int c = reader.read();							//获取数据
				if(c == -1) break;
				buf.append((char)c);							//增加
			}
		}catch(IOException e){
			throw e;
		}finally {
			closeQuietly(reader);
		}
		return buf.toString();
	}
	
	/**
	 * Each closeQuietly overload accepts null and swallows errors, so cleanup in finally blocks
	 * never throws.
	 */
	static void closeQuietly(HttpURLConnection conn) {
		if(conn != null){
			try {
				conn.disconnect();
			}catch(Exception e) { }
		}
	}
	
	static void closeQuietly(OutputStream stream) {
		if(stream != null) {
			try {
				stream.close();
			}catch(Exception e) { }
		}
	}
	
	static void closeQuietly(InputStream stream) {
		if(stream != null) {
			try {
				stream.close();
			}catch(Exception e) { }
		}
	}
	
	static void closeQuietly(InputStreamReader reader) {
		if(reader != null){
			try {
				reader.close();
			}catch(Exception e) { }
		}
	}
}
