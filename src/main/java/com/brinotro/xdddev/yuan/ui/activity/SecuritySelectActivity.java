/*
 * Recovers a forgotten password in one of two ways. On the mobile path, sendCode asks for a reset
 * code, then resetByCode submits the mobile number, code and new password and on success opens
 * HomeActivity. On the email path, resetPassword asks the server to mail a reset message and
 * closes the screen. Each request shows a progress bar, closes it in its completion callback and
 * sends failures to onException.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.AccountProtocol;
import com.brinotro.xdddev.yuan.protocol.AccountSecurityProtocol;
import com.brinotro.xdddev.yuan.protocol.MobileCodeProtocol;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

/**
 * 找回密码（登录页打开）：验证码发到注册的手机，凭验证码设新密码并登录；
 * 或向注册邮箱发送重置密码的邮件（登录页传来的邮箱或账号填在邮箱一栏）
 */
public class SecuritySelectActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener,
        View.OnClickListener {

    private EditText mEditMobile;
    private EditText mEditCode;
    private EditText mEditPassword;
    private EditText mEditEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_select_activity);
        if (mInitViewFail) {
            return;
        }
        curTitle = getString(R.string.security_select_title);
        TitleActionBar bar = (TitleActionBar) findViewById(R.id.common_title);
        bar.setTitleActionBar(3, getString(R.string.common_back), 0, curTitle, 0, null, 0);
        bar.setTitleActionBarListener(this);
        mEditMobile = (EditText) findViewById(R.id.security_select_mobile);
        mEditCode = (EditText) findViewById(R.id.security_select_code);
        mEditPassword = (EditText) findViewById(R.id.security_select_password);
        mEditEmail = (EditText) findViewById(R.id.security_select_email);
        // 登录页传来的邮箱或账号
        mEditEmail.setText(getIntent().getStringExtra("com.brinotro.xdddev.yuan.String"));
        // The three buttons share onClick, which dispatches on the view id.
        for (int id : new int[]{R.id.security_select_get_code, R.id.security_select_submit,
                R.id.security_select_reset}) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.security_select_get_code:
                // Only the mobile number has to be valid to request a code.
                if (isValid(mEditMobile, TYPE_MOBILE, false, null)) {
                    sendCode(mEditMobile.getText().toString());
                }
                break;
            case R.id.security_select_submit:
                // After both isValid checks pass, the new password must still be at least 6
                // characters; a 5-character password stops at the alert on that field.
                if (isValid(mEditMobile, TYPE_MOBILE, false, null) && isValid(mEditMobile, TYPE_MOBILE, true, mEditCode)) {
                    if (mEditPassword.getText().length() < 6) {
                        showAlertDialog(getString(R.string.signin_alert_invalid_pwd), mEditPassword);
                    } else {
                        resetByCode();
                    }
                }
                break;
            case R.id.security_select_reset:
                // The email path does not look at the mobile, code or password fields.
                if (isValid(mEditEmail, TYPE_EMAIL, false, null)) {
                    resetPassword(mEditEmail.getText().toString());
                }
                break;
        }
    }

    private void sendCode(String mobile) {
        TaskUtil.TaskThread task = TaskUtil.executeProtocol(MobileCodeProtocol.getResetPasswordCode(mobile),
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int code, XddException e) {
                        closeProgressBar();
                        if (code == 0) {
                            activityToast.show(R.string.security_code_sent, Toast.LENGTH_SHORT);
                            // After the code is sent, the code field is passed to reInput, since
                            // it is the next thing the user fills in.
                            reInput(mEditCode);
                        } else {
                            onException(code, e, -1);
                        }
                    }
                });
        // The same progress message is used by all three requests.
        startProgressBar(R.string.security_bind_processing, task);
        registerThread(task);
    }

    /** 新密码设好后账号已登录，直接进入首页 */
    private void resetByCode() {
        // All three values are read from the fields at submit time, after onClick has validated
        // them.
        TaskUtil.TaskThread task = TaskUtil.executeProtocol(AccountSecurityProtocol.resetPwdByMobileCode(
                mEditMobile.getText().toString(), mEditCode.getText().toString(), mEditPassword.getText().toString()),
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int code, XddException e) {
                        closeProgressBar();
                        if (code == 0) {
                            Intent intent = new Intent(SecuritySelectActivity.this, HomeActivity.class);
                            // FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing
                            // HomeActivity in the task, and finish removes this one, so going back
                            // does not return to the recovery screen.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        } else {
                            onException(code, e, -1);
                        }
                    }
                });
        startProgressBar(R.string.security_bind_processing, task);
        registerThread(task);
    }

    private void resetPassword(final String email) {
        TaskUtil.TaskThread task = TaskUtil.executeProtocol(AccountProtocol.resetPassword(email),
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int code, XddException e) {
                        closeProgressBar();
                        if (code == 0) {
                            // The toast names the address the mail was requested for; the screen
                            // then closes.
                            activityToast.show(getString(R.string.security_select_reset_sent, email), Toast.LENGTH_LONG);
                            finish();
                        } else {
                            onException(code, e, -1);
                        }
                    }
                });
        startProgressBar(R.string.security_bind_processing, task);
        registerThread(task);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton button) {
        // Only the left title button closes the screen; others are ignored.
        if (button == TitleActionBar.TitleButton.LEFT) {
            finish();
        }
    }
}
