/*
 * Reuses the nearby-kindergarten login screen with its own title. On success it saves the user id
 * and token, sets the recruitment login flag, and opens the job list.
 */
package com.brinotro.xdddev.yuan.recruitment.activity;

import android.content.Intent;

import com.brinotro.xdddev.yuan.NearKindergarten.activity.NearKinderLoginActivity;
import com.brinotro.xdddev.yuan.newadd.bean.RegistBean;
import com.brinotro.xdddev.yuan.newadd.utils.saveUtils;

/**
 * 教师招聘宝的登录（小程序账号，手机号和验证码），成功后进入招聘列表
 */
public class RecruitmentLoginActivity extends NearKinderLoginActivity {

    @Override
    protected String getLoginTitle() {
        return "教师招聘宝";
    }

    @Override
    protected void onLoginSuccess(RegistBean bean) {
        // This is saved before the list opens, because that page reads the token back from
        // saveUtils for its request.
        saveUtils.saveLogin(bean.userID, bean.token);
        saveUtils.saveRecruitmentIsLogin(true);
        startActivityWithTitle(new Intent(this, FamilyRecruitmentActivity.class));
    }
}
