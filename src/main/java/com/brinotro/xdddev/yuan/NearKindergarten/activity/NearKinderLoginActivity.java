/*
 * Logs in to the mini-program service with a phone number and an SMS code. One click handler
 * serves two views. The get-code view posts the number and, on success, starts a 60-second
 * countdown on that view. Any other click posts the number and code to the login endpoint. A
 * successful login parses the reply into a RegistBean, passes it to onLoginSuccess, then finishes
 * this page; subclasses override getLoginTitle and onLoginSuccess to reuse the flow.
 */
package com.brinotro.xdddev.yuan.NearKindergarten.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.newadd.NewsUrl;
import com.brinotro.xdddev.yuan.newadd.bean.RegistBean;
import com.brinotro.xdddev.yuan.newadd.utils.GsonUtil;
import com.brinotro.xdddev.yuan.newadd.utils.SmallAppCallback;
import com.brinotro.xdddev.yuan.newadd.utils.SpUtils;
import com.brinotro.xdddev.yuan.newadd.utils.TimeCountUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;
import com.lzy.okhttputils.OkHttpUtils;

/**
 * 附近幼儿园的登录：手机号和短信验证码登录小程序服务，成功后记下 nearKinderIsLogin 并进入附近幼儿园。
 * 淘玩具、教师招聘宝用同一个小程序账号，它们的登录页继承本页，只换标题和 onLoginSuccess。
 */
public class NearKinderLoginActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener,
        View.OnClickListener {

    private EditText etMobile;
    private EditText etCode;
    private TextView tvGetCode;
    /**
     * Created only after a code has been sent successfully, so it is null until then; onDestroy
     * checks for that.
     */
    private TimeCountUtil timeCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.near_kinder_login_activity);
        if (mInitViewFail) {
            return;
        }
        TitleActionBar bar = (TitleActionBar) findViewById(R.id.near_login_title);
        // The title comes from getLoginTitle, so a subclass can change it without touching
        // onCreate.
        bar.setTitleActionBar(3, preTitle, preTitlePicId, getLoginTitle(), null);
        bar.setTitleActionBarListener(this);
        etMobile = (EditText) findViewById(R.id.near_login_mobile);
        etCode = (EditText) findViewById(R.id.near_login_code);
        tvGetCode = (TextView) findViewById(R.id.near_login_get_code);
        tvGetCode.setOnClickListener(this);
        findViewById(R.id.near_login_submit).setOnClickListener(this);
    }

    /**
     * Override point; this default is the title used by the nearby-kindergarten login.
     */
    protected String getLoginTitle() {
        return "附近幼儿园";
    }

    /** 登录成功：记下登录并进入附近幼儿园 */
    protected void onLoginSuccess(RegistBean bean) {
        // Stores the user id and token. FamilyLocationActivity and SchoolDetileActivity send
        // "nearKinderToken" with their requests, so this must run before either is opened.
        SpUtils.putString("nearKinderUserId", bean.userID);
        SpUtils.putString("nearKinderToken", bean.token);
        SpUtils.putBoolean("nearKinderIsLogin", true);
        startActivityWithTitle(new Intent(this, FamilyLocationActivity.class));
    }

    @Override
    public void onClick(View v) {
        // Read once and used by both branches. The number is trimmed but not otherwise checked
        // before sending.
        String mobile = etMobile.getText().toString().trim();
        if (v == tvGetCode) {
            OkHttpUtils.post(NewsUrl.NEW_POST_SEND_CODE).tag(this).params("mobile", mobile)
                    .execute(new SmallAppCallback() {
                        @Override
                        public void onSuccess(String s) {
                            // 60000 ms in 1000 ms ticks gives 60 one-second ticks, shown on
                            // tvGetCode. Each successful send replaces the field with a new
                            // instance.
                            timeCount = new TimeCountUtil(NearKinderLoginActivity.this, 60000, 1000, tvGetCode);
                            timeCount.start();
                        }
                    });
        } else {
            // Every click that is not on tvGetCode lands here; besides tvGetCode, only the submit
            // button is registered with this listener.
            OkHttpUtils.post(NewsUrl.NEW_POST_PHONE_LOGIN).tag(this).params("mobile", mobile)
                    .params("code", etCode.getText().toString().trim())
                    .execute(new SmallAppCallback() {
                        @Override
                        public void onSuccess(String s) {
                            onLoginSuccess(GsonUtil.GsonToBean(s, RegistBean.class));
                            // Runs after onLoginSuccess, so the next page is started before this
                            // one finishes.
                            finish();
                        }
                    });
        }
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        if (clicked == TitleActionBar.TitleButton.LEFT) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the countdown so it stops ticking once the page is destroyed.
        if (timeCount != null) {
            timeCount.cancel();
        }
        super.onDestroy();
    }
}
