/*
 * Lets the user confirm a web login after a QR scan. The uuid comes from the launch extras and is
 * reported as confirmed through ScanCodeCaptureProtocol when the user taps confirm. The cancel
 * button, the back key and the left title button all pass that same uuid to cancelScanCode. After
 * a successful report the screen closes, first opening HomeActivity unless it was launched from
 * the management page.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ScanCodeCaptureProtocol;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

/**
 * 扫码之后等待用户确定网页登录的界面
 */
public class ScanFinishConfirmActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    private Button mBtnSignInWeb;
    private Button mBtnCancelSign;

    /**
     * Scan session id taken from the "uuid" extra; it is passed unchanged to the confirm report
     * and to every cancel path.
     */
    private String mUuId;

    /**
     * True when the manage-fragment extra was set; it suppresses the jump to HomeActivity after a
     * confirmed login.
     */
    private boolean mFromManageFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_finish_confirm_layout);

        Bundle args = getIntent().getExtras();
        if (args != null) {
            // Using get() plus toString() accepts the extra whatever type it was stored as; a
            // missing key leaves mUuId null.
            mUuId = args.get("uuid") != null ? args.get("uuid").toString() : null;
            mFromManageFragment = args.getBoolean("com.brinotro.xdd.yuan.from.manage.fragment");
        }

        // Without a non-empty uuid there is nothing to confirm or cancel, so the screen closes
        // before any view is wired.
        if (mUuId == null || mUuId.length() <= 0) {
            finish();
        } else {
            TitleActionBar bar = (TitleActionBar) findViewById(R.id.common_title);
            bar.setTitleActionBar(3, getString(R.string.common_back), 0, null, 0, null, 0);
            bar.setTitleActionBarListener(this);

            initContentView();
        }
    }

    private void initContentView() {

        mBtnSignInWeb = (Button) findViewById(R.id.confirm_signin);
        mBtnCancelSign = (Button) findViewById(R.id.common_cancel);

        mBtnSignInWeb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmSignInWeb();
            }
        });

        mBtnCancelSign.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelScanCode(mUuId);
            }
        });
    }

    /**
     * 上报用户确认登录网页版
     */
    private void confirmSignInWeb() {
        TaskUtil.TaskThread reportThread = TaskUtil.executeProtocol(ScanCodeCaptureProtocol.reportScanConfirmState(mUuId),
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int resultCode, XddException e) {
                        // Only resultCode 0 closes the screen; any other code leaves it open so
                        // the user can retry or cancel.
                        if (resultCode == 0) {
                            if (!mFromManageFragment) {// 不是从管理页面进入时跳转到首页
                                Intent intent = new Intent(ScanFinishConfirmActivity.this, HomeActivity.class);
                                intent.putExtra("com.brinotro.xdd.yuan.first.import", true);
                                startActivity(intent);
                            }
                            finish();
                        }
                    }
                });
        registerThread(reportThread);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Defaults to true, so every key other than menu is reported as handled without reaching
        // super; the back key runs cancelScanCode instead of the normal back handling.
        boolean flag = true;

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            flag = super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelScanCode(mUuId);
        }

        return flag;
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton button) {
        // Only the left button is handled, and it takes the same cancel path as the cancel button
        // and the back key.
        switch (button) {
            case LEFT:
                cancelScanCode(mUuId);
                break;
            default:
                break;
        }
    }

}
