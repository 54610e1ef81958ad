/*
 * Reacts to a parsed server reply according to its err code. handle sends each code to one
 * handler. The error handlers show a non-cancelable dialog only when the context is a live
 * Activity. The normal path updates stored settings and saves new messages even without one. The
 * freeze flag is set from ctx status in both the normal and the other-error paths, and the normal
 * path is the only one that returns false.
 */
package cn.calvoro.ipcall.proto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.activity.BaseDialog;
import cn.calvoro.ipcall.activity.LoginActivity;
import cn.calvoro.ipcall.activity.SipCallScreenActivity;
import cn.calvoro.ipcall.db.DbMsg;
import cn.calvoro.ipcall.setting.AppSetting;
import cn.calvoro.ipcall.setting.MsgSetting;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.util.ArrayUtils;
import cn.calvoro.ipcall.util.Exceptions;
import cn.calvoro.ipcall.util.Strings;
import cn.calvoro.ipcall.util.WebUtils;
import cn.calvoro.ipcall.vo.Msg;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求响应处理
 * 
 */
public class RespHandler {

    /**
     * The context used for dialogs, resources, broadcasts, the message database and starting
     * activities.
     */
    final Context mCtx;
    /**
     * Null when the context is not an Activity; checkActivity relies on this.
     */
    final Activity mActivity;
    final Response mResp;

    public RespHandler(final Context context, final Response resp) {
        mCtx = context;
        Activity activity = null;
        try {
            // A context that is not an Activity makes the cast throw; the catch leaves activity
            // null instead of failing construction.
            activity = (Activity)mCtx;
        } catch (Exception e) {
            Exceptions.ignore(e);
        }
        mActivity = activity;
        mResp = resp;
    }

    public boolean handle() {
        // A missing or non-integer err reads as 3 through getCtxInt, so such replies take the
        // other-error path.
        final int code = mResp.getErrCode();
        boolean ret = true;
        if (ErrCode.isNormal(code)) {
            ret = handleNormal();
        } else if (ErrCode.isOtherError(code)) {
            ret = handleOtherError();
        } else if (ErrCode.isAccountNotExist(code)) {
            ret = handleAccountNotExist();
        } else if (ErrCode.isForceUpdate(code)) {
            ret = handleForceUpdate();
        } else {
            ret = handleUnKnowError();
        }
        return ret;
    }

    boolean checkActivity() {
        // Guards every dialog, since showing one needs a live Activity window; a finishing or
        // non-Activity context skips the UI entirely.
        return null != mActivity && !mActivity.isFinishing();
    }

    boolean handleOtherError() {
        if (checkActivity()) {
            
            // Only the string "1" freezes; any other value, or a missing status (read as empty),
            // clears the flag.
            final String state = mResp.getCtx("status");
            if(null != state && Strings.equals("1", state)) {
                AppSetting.setFreeze(true);
            } else {
                AppSetting.setFreeze(false);
            }
            new BaseDialog.Builder(mCtx)
                    .setTitle(mCtx.getResources().getString(R.string.resphandler_errors))
                    .setMessage(mResp.getErrReason())
                    .setYesListener(new BaseDialog.YesListener() {

                        @Override
                        public void doYes() {
                            // On confirm, broadcasts the charge.screen.tab action; if the dialog
                            // is shown on the call screen, it also closes that screen.
                            mCtx.sendBroadcast(new Intent("charge.screen.tab"));
                            if(mCtx instanceof SipCallScreenActivity) {
                                ((SipCallScreenActivity) mCtx).finish();
                            }
                        }
                    }).setNoCancel(true).show();
        }
        return true;
    }

    boolean handleAccountNotExist() {
        if (checkActivity()) {
            new BaseDialog.Builder(mCtx)
                    .setTitle(mCtx.getResources().getString(R.string.resphandler_account))
                    .setMessage(mResp.getErrReason())
                    .setYesListener(new BaseDialog.YesListener() {

                        @Override
                        public void doYes() {
                            // Confirming opens the login screen; the current activity is not
                            // finished here.
                            Intent i = new Intent(mCtx, LoginActivity.class);
                            mCtx.startActivity(i);
                        }
                    }).setNoCancel(true).show();
        }
        return true;
    }

    boolean handleForceUpdate() {
        if (checkActivity()) {
            final String msgUrl = mResp.getCtx("url");
            if (!Strings.isEmpty(msgUrl)) {
                // The url field carries a message and a link joined by a pipe. For example,
                // "msg|addr" splits into the dialog text and the address opened on confirm. With
                // fewer than two parts, nothing is shown.
                final String[] strAry = msgUrl.split("\\|");
                if (ArrayUtils.getLength(strAry) >= 2) {
                    final String msg = strAry[0];
                    final String url = strAry[1];
                    new BaseDialog.Builder(mCtx)
                            .setTitle(mCtx.getResources().getString(R.string.resphandler_update))
                            .setMessage(msg)
                            .setYesListener(new BaseDialog.YesListener() {

                                @Override
                                public void doYes() {
                                    WebUtils.open(mCtx, url);
                                }
                            }).setNoCancel(true).show();
                }
            }
        }
        return true;
    }

