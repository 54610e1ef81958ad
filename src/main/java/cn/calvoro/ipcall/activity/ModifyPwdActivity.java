/*
 * Lets a logged-in user change a numeric password. The submit handler checks login, reads the
 * three password fields and passes them to checkPwd, which shows an error dialog for the first
 * rule that fails or hands valid input to a background ModifyTask. The task reports back through a
 * listener. On success the new password is stored in UserSetting and a dialog shows it and closes
 * the screen; on a network exception an error dialog is shown and the task is cancelled. The
 * modifyTask field is shared between starting and cancelling so that a running task can be
 * stopped.
 */
package cn.calvoro.ipcall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.task.ModifyTask;
import cn.calvoro.ipcall.util.AlertDialogUtils;
import cn.calvoro.ipcall.util.LoginUtils;

import java.io.IOException;
import java.util.regex.Pattern;

public class ModifyPwdActivity extends StatisticsActivity {
    private TextView oldPwd;
    boolean finish = false;

    /**
     * Holds the task started by startModifyTask; it is set back to null only when cancelModifyTask
     * finds it still running.
     */
    ModifyTask modifyTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, as Android rejects window features requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.modify_pwd_activty);

        initViews();
    }

    void initViews() {
        initView();
        initEditText();
        initForgetPwdView();
    }

    private void initEditText() {
        oldPwd = (TextView) findViewById(R.id.modify_pwd_old_pwd_input);
    }

    private void initView() {
        submitHandle();

        backHandle();
    }


    void submitHandle() {
        Button submit = (Button) findViewById(R.id.modify_pwd_btn_ok);
        modifyHandle(submit);
    }


    void backHandle() {
        Button back = (Button) findViewById(R.id.modify_back);
        back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    private void modifyHandle(Button submit) {
        submit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // A user who needs to log in is sent to login instead, and no field is read or
                // checked.
                if (LoginUtils.needsLogin(ModifyPwdActivity.this)) {
                    LoginUtils.login(ModifyPwdActivity.this);
                } else {
                    String oldPassword = oldPwd.getText().toString();

                    TextView newPwd = (TextView) findViewById(R.id.modify_pwd_new_pwd_input);
                    String newPassword = newPwd.getText().toString();

                    TextView newPwdAgain = (TextView) findViewById(R.id.modify_pwd_new_pwd_input_again);
                    String newPasswordAgain = newPwdAgain.getText().toString();

                    checkPwd(oldPassword, newPassword, newPasswordAgain);
                }

            }
        });
    }


    /**
     * Rules are checked in order and only the first failure is shown. Example: old "123456" with
     * new and repeat "654321" passes every rule and reaches modify; new "12345" with a matching
     * repeat fails only the 6 to 12 length check.
     */
    private void checkPwd(String oldPassword, String newPassword, String newPasswordAgain) {
        // Because matches() must cover the whole string, each field must be 1 to 12 ASCII digits;
        // "12ab" or an empty field fails here with the same format message.
        Pattern pattern = Pattern.compile("[0-9]{1,12}?$");

        if (!pattern.matcher(oldPassword).matches()) {
            AlertDialogUtils.mAlertDialog(this,R.string.common_input_error, R.string.modify_password_point);
        } else if (!pattern.matcher(newPassword).matches()) {
            AlertDialogUtils.mAlertDialog(this,R. string.common_input_error, R.string.modify_password_point);
        } else if (!pattern.matcher(newPasswordAgain).matches()) {
            AlertDialogUtils.mAlertDialog(this, R.string.common_input_error, R.string.modify_password_point);
        } else if (newPassword.equals(oldPassword) && newPasswordAgain.equals(oldPassword)) {
            AlertDialogUtils.mAlertDialog(this, R.string.common_input_error, R.string.modify_input_err);
        } else if (oldPassword.length() == 0) {
            AlertDialogUtils.mAlertDialog(this, R.string.common_input_error, R.string.old_password_empty);
        } else if (newPassword.length() == 0 || newPasswordAgain.length() == 0) {
            AlertDialogUtils.mAlertDialog(this,R. string.common_input_error, R.string.modify_password_empty);
        } else if (!newPassword.equals(newPasswordAgain)) {
            AlertDialogUtils.mAlertDialog(this,R. string.common_input_error,R. string.modify_input_pwd_err);
        } else {
            // The pattern already caps every field at 12 digits, so this check in practice rejects
            // the 1 to 5 digit case.
            if (oldPassword.length() < 6 || oldPassword.length() > 12
                    || newPassword.length() < 6 || newPassword.length() > 12
                    || newPasswordAgain.length() < 6 || newPasswordAgain.length() > 12) {
                AlertDialogUtils.mAlertDialog(this,R.string.common_input_error, R.string.modify_password_length_error);
            } else {
                modify(oldPassword, newPassword);
            }
        }
    }


    private void modify(String oldPwd, String newPwd) {
        startModifyTask(oldPwd, newPwd);
    }

    private void startModifyTask(String oldPwd, final String newPwd) {
        // execute returns the task, which is kept so the cancelled and exception callbacks can
        // stop it; newPwd is final because the anonymous listener reads it on success.
        modifyTask = new ModifyTask(this).execute(oldPwd, newPwd, new ModifyTask.Listener() {

            @Override
            public void onCancelled() {
                cancelModifyTask();
            }

            @Override
            public void onSuccess() {
                modifySuccess(newPwd);
            }

            @Override
            public void onException(IOException exception) {
                modifyResultTip(R.string.exception, R.string.net_exception);
                cancelModifyTask();
            }
        });
    }

    void cancelModifyTask() {
        // A finished or never-started task is left as is; only a running one is cancelled and
        // released.
        if (modifyTask != null && modifyTask.isRunning()) {
            modifyTask.cancel(true);
            modifyTask = null;
        }
    }
    private void modifySuccess(String newPwd) {

        // The stored password is updated before the dialog appears, so it holds the new value
        // whether or not the user confirms the dialog.
        UserSetting.putPwd(newPwd);
        toResultActivity(true, newPwd);
        initEditText();
    }

    private void toResultActivity(boolean success, String newPwd) {
        // No dialog is built once the activity is finishing, which avoids attaching a dialog to a
        // closing window.
        if (!isFinishing()) {
            new BaseDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.modify_password_modify_success))
                    .setMessage(getResources().getString(R.string.modify_new_password) + newPwd)
                    .setYesListener(new BaseDialog.YesListener() {

                        @Override
                        public void doYes() {
                            ModifyPwdActivity.this.finish();
                        }
                    }).setNoCancel(true).show();
        }

    }



    /**
     * Shows a title and message from string resources; confirming closes the screen, so after a
     * network error the user must reopen it to try again.
     */
    void modifyResultTip(int resId, int msgId) {
        if (!isFinishing()) {
            new BaseDialog.Builder(this)
                    .setTitle(getResources().getString(resId))
                    .setMessage(getResources().getString(msgId))
                    .setYesListener(new BaseDialog.YesListener() {

                        @Override
                        public void doYes() {
                            ModifyPwdActivity.this.finish();
                        }
                    }).setNoCancel(true).show();

        }
    }

    void initForgetPwdView() {
        TextView getBackPwd = (TextView) findViewById(R.id.modify_pwd_forget_pwd);

        // Renders the text underlined like a link; the movement method lets the TextView take
        // taps, and the click listener set next opens GetPwdActivity.
        getBackPwd.setText(Html.fromHtml("<a><u>忘记密码？</u></a>"));
        getBackPwd.setMovementMethod(LinkMovementMethod.getInstance());
        getBackPwd.setTextColor(getResources().getColor(R.color.light_blue));
        onForgetPwdClick(getBackPwd);
    }


    protected void onForgetPwdClick(TextView getBackPwd) {
        getBackPwd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ModifyPwdActivity.this, GetPwdActivity.class);
                startActivity(intent);
            }
        });
    }


    @Override
    public void onBackPressed() {
        // Closes the screen by calling the superclass finish directly instead of the default back
        // handling.
        super.finish();
    }
}
