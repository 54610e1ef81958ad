/*
 * Handles one parsed push message when run. Pull data is saved and fed to a single shared timer
 * that works through stored pulls one at a time, notify data is shown through Notify, and the sip
 * flag either starts SIP registration or sends a broadcast through SipCallScreenActivity. The
 * timer and the DbPushMsg are static and shared by every instance, so a new pull chain starts only
 * when no timer is live. Each pull attempt runs a PullTask, whose callbacks delete or update the
 * row and then schedule the next stored pull.
 */
package cn.calvoro.ipcall.push;

import android.content.Context;
import android.util.Log;

import cn.calvoro.ipcall.activity.SipCallScreenActivity;
import cn.calvoro.ipcall.main.Runtimes;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.sip.SQTSipManger;
import cn.calvoro.ipcall.util.Strings;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.ot24.sip.ua.SipRegistrationListener;

import org.json.JSONObject;

/**
 * 解析推送消息后，分发 pull、notify、sip 处理
 */
public class DistributeMsg implements Runnable{
	
	private Context mContext = null;
	private PushMessage  mPushmessage;
	private JSONObject mPullJson = null;
	private JSONObject mNotifyJson = null;
	
	private String mSip;
	private Notify mNotify;
	private boolean isFirst=true;
	private static Timer mTimer ;
	
	private static DbPushMsg db=null;
	
	public DistributeMsg(String content,Context context){
		
		mContext = context;
		mPushmessage =  new PushMessage(content);
		mPullJson =  mPushmessage.mPullJson;
		mNotifyJson = mPushmessage.mNotifyJson;
		mSip  = mPushmessage.mSip;
		
		if (db == null){
			db = new DbPushMsg(mContext);
		}
	}
	

	@Override
	public void run() {
		
		// 对Pull分发
		if (mPullJson!=null){
			
			// The message is stored first so that createSinglePullTask, which reads from the
			// table, will find it; if a chain is already running, the new row waits its turn.
			db.add(mPushmessage);
			if (mTimer==null){  			
	    		createSinglePullTask(); 
			}
		}
		// 对Notify分发
		if (mNotifyJson!=null){
			 mNotify = new Notify(mNotifyJson); 
			 Notify.startNotify(mNotify,mContext);
		}
		// 对sip分发
		if ((mSip).equals("1")){
			sipInit();
		}
		
		if ((mSip).equals("2")) {
			SipCallScreenActivity.sendBroadcastOnAnser(mContext.getApplicationContext());
		}
		
	}
	 private void sipInit() {
		 Log.i("see","被叫收到push提示");
		 SQTSipManger sqtsip=SQTSipManger.getInstance(mContext.getApplicationContext());		
		
		 SipRegistrationListener sipLisener = new SipRegistrationListener(){
				@Override
				public void onRegistering(String localProfileUri) {
					Log.i("see","被叫sip登录中");
				}
				@Override
				public void onRegistrationDone(String localProfileUri,	long expiryTime) {
					Log.i("see","被叫sip登录成功");
				}
				@Override
				public void onRegistrationFailed(String localProfileUri,int errorCode, String errorMessage) {
					Log.i("see","被叫sip登录失败");
				}		
			};
			Log.i("see","my onCallsetSameWithNetState is "+onCallsetSameWithNetState());
			// Registration and opening SIP happen only when onCallsetSameWithNetState allows it;
			// otherwise the push is only logged.
			if (onCallsetSameWithNetState()) {							
				sqtsip.setSipLisener(sipLisener);
 				sqtsip.regSipCall(mContext.getApplicationContext());
 				sqtsip.setAutoCall(false);
 				sqtsip.openSip();
			 }
					
	}
	
	private boolean isWifiOr3Gnet(){
 		int netState = Runtimes.getNetWorkState();
 		return  netState == Runtimes.NET_WIFI || netState ==Runtimes.NET_3G;
 	}
	private boolean isCallbackSet(){
 		String callnetset = UserSetting.getCallMode();
 		return !Strings.equals("3g", callnetset) && !Strings.equals("wifi", callnetset);
 	}
	private boolean onCallsetSameWithNetState(){
 		int netState = Runtimes.getNetWorkState();
 		String callnetset = UserSetting.getCallMode();

 		// True on Wi-Fi whatever the call mode, or on 3G only when the call mode is "3g"; any
 		// other network state gives false.
 		return (netState == Runtimes.NET_WIFI) || (netState ==Runtimes.NET_3G && Strings.equals("3g", callnetset)) ;
 	}
 	private void resetmTimer() {     //做空
		if (mTimer!=null){
			 mTimer.cancel(); 
 			mTimer = null;
		}
	}
	// 启动单个线程任务
	private boolean createSinglePullTask() {			
		boolean result = false;  
		TimerTask  pullTask;	
		  resetmTimer();			  
		     mTimer = new Timer("pullTimer");
		     // Only the first stored row is handled in each pass, and later rows wait until this
		     // one is deleted.
		     List<PushMessage> list  = db.getAll();
		 	 if (list.size()>0){ 		 	
		 		 final PushMessage msg =  list.get(0);
		 		 pullTask = createSinglePullTimeTask(msg);
		 		  // A row can run only with non-negative delay and wait and at least one retry
		 		  // left. The first attempt waits delay ms and a retry waits wait ms. For example,
		 		  // delay 0, wait 60000 and retry 2 run at once, then wait a minute after each
		 		  // failure as retry drops to 1 and then 0, and the pass that sees 0 deletes the
		 		  // row.
		 		  if (msg.pull.getDelay()>=0&&msg.pull.getWait()>=0&&msg.pull.getRetry()>0){
		 			  	if (isFirst){
		 			  		mTimer.schedule(pullTask, msg.pull.getDelay()); 
		           	
		 			  	}else{
		 			  		mTimer.schedule(pullTask, msg.pull.getWait());
		 			  	}
					 				 
		           }else{
		        	 // A row that fails the check is dropped and the next one is tried at once,
		        	 // recursing until a valid row turns up or the table is empty.
		        	 db.del(msg.mId);
		        	 isFirst = true;
		        	 createSinglePullTask();
		           }
		           result = true;
		         
		 	  }else{
		 		  // With nothing stored, the timer is cancelled and cleared, so the next run()
		 		  // with pull data starts a new chain.
		 		  resetmTimer();

		 	  }
		 	  	  
		 	 return  result;
	}
	
	private  TimerTask createSinglePullTimeTask(final PushMessage  msg){
		 
		TimerTask  timertask = new TimerTask(){
			@Override
			public void run() {
				startSinglePullTask(msg,db);
			}
		};

		return timertask;
	}
	
	private void startSinglePullTask(final PushMessage  push,final DbPushMsg  db) {
	     final PullTask pulltask = new PullTask(mContext);
	     
	     pulltask.execute(
			push.mId,
			new PullTask.Listener(){
				@Override
				public void onSuccess() {
					System.out.println("DistributeMsg  onSuccess");
					db.del(push.mId);
					isFirst  = true;
					createSinglePullTask();    
				}

				@Override
				public void onException(IOException e) {	
					// Lowers the stored retry count and sets isFirst to false, so the next
					// schedule uses the wait interval instead of the initial delay.
					push.pull.setRetry(push.pull.getRetry()-1);
					isFirst  = false;
					db.update(push);
					createSinglePullTask();    
				}
				@Override
				public void onCancelled() {
					System.out.println("DistributeMsg  onCancelled");
				}						
			});
	}
}
