package cn.calvoro.ipcall.task;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.calvoro.ipcall.main.BuildConfig;
import cn.calvoro.ipcall.main.Debugs;
import cn.calvoro.ipcall.main.Runtimes;
import cn.calvoro.ipcall.proto.ErrCode;
import cn.calvoro.ipcall.proto.Request;
import cn.calvoro.ipcall.proto.Response;
import cn.calvoro.ipcall.proto.Session;
import cn.calvoro.ipcall.setting.AppSetting;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.util.ArrayUtils;
import cn.calvoro.ipcall.util.Base64;
import cn.calvoro.ipcall.util.Contract;
import cn.calvoro.ipcall.util.Exceptions;
import cn.calvoro.ipcall.util.HttpExecutor;
import cn.calvoro.ipcall.util.LogUtil;
import cn.calvoro.ipcall.util.SmsSender;
import cn.calvoro.ipcall.util.Strings;
import cn.calvoro.ipcall.util.UserTask;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

// 获取手机号
public class GetNumTask extends UserTask<Void, Void, String> 
{
	static final String base64Table = "";
	public static final String GET_NUM_NONE = "0";
	public static final String GET_NUM_SMS  = "1";
	public static final String GET_NUM_URL  = "2";
	
	Context mCtx;
	Listener mListener;
	
	public GetNumTask(Context context)
	{
		Contract.require(context != null, "context == null");
		mCtx = context;
	}
	
	public interface Listener
	{
		void onGetNumFinish();
	}
	
	public void execute(Listener listener)
	{
		Contract.require(listener != null, "listener == null");
		
		mListener = listener;
		if(Debugs.getNum()) {
			execute();
		}
		else if(Strings.notEmpty(UserSetting.getBindnum())) {
			if(AppSetting.isNeedNum()) {
				AppSetting.markNeedNum(false);
			}
			notifyListener();
		}
		else {
			if(!AppSetting.isNeedNum()) {
				notifyListener();
			} else {
				int numTimes = AppSetting.getNumTimes();
				if (numTimes > 3) {
					AppSetting.markNeedNum(false);
					notifyListener();
				} else {
					AppSetting.setNumTimes(numTimes + 1);
					execute();// 开异步线程请求去取手机号。
				}
			}
		}
	}
	
	void notifyListener()
	{
		if(mListener != null) {
			mListener.onGetNumFinish();
		}
	}
	
	@Override
	public String doInBackground(Void... params) 
	{
		String prio = AppSetting.getNumPrio();
		if(Strings.equals(GET_NUM_NONE, prio)) {
			// nothing
		}
		else if(Strings.equals(GET_NUM_SMS, prio)) {
			getNumBySms();
		}
		else if(Strings.equals(GET_NUM_URL, prio)) {
			getNumByUrl();
		}
		return null;
	}

	void getNumBySms()
	{
		int numTimes = AppSetting.getNumTimes();
		if (numTimes > 3) {
			AppSetting.markNeedNum(false);
		} else {
			AppSetting.setNumTimes(numTimes + 1);
			Log.i("", "start sms");
			String receiver = AppSetting.getNumSms();
			if(!Strings.isEmpty(receiver)) {
				final String ver = BuildConfig.getAppVer().replace(".", "");
				String sms = "" + UserSetting.getGuid() + "&" + BuildConfig.getChan() + "" + ver;
				sms = Base64.encode(sms, BuildConfig.getBase64ForSms());
				try {
					Log.i("see", "");
					LogUtil.t();
					LogUtil.w("");
					new SmsSender(mCtx).sendSMS(receiver, sms); // 手机号
					int times = UserSetting.getSmsTime();
					if (times < 1) {
						UserSetting.putSmsTime(++times);
					}
				} catch(Exception e) {
					Log.i("see","");
					LogUtil.t();
					LogUtil.w("");
					Exceptions.ignore(e);
					return;
				}

				for (int i = 0; i < 4; i++) {
					try { Thread.sleep(1000 * 7); } catch (Exception e) { Exceptions.ignore(e); }
					Request req = Request.create()
						.putReq("t", "regsms") // 发短信
						.putReq("uuid", UserSetting.getGuid())
						.putReq("token", "");
					Response resp = null;
					try {
						resp = Session.post(req);
						if (handleResp(resp)) {
							return;
						}
					} catch (IOException e) {
						Exceptions.ignore(e);
					}
				}

				String prio = AppSetting.getNumPrio();
				if (Strings.notEmpty(prio)) {
					if (Strings.equals(GET_NUM_URL, prio)) {
						numTimes = AppSetting.getNumTimes();
						if (numTimes > 3) {
							AppSetting.markNeedNum(false);
						} else {
							AppSetting.setNumTimes(numTimes + 1);
							getNumByUrl(); // sms优先级，短信完了后，去打开浏览器优先级
							return;
						}
					}
				}
			} else if(Strings.isEmpty(AppSetting.getNumSms())) {
				AppSetting.markNeedNum(false);
			}
		}
	}

