/*
 * Keeps one process-wide instance bound to a Context and its NotificationManager, set either by
 * the constructor or by init. That instance posts and cancels the ongoing in-call notification,
 * and tapping the notification reopens SipCallScreenActivity in a new task.
 */
package cn.calvoro.ipcall.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.activity.SipCallScreenActivity;

public class NotificationUtil {
	public static final String NOTIFY_FROM="notification";
	public final static int NOTIFY_FROM_VALUE = 1;
	
    private Context mContext;
    private NotificationManager mNotificationManager;
    /**
     * Replaced on each construction; getInstance returns null until the constructor or init has
     * run.
     */
    static NotificationUtil instance;
    
    private Notification mCallNotification;
    
    /**
     * Notification ids 1 to 4, each one higher than the one before.
     */
    public static final int CALL_VIEW_NOTIFI = 1;
    public static final int PERFER_NOTIFI = CALL_VIEW_NOTIFI + 1;
    public static final int UPGRAPE_NOTIFI = PERFER_NOTIFI +1;
    public static final int NOTIFY_NOTIFI = UPGRAPE_NOTIFI +1;
    
    public NotificationUtil(Context aContext){
        mContext = aContext;
        mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        instance = this;
    }
    
    public static NotificationUtil getInstance() {
    	return instance;
    }
    
    public void showCallNotification(){
        mCallNotification = new Notification(R.drawable.icon, mContext.getString(R.string.calling_view), System.currentTimeMillis());
        // The ongoing-event flag keeps the entry in place during the call, so
        // cancleCallNotification is what removes it.
        mCallNotification.flags = Notification.FLAG_ONGOING_EVENT;
        Intent i = new Intent(mContext, SipCallScreenActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, R.string.app_name, i, PendingIntent.FLAG_UPDATE_CURRENT);
        mCallNotification.setLatestEventInfo(mContext, mContext.getString(R.string.calling_view), "", contentIntent);
        // Posting again under id 1 replaces the earlier call notification instead of adding a
        // second one.
        mNotificationManager.notify(CALL_VIEW_NOTIFI, mCallNotification);
    }
    
    public void cancleCallNotification(){
        mNotificationManager.cancel(CALL_VIEW_NOTIFI);
    }

	public static void init(Context applicationContext) {
		instance =  new NotificationUtil(applicationContext);
	}
}
