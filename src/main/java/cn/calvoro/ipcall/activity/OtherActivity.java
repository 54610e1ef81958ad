/*
 * Builds the settings screen with three tappable rows (help, update check and about) plus a back
 * button. Each row uses a touch listener that highlights it on press, restores it on release and
 * then acts. Help opens one of two help screens chosen by device model, about opens
 * AboutUsActivity, and update runs an UpdateTask. The update result flows into handleForceUpdate.
 * It reads the version URL and message from AppSetting and either reports that no update is
 * available or asks the user and starts a DownloadTask.
 */
package cn.calvoro.ipcall.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.setting.AppSetting;
import cn.calvoro.ipcall.task.DownloadTask;
import cn.calvoro.ipcall.task.UpdateTask;
import cn.calvoro.ipcall.util.AlertDialogUtils;
import cn.calvoro.ipcall.util.FileUtils;
import cn.calvoro.ipcall.util.Strings;

import java.io.IOException;

/**
 * 设置页面中其他页面
 */
public class OtherActivity extends StatisticsActivity{

    /**
     * Kept so cancelUpdateTask can stop a running check; set to null only after such a cancel.
     */
    UpdateTask mUpdateTask = null;
    /**
     * Holds the last download started; nothing in this class cancels it.
     */
    DownloadTask mDownloadTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.other_activity);

        initView();

        otherItemListener();

    }

    /**
     * initView:初始控件
     */
    void initView() {

        backHandle();
    }
    /**
     * backHandle:点击返回键的事件处理方法
     */
    void backHandle() {
        Button back = (Button) findViewById(R.id.setting_other_back);
        back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    /**
     * otherItemListener : 其他页面中的项目item事件监听
     */
    void otherItemListener () {
        //帮助中心
        helpInfoInit();
        //检查更新
        updateItemInit();
        //关于我们
        aboutItemInit();
    }

    void helpInfoInit() {
        final LinearLayout mHelpLy = (LinearLayout) findViewById(R.id.setting_other_help_info_layout);
        final TextView mHelpText = (TextView) findViewById(R.id.setting_other_help_info_item);
        mHelpLy.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for ACTION_DOWN makes Android deliver the later MOVE and UP
                // events to this listener, so the action taken on UP depends on it.
                boolean flag = true;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mHelpLy.setBackgroundResource(R.drawable.support_card_extend_bk_click);
                    mHelpText.setTextColor(OtherActivity.this.getResources().getColor(R.color.white));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mHelpLy.setBackgroundResource(R.drawable.support_card_extend_bk);
                    mHelpText.setTextColor(OtherActivity.this.getResources().getColor(R.color.black));
                    //获取手机型号
                    String mPhoneModel =getPhoneModel();
                    if (Strings.equals("C8500", mPhoneModel)) {
                        Intent helpIntent = new Intent(OtherActivity.this, HelpSimpleActivity.class);
                        OtherActivity.this.startActivity(helpIntent);
                    } else{
                        Intent helpIntent = new Intent(OtherActivity.this, HelpActivity.class);
                        OtherActivity.this.startActivity(helpIntent);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    ;
                } else {
                    // Any other action, such as ACTION_CANCEL when the gesture is taken away,
                    // restores the normal look and returns false, and no screen is opened.
                    mHelpLy.setBackgroundResource(R.drawable.support_card_extend_bk);
                    mHelpText.setTextColor(OtherActivity.this.getResources().getColor(R.color.black));
                    flag = false;
                }
                return flag;
            }
        });
    }
    /**
     * Returns the raw Build.MODEL string, used here to choose the help screen.
     */
    public static final String getPhoneModel() {
        return Build.MODEL;
    }
    //检查更新
    void updateItemInit () {
        final LinearLayout mUpdateLy = (LinearLayout) findViewById (R.id.setting_other_check_update_layout);
        final TextView mUpdateText = (TextView) findViewById(R.id.setting_other_check_update_item);
        mUpdateLy.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean flag = true;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mUpdateLy.setBackgroundResource(R.drawable.support_card_extend_bk_click);
                    mUpdateText.setTextColor(OtherActivity.this.getResources().getColor(R.color.white));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mUpdateLy.setBackgroundResource(R.drawable.support_card_extend_bk);
                    mUpdateText.setTextColor(OtherActivity.this.getResources().getColor(R.color.black));
                    // Every release starts a fresh UpdateTask and replaces the reference in
                    // mUpdateTask.
                    startUpdataTask();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    ;
                } else {
                    mUpdateLy.setBackgroundResource(R.drawable.support_card_extend_bk);
                    mUpdateText.setTextColor(OtherActivity.this.getResources().getColor(R.color.black));
                    flag = false;
                }
                return flag;
            }
        });
    }

    protected void startUpdataTask() {
        // execute returns the task, which is stored so the cancelled callback can stop it. Success
        // passes the reason string to handleForceUpdate; a network exception only shows an error
        // dialog.
        mUpdateTask = new UpdateTask(this).execute(new UpdateTask.Listener() {

            @Override
            public void onCancelled() {
                cancelUpdateTask();
            }

            @Override
            public void onSuccess(String reason) {
                handleForceUpdate(reason);
            }

            @Override
            public void onException(IOException e) {
                AlertDialogUtils.mAlertDialog(OtherActivity.this, R.string.exception, R.string.net_exception);
            }
        });
    }

    protected void handleForceUpdate(String reason) {

        // The URL comes from AppSetting, not from the task result, so a prompt appears only if a
        // URL is stored there when onSuccess runs.
        final String url = AppSetting.getVerUrl();
        // The version hint value is reset to 0 on every result, whether or not an update is
        // offered.
        AppSetting.putVerHint(0);

        if (Strings.isEmpty(url) || url.length() < 9) {

            String mReason;
            // The reason string is preferred; when it is empty, the update_now_version text is
            // shown instead.
            if (Strings.notEmpty(reason)) {
                mReason = reason;
            } else {
                mReason = getString(R.string.update_now_version);
            }

            AlertDialogUtils.mAlertDialog(OtherActivity.this, R.string.update_new_version_hint, mReason);
        } else {
            String msg = AppSetting.getVerMsg();
            // Fallback prompt text used when no message is stored.
            if (Strings.isEmpty(msg)) {
                msg = "有最新的版本，是否更新？";
            }
            new BaseDialog.Builder(OtherActivity.this)
                    .setTitle(getResources().getString(R.string.update_new_versions))
                    .setMessage(msg)
                    .setYesListener(new BaseDialog.YesListener() {

                        @Override
                        public void doYes() {
                            // Re-reads the URL on confirm and applies the same threshold, since a
                            // length above 8 means at least 9.
                            String url = AppSetting.getVerUrl();
                            if (Strings.notEmpty(url) && url.length() > 8) {
                                download(url);
                            }
                            // Message and URL are cleared after confirming even if no download
                            // started, so a later check shows the no-update dialog unless they are
                            // stored again.
                            AppSetting.putVerMsg("");
                            AppSetting.putVerUrl("");
                        }
                    }).show();
        }
    }

    protected void download(String url) {
        // Without a ready SD card the download is refused with a dialog and no task is created.
        if (!FileUtils.isSDCardReady()) {
            AlertDialogUtils.mAlertDialog(OtherActivity.this, R.string.land_tip, R.string.update_sdcard_not_ready);

        } else {
            mDownloadTask = new DownloadTask(this, url);
            mDownloadTask.execute();
        }
    }

    private void cancelUpdateTask() {
        // Only a running update task is cancelled and released; a finished one stays referenced.
        if (mUpdateTask != null && mUpdateTask.isRunning()) {
            mUpdateTask.cancel(true);
            mUpdateTask = null;
        }
    }

    //关于我们
    void aboutItemInit() {
        final LinearLayout mAboutLy = (LinearLayout) findViewById(R.id.setting_other_about_us_layout);
        final TextView mAboutText = (TextView) findViewById(R.id.setting_other_about_us_item);
        mAboutLy.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean flag = true;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mAboutLy.setBackgroundResource(R.drawable.support_card_extend_bk_click);
                    mAboutText.setTextColor(OtherActivity.this.getResources().getColor(R.color.white));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mAboutLy.setBackgroundResource(R.drawable.support_card_extend_bk);
                    mAboutText.setTextColor(OtherActivity.this.getResources().getColor(R.color.black));
                    Intent intent = new Intent(OtherActivity.this,AboutUsActivity.class);
                    startActivity(intent);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    ;
                } else {
                    mAboutLy.setBackgroundResource(R.drawable.support_card_extend_bk);
                    mAboutText.setTextColor(OtherActivity.this.getResources().getColor(R.color.black));
                    flag = false;
                }
                return flag;
            }
        });
    }



}