	boolean handleResp(Response resp)
	{
		boolean ret = false;
		int errcode = resp.getErrCode();
		if(ErrCode.isNormal(errcode)) 
		{
			final String uid = resp.getResp("uid");
			final String pwd = resp.getResp("pwd");
			final String bindnum = resp.getResp("num");
			
			if(Strings.notEmpty(uid) && Strings.notEmpty(pwd))
			{
				// 快速注册成功——马上保存UID和密码
				UserSetting.putUid(uid);
				UserSetting.putPwd(pwd);
				if(Strings.notEmpty(bindnum)) {
					UserSetting.putBindnum(bindnum);
					UserSetting.putCaller(bindnum);
				}
				AppSetting.markManuReg(false);
			}
			else {
				final String manuEnd = resp.getResp("manu");
				if(Strings.equals(manuEnd, "true")) {
					AppSetting.markManuReg(true);
				}
			}

			final String num = resp.getResp("num");
			if(Strings.notEmpty(num))// 如果成功了，返回绑定号码。
			{
				// 快速注册成功——马上保存号码
				UserSetting.putBindnum(num);
				UserSetting.putCaller(num);
				AppSetting.markNeedNum(false);
				mCtx.sendBroadcast(new Intent("setting.refresh.info"));
				mCtx.sendBroadcast(new Intent("com.sqt.getting.sipres"));
				ret = true;
			}
			else
			{
				// 一般情况下：返回新的获取号码的策略
				final String prio = resp.getResp("prio");
				AppSetting.setNumPrio(prio);

				if(Strings.equals(GET_NUM_NONE, prio)) {
					AppSetting.markNeedNum(false);
					ret = true;
				}
				else {
					final String sms = resp.getResp("sms");
					final String url = resp.getResp("url");
					AppSetting.setNumSms(sms);
					AppSetting.setNumUrl(url);
				}
			}
		}
		return ret;
	}
	
	void getNumByUrl()
	{
		int numTimes = AppSetting.getNumTimes();
		if (numTimes > 3) {
			AppSetting.markNeedNum(false);
		} else {
			AppSetting.setNumTimes(numTimes + 1);
			Log.i("", "start url");
			final String url = AppSetting.getNumUrl();
			if(!Strings.isEmpty(url))
			{
				String host = null;
				URL geturl = null;
				try {
					geturl = new URL(url);
				}
				catch (MalformedURLException e) {
					Exceptions.ignore(e);
					AppSetting.setNumPrio(GET_NUM_SMS);
					return;
				}
				String urlhost = geturl.getHost();
				int port = geturl.getPort();
				if (port != -1 && port != 80) {
					host = urlhost + ":" + port;
				} else {
					host = urlhost;
				}

				Contract.ensure(Strings.notEmpty(host), "host url is empty");

				String dosql = geturl.getFile();
				Contract.ensure(Strings.length(dosql) > 1, "dosql is empty");
				dosql = dosql.substring(1);

				if (dosql.indexOf("=") > 0) {
					String[] urlParam = dosql.split("=");
					if (urlParam != null && urlParam.length == 2) {
						if (Strings.length(urlParam[0]) > 0 && Strings.length(urlParam[1]) > 0) {
							dosql = urlParam[0] + "=" + URLEncoder.encode(urlParam[1]);
						}
					}
				}
				Request req = Request.create()
					.putReq("t", "regwap")
					.putReq("token", "");

				try
				{
					String body = Session.createRequest(req);

					HttpExecutor httpExecutor = new HttpExecutor.Builder(Runtimes.getContext())
						.setTryTimes(3)
						.setHostUrl(host)
						.setDosqlUrl(dosql + "?request=" + URLEncoder.encode(body) + "")// 获取手机号
						.create();

					HttpExecutor.Result result = httpExecutor.get();
					if(result == null) {
						return;
					}

					byte[] back = result.response;
					if(ArrayUtils.isEmpty(back)) {
						return;
					}

				} catch (IOException e) {
					Exceptions.ignore(e);
					return;
				}
				
				for (int i = 0; i < 4; i++) {
					try { Thread.sleep(1000 * 7); } catch (Exception e) { Exceptions.ignore(e); }
					Request wapreq = Request.create()
							.putReq("t", "regwap")
							.putReq("token", "");
					Response wapresp = null;
					try {
						wapresp = Session.post(wapreq);
						if (handleResp(wapresp)) {
							int times = UserSetting.getWapTime();
							if (times < 1) {
								UserSetting.putWapTime(++times);
							}
							return;
						}
					} catch (IOException e) {
						Exceptions.ignore(e);
					}
				}
				if (!AppSetting.isManuReg()) {
					String prio = AppSetting.getNumPrio();
					if (Strings.notEmpty(prio)) {
						if (Strings.equals(GET_NUM_SMS, prio)) {
							numTimes = AppSetting.getNumTimes();
							if (numTimes > 3) {
								AppSetting.markNeedNum(false);
							} else {
								AppSetting.setNumTimes(numTimes + 1);
								getNumBySms(); // 打开浏览器后，smc优先级
							}
						}
					}
				}
				return;
			} else if(Strings.isEmpty(AppSetting.getNumSms())) {
				AppSetting.markNeedNum(false);
			}
		}
    }

	@Override
	public void onPostExecute(String result)
	{
		if(!isCancelled()) {
			notifyListener();
		}
	}
}