    boolean handleUnKnowError() {
        if (checkActivity()) {
            // Shows the raw err value and the reason, so codes that ErrCode does not cover are
            // still reported; the yes action does nothing.
            new BaseDialog.Builder(mCtx)
                    .setTitle(mCtx.getResources().getString(R.string.resphandler_unkown))
                    .setMessage(
                            mCtx.getResources().getString(R.string.resphandler_error_code) + ":"
                                    + mResp.getCtx("err") + mCtx.getResources().getString(R.string.resphandler_error_resp)
                                    + mResp.getErrReason())
                    .setYesListener(new BaseDialog.YesListener() {

                        @Override
                        public void doYes() {

                        }
                    }).setNoCancel(true).show();
        }
        return true;
    }

    boolean handleNormal() {
        // status
        final String state = mResp.getCtx("status");
        if(null != state && Strings.equals("1", state)) {
            // 设置冻结状况
            AppSetting.setFreeze(true);
        } else {
            AppSetting.setFreeze(false);
        }
        
        // vip当前值
        String vip = mResp.getCtx("vip");
        // An empty vip leaves the stored value unchanged.
        if (Strings.notEmpty(vip)) {
            UserSetting.putVipValue(vip);
        }
        // 消息版本号
        String mver = mResp.getCtx("mver");
        String oldMver = MsgSetting.getMver();
        if (Strings.notEmpty(mver)) {
            // 版本号有变化时保存新mver到sharedpre & 存消息数组
            if (Strings.notEquals(mver, oldMver)) {
                MsgSetting.putMver(mver);

                // 保存消息内容
                final JSONArray msgAry = mResp.getCtxJSONArray("msg");

                if (null != msgAry) {
                    final int msgLen = msgAry.length();
                    if (msgLen > 0) {

                        // One DbMsg serves every entry of this batch.
                        final DbMsg db = new DbMsg(mCtx);
                        for (int i = 0; i < msgLen; i++) {
                            try {
                                // Each entry needs t, b, h and w; if any is missing, getString
                                // throws and only that entry is skipped, while the loop continues.
                                final JSONObject jo = msgAry.getJSONObject(i);
                                final String mType = jo.getString("t"); // 1优惠消息,2系统5警告
                                final String mBody = jo.getString("b"); // 内容
                                final String mHead = jo.getString("h"); // 标题
                                final String mWhen = jo.getString("w"); // 时间

                                db.add(new Msg(mver, jo.getString("h"), jo.getString("b"), jo
                                        .getString("t"), jo.getString("w"), true));
                                if (Strings.notEmpty(mType) && Strings.equals("1", mType)) {
                                    // 优惠消息
                                    MsgSetting.putFavour(mBody);
                                    MsgSetting.putFavorHead(mHead + " " + mWhen);
									// A missing e throws to the outer catch after the message and
									// favour text are already saved, so neither setNewMsgView nor
									// setNewMsg runs for that entry.
									String endTime = jo.getString("e");
                                    try {
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        // The end time must match yyyy-MM-dd HH:mm:ss; an
                                        // unparseable value is logged and the next notification
                                        // time is left unchanged, but the new-message view flag is
                                        // still set.
                                        Date date = sdf.parse(endTime);
										MsgSetting.putNextNotificationTime(date);
									} catch (ParseException e) {
										Exceptions.ignore(e);
										e.printStackTrace();
										Log.e("RespHandler","优惠提醒协议有问题,返回的为:"+endTime+"     协议为：yyyy-MM-dd HH:mm:ss");
									}
									MsgSetting.setNewMsgView(true);
                                }

                                // Types 1 and 5 do not raise the general new-message flag; type 2,
                                // for example, does set it.
                                if (Strings.equals("1", mType) || Strings.equals("5", mType)) {
                                    // do Nothing
                                } else {
                                    MsgSetting.setNewMsg(true);
                                }
                            } catch (JSONException e) {
                                Exceptions.ignore(e);
                            }
                        }
                    }
                }
            }
        }

        // vip推广地址&文案
        final String url = mResp.getCtx("url");
        // getCtx returns an empty string for a missing url, so split never sees null; "" splits
        // into one part, which the length check below rejects.
        final String[] appUrl = url.split("\\|");
        // Exactly two parts are required here, unlike handleForceUpdate, which accepts two or
        // more.
        if (2 == ArrayUtils.getLength(appUrl)) {
            final String vipMsg = appUrl[0];
            if (Strings.notEmpty(vipMsg)) {
                AppSetting.putVerMsg(vipMsg);
            }

            final String vipUrl = appUrl[1];
            // A link of nine characters or fewer is not stored.
            if (Strings.notEmpty(vipUrl) && vipUrl.length() > 9) {
                AppSetting.putVerUrl(vipUrl);
            }
        }
        return false;
    }

}
