/*
 * Shows a dialog over other apps that asks how to call the number in its start intent, and then
 * stops itself. A start intent with a non-empty number under NUMBER_KEY, and optionally a channel
 * under CHANNEL_KEY, goes through handleCommand into showDial. Without that number the service
 * stops at once. Item 0 opens SipCallScreenActivity, while item 1 raises the shared ServiceFlags
 * system-call flag and then dials through PhoneUtils. stopSelf leads to onDestroy, whose dismiss
 * closes any dialog still open and broadcasts MsgDlgActivity's exit action.
 */
package cn.calvoro.ipcall.service;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;

import cn.calvoro.ipcall.activity.SipCallScreenActivity;
import cn.calvoro.ipcall.util.PhoneUtils;

public class MsgDlgService extends Service {

    public static final String NUMBER_KEY = "number";
    public static final String CHANNEL_KEY = "channel";

    /**
     * State for one dialog at a time: the dialog is nulled when dismissed, and each new start
     * overwrites the number and channel.
     */
    AlertDialog mDialog;
    String mCalledNum = "";
    int mPhoneChannel = -1;

    /**
     * Older platform entry point; it routes to the same handleCommand as onStartCommand.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        handleCommand(intent, startId);
    }

    /**
     * A null intent or a null or empty number ends the service without showing anything.
     */
    void handleCommand(Intent intent, int startId) {

        if (intent == null) {
            finish();
        } else {
            mCalledNum = intent.getStringExtra(NUMBER_KEY);

            if (mCalledNum == null || mCalledNum.length() == 0) {
                finish();
            } else {
                // -1 stands for "no channel given" and is passed to PhoneUtils.dial unchanged.
                mPhoneChannel = intent.getIntExtra(CHANNEL_KEY, -1);
                showDial();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent, startId);

        // START_STICKY lets the system restart the service with a null intent, which handleCommand
        // turns straight into a stop.
        return START_STICKY;
    }

    void showDial() {

        mDialog = new AlertDialog.Builder(this)
                .setTitle(mCalledNum)
                .setIcon(android.R.drawable.ic_menu_call)
                .setItems(new String[]{"品优通拨号", "原系统拨号"},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The indexes follow the order of the two strings passed to
                                // setItems: 0 is the in-app SIP call screen and 1 is the system
                                // dialer.
                                switch (which) {
                                    case 0:
                                        dismiss();
                                        SipCallScreenActivity.showSipCallScreenActivity(getApplicationContext(), null, mCalledNum, true);
                                        finish();
                                        break;
                                    case 1:
                                        dismiss();
                                        // Set before dialling, so StartReceiver passes the next
                                        // outgoing broadcast through once instead of showing this
                                        // choice again.
                                        ServiceFlags.getInstance().markSysCall(true);
                                        PhoneUtils.dial(MsgDlgService.this, mCalledNum, mPhoneChannel);
                                        finish();
                                        break;
                                }
                            }
                        }
                )
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK ||
                                keyCode == KeyEvent.KEYCODE_CALL) {
                            finish();
                        }
                        // Returning false keeps the dialog's default key handling, so Back still
                        // cancels the dialog after the service is told to stop.
                        return false;
                    }
                })
                .create();

        // The window type must be set before show(); a system alert window lets a Service, which
        // has no activity window, display the dialog.
        mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mDialog.show();
        WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();


        // In portrait the dialog takes the full width and in landscape half of it, e.g. 720x1280
        // gives 720 and 1280x720 gives 640.
        if (display.getHeight() > display.getWidth()) {
            lp.width = (int) (display.getWidth() * 1.0); //宽度
        } else {
            lp.width = (int) (display.getWidth() * 0.5); //宽度
        }

        // The layout params are read and written back after show(), so the width applies to the
        // window that is already displayed.
        mDialog.getWindow().setAttributes(lp);  //设置宽度
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        dismiss();
        super.onDestroy();
    }

    /**
     * Called both from a list click and again from onDestroy; the null check makes the second call
     * skip the dialog, but the exit broadcast is sent each time.
     */
    void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }

        Intent intent = new Intent();
        intent.setAction(MsgDlgActivity.EXIT_ACTION);
        sendBroadcast(intent);
    }

    void finish() {
        stopSelf();
    }
}
