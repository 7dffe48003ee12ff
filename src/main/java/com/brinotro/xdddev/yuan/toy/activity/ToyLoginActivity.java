/*
 * Reuses the NearKinder login flow under its own title. On success it stores the toy user id,
 * token and logged-in flag through saveUtils. It then opens MyCommunitionActivity if
 * EXTRA_COMMUNITION was true, otherwise FamilyToyActivity.
 */
package com.brinotro.xdddev.yuan.toy.activity;

import android.content.Intent;

import com.brinotro.xdddev.yuan.NearKindergarten.activity.NearKinderLoginActivity;
import com.brinotro.xdddev.yuan.newadd.activity.MyCommunitionActivity;
import com.brinotro.xdddev.yuan.newadd.bean.RegistBean;
import com.brinotro.xdddev.yuan.newadd.utils.saveUtils;

/**
 * 淘玩具的登录（小程序账号，手机号和验证码），成功后进入淘玩具；从交流社区来的进入我的沟通
 */
public class ToyLoginActivity extends NearKinderLoginActivity {

    /** boolean：从交流社区（我的沟通）来 */
    public static final String EXTRA_COMMUNITION = "com.brinotro.xdddev.yuan.toy.communition";

    @Override
    protected String getLoginTitle() {
        return "淘玩具";
    }

    @Override
    protected void onLoginSuccess(RegistBean bean) {
        // Saved before the next screen starts, since that screen's requests send the toy token.
        saveUtils.saveToyLogin(bean.userID, bean.token);
        saveUtils.saveToyIsLogin(true);
        startActivityWithTitle(new Intent(this, getIntent().getBooleanExtra(EXTRA_COMMUNITION, false)
                ? MyCommunitionActivity.class : FamilyToyActivity.class));
    }
}
