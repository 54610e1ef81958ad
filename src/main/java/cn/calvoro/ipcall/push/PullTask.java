/*
 * Fetches pending pull messages from the server in the background, stores those that have a
 * position and starts their resources or notifications. Callers construct with a context and call
 * execute(pushid, listener), which reads the token and version before starting the task;
 * doInBackground posts a "pull" request; handleResult then runs on completion. The pver in each
 * response is written back to settings, so the next ordinary pull sends it. A pushid of RECORDMARK
 * runs a separate record pull with a fixed version that sets the push_record flag instead.
 */
package cn.calvoro.ipcall.push;

import android.content.Context;

import cn.calvoro.ipcall.main.Settings;
import cn.calvoro.ipcall.proto.Request;
import cn.calvoro.ipcall.proto.RespHandler;
import cn.calvoro.ipcall.proto.Response;
import cn.calvoro.ipcall.proto.Session;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.util.Contract;
import cn.calvoro.ipcall.util.Strings;
import cn.calvoro.ipcall.util.UserTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PullTask extends UserTask<Void, Void, String> {
	public static final String RECORDMARK = "record";
	/**
	 * Sent as pver on a record pull; when the server echoes it back, getPullmsg sets the
	 * push_record flag instead of overwriting the stored push_pver.
	 */
	public static final String RECORDPVER = "0001-01-01 01:01:01";
	IOException mException;
	Response mResp;
	Request mReq;

	Listener mListener;
	Context mCtx;
	public static final String RECORDTMIDSUCESS = "push_record";
	String mTmid, mPver, mPushId,mPushplat;

	/**
	 * No-op listener used when the caller passes null, so handleResult can call mListener without
	 * null checks.
	 */
	Listener defaultListener = new Listener() {
		public void onSuccess() {
		}

		public void onException(IOException e) {
		}

		public void onCancelled() {
		}
	};

	public PullTask(Context ctx) {
		Contract.require(ctx != null, "context == null");
		mCtx = ctx;
	}

	public PullTask execute(String pushid, Listener listener) {
		mPushId = pushid;
		mListener = listener != null ? listener : defaultListener;
		mTmid = UserSetting.gettoken();
		// Example: execute("record", l) sends pver "0001-01-01 01:01:01"; any other id sends the
		// push_pver saved from the last response, or "" before any response has been stored.
		mPver = RECORDMARK.equals(pushid) ? RECORDPVER : Settings.getString("push_pver", "");
		execute();
		return PullTask.this;
	}

	@Override
	public void onCancelled() {
		super.onCancelled();
	}

	@Override
	public String doInBackground(Void... params) {
        // Only IOException is caught and kept in mException for handleResult; the returned string
        // is always null, so result carries nothing.
        try {
        	mReq = Request.create()               	
				.putReq("t",        "pull")
				.putReq("pushid",  mPushId)
				.putReq("pver",   mPver)
				.putReq("tmid",      mTmid)
				.putReq("pushplat",  mPushplat);

			mResp = Session.post(mReq);
        } catch (IOException e) {
        	mResp = null;
            mException = e;
        }
		return null;
	}

	@Override
	public void onPostExecute(String result) {
		// A cancelled task reports nothing to the listener.
		if (!isCancelled()) {
			handleResult(result);
		}
	}

	public void handleResult(String result) {
		if(mException != null) {
			mListener.onException(mException);
		} else {
			// Without an exception, Session.post must have returned a response.
			Contract.invariant(mResp != null, "exception and resp all null");

			RespHandler resph = new RespHandler(mCtx, mResp);
			if (resph.handle()) {
				mListener.onException(mException);
			} else {
				// Null when the response has no pver, in which case nothing is saved but onSuccess
				// still runs.
				List<PullMessage> msg = getPullmsg(mResp.getResp().toString());
				if(msg!=null){
				for (PullMessage pullMessage : msg) {
					
					DbPullMessage dbPull = DbPullMessage.getDbInstance(mCtx);
					
					// Only messages with a non-empty pos are stored and get resource handling;
					// their notifications were already started during parsing.
					if(!Strings.isEmpty(pullMessage.getPos())){
                        dbPull.save(pullMessage);
						
						downResource(pullMessage);
					}
					
				
			}
				}

				mListener.onSuccess();

			}

		}
	}

	/**
	 * The pver is stored before "data" is read. If "data" is missing or an element is not an
	 * object, the JSONException is logged and the objects collected so far are still converted.
	 */
	private ArrayList<PullMessage> getPullmsg(String json) {
		System.out.println("json==>"+json);
		JSONObject jsonOb;
		ArrayList<PullMessage> pullmsgArr = null;
		List<JSONObject> sonJson = new ArrayList<JSONObject>();
		
		try {
			jsonOb = new JSONObject(json);
			
			if(jsonOb.isNull("pver"))
				return null;
			String pver = jsonOb.getString("pver");
			if(!Strings.isEmpty(pver)){
				if(pver.equals(RECORDPVER))
					Settings.putBoolean(RECORDTMIDSUCESS, true);
				else
					Settings.putString("push_pver", pver);
			}
			JSONArray data = jsonOb.getJSONArray("data");

               
			for (int i = 0; i < data.length(); i++) {
				
				sonJson.add(data.getJSONObject(i));

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		pullmsgArr = getPullMessageAndSave(sonJson);
		System.out.println(pullmsgArr);
		return pullmsgArr;

	}
	
	/**
	 * One PullMessage per data element; a missing section or key yields null strings and zero ints
	 * through the helpers below, priority is always 0 and the flag is false. Each element's notify
	 * section is started here at once; storing happens later in handleResult.
	 */
	private ArrayList<PullMessage> getPullMessageAndSave(List<JSONObject> dataJson){
		PullMessage pullmsg = null;
		ArrayList<PullMessage> pullmsgArr = new ArrayList<PullMessage>();
		
		for (int i=0; i < dataJson.size();i++) {
			
			JSONObject dataJsonOb = dataJson.get(i);
			JSONObject show_json= getJsonObject(dataJsonOb,"show");
					
			
			
			String pos = getString(show_json,"pos");
			JSONObject limit_json = getJsonObject(show_json,"limit");
			String begin = getString(limit_json,"begin");
			String end = getString(limit_json,"end");
			int count = getInt(limit_json,"count");
			int free = getInt(limit_json,"free");
			int display = getInt(limit_json,"display");
			int priority = 0;
			
			JSONObject content_json = getJsonObject(dataJsonOb,"content");
			String body = getString(content_json,"body");
			int type = getInt(content_json,"type");
			
			
			pullmsg = new PullMessage(pos, begin, end, count, display, priority, free, type, body,false);

		    pullmsgArr.add(pullmsg);
		    
				JSONObject notify_json = getJsonObject(dataJsonOb,"notify");
				if(notify_json!=null){
					Notify notify = new Notify(notify_json);
					SetNotify(notify);
				}
		   
	
	}
		return pullmsgArr;
	}
	
	private void SetNotify(Notify notify) {
		if(notify!=null){
			Notify.startNotify(notify,mCtx);
		}
		
	}

	/**
	 * An OPEN pos always downloads the body, whatever the type. Otherwise text is marked handled
	 * at once, images are downloaded, web pages go to WebLoad, which marks them when loaded, and
	 * other types stay saved but unmarked.
	 */
	private void downResource(PullMessage pullMessage) {
		if(pullMessage.getPos().equals(PullResourceUtil.OPEN)){
			DownLoadResourceTask dRTask = new DownLoadResourceTask(mCtx, pullMessage.getBody(),pullMessage.getPos());
			dRTask.execute();
		}else{
		switch (pullMessage.getType()) {
		case PullResourceUtil.TYPE_TXT:
			
			DbPullMessage dbPullUpDateStatus = DbPullMessage.getDbInstance(mCtx);
			dbPullUpDateStatus.handleSuccess(pullMessage.getPos());
			
			break;
		case PullResourceUtil.TYPE_IMG:
			new DownLoadResourceTask(mCtx, pullMessage.getBody(),pullMessage.getPos()).execute();
			break;
		case PullResourceUtil.TYPE_WEB:
			WebLoad loadWebMsg = WebLoad.getWebLoad(mCtx);
			loadWebMsg.sendLoadWebMsg(pullMessage.getBody(),pullMessage.getPos());
			break;
		default:
			break;
		}

		}

	}

/**
 * Like the helpers below: a null object returns the default without a lookup, and a missing or
 * mistyped key is logged and also gives the default (null or 0), so calls can be chained over
 * absent sections.
 */
public JSONObject getJsonObject(JSONObject json, String key) {
		
		JSONObject obj = null;
		if (json == null)
			return obj;
		else {
			try {
				obj = json.getJSONObject(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return obj;
		}
	}
	
	public JSONArray getJsonArray(JSONObject json, String key) {

		JSONArray array = null;
		if (json == null)
			return array;
		else {
			try {
				array = json.getJSONArray(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return array;
		}
	}

	public String getString(JSONObject json, String key) {
		String str = null;
		if (json == null)
			return str;
		else {
			try {
				str = json.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return str;
		}
	}

	public int getInt(JSONObject json, String key) {
		int Int = 0;
		if (json == null)
			return Int;
		else {
			try {
				Int = json.getInt(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return Int;
		}
	}
	
	
	
	
	/**
	 * onSuccess follows a handled response; onException receives the stored I/O error.
	 */
	public static interface Listener {
	        public abstract void onSuccess();

	        public abstract void onException(IOException exception);         

	        public abstract void onCancelled();

	 }
}
