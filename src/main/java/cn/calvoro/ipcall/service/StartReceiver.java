/*
 * Intercepts a broadcast carrying Intent.EXTRA_PHONE_NUMBER and, while AppSetting.isCallBoot() is
 * on, replaces it with MsgDlgActivity, forwarding the number and channel. When ServiceFlags shows
 * a system call was just requested from MsgDlgService, the broadcast is left alone once and the
 * flag is reset.
 */
package cn.calvoro.ipcall.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.calvoro.ipcall.setting.AppSetting;
import cn.calvoro.ipcall.util.Strings;

public class StartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent broadcast) {
        if (AppSetting.isCallBoot()) {
            if (ServiceFlags.getInstance().isSysCall()) {
                ServiceFlags.getInstance().markSysCall(false);
            } else { //收到了拨号广播
                String calledNum = broadcast.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

                if (calledNum != null && calledNum.length() != 0) {

                    int phoneChannel = -1;
                    Bundle bundle = broadcast.getExtras();
                    if (bundle != null) {
                        // The channel extra may be any type, so it is read as an Object and parsed
                        // from its string form, with -1 as the fallback.
                        Object obj = bundle.get("android.intent.extra.PHONE_CHANNEL");

                        if (obj != null) {
                            phoneChannel = Strings.parseInt(obj.toString(), -1);
                        }
                    }

                    Intent intent = new Intent(context, MsgDlgActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(MsgDlgService.NUMBER_KEY, calledNum);
                    intent.putExtra(MsgDlgService.CHANNEL_KEY, phoneChannel);
                    // Clears the ordered broadcast's result data; for an outgoing-call broadcast a
                    // null result stops the original dial, leaving the choice to MsgDlgActivity.
                    setResultData(null);
                    context.startActivity(intent);
                }
            }
        }
    }
}
