package com.brinotro.xdddev.yuan.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.AccountProtocol;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

/**
 * 找回密码：向注册邮箱发送重置密码的邮件
 */
public class SecuritySelectActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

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
        mEditEmail = (EditText) findViewById(R.id.security_select_email);
        // 登录页传来的邮箱或账号
        mEditEmail.setText(getIntent().getStringExtra("com.brinotro.xdddev.yuan.String"));
        findViewById(R.id.security_select_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValid(mEditEmail, TYPE_EMAIL, false, null)) {
                    resetPassword(mEditEmail.getText().toString());
                }
            }
        });
    }

    private void resetPassword(final String email) {
        TaskUtil.TaskThread task = TaskUtil.executeProtocol(AccountProtocol.resetPassword(email),
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int code, XddException e) {
                        closeProgressBar();
                        if (code == 0) {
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
        if (button == TitleActionBar.TitleButton.LEFT) {
            finish();
        }
    }
}
