/*
 * Turns a server error reply in JSON into a Chinese toast message. fromJsonUtils parses msg into
 * an ErrorBean with a shared Gson instance. It then matches bean.error against a fixed set of
 * error code strings and shows the matching text through UIUtils.showToastSafe. An unlisted code,
 * like a missing error field, shows nothing, and the view argument is not read.
 */
package com.brinotro.xdddev.yuan.newadd.utils;

import android.view.View;

import com.google.gson.Gson;
import com.brinotro.xdddev.yuan.newadd.bean.ErrorBean;

public class ExceptionUtils {

    /**
     * Created lazily on the first call to fromJsonUtils and reused for every later parse.
     */
    private static Gson gson = null;

    public static void fromJsonUtils(View view, String msg) {

        if (gson == null) {

            gson = new Gson();
        }

        // msg should be a JSON object with a non-null string "error" field. If bean or bean.error is
        // null, no toast is shown.
        ErrorBean bean = gson.fromJson(msg, ErrorBean.class);
        if (bean == null || bean.error == null) {
            return;
        }

        // Matching is exact and case-sensitive because a String switch compares with equals. For
        // example "InvalidMobile" shows the invalid phone number toast, while "invalidmobile" or
        // any unlisted code falls through: there is no default branch, so no toast appears.
        switch (bean.error) {

            case "InvalidMobile":
                // Each branch shows one fixed message and then breaks, so at most one toast
                // appears per call.
                UIUtils.showToastSafe("不合法的手机号");
                break;
            case "MissingPassword":
                UIUtils.showToastSafe("未提供密码或密码为空");
                break;
            case "InvalidPassword":
                UIUtils.showToastSafe("密码为空或长度不合法");
                break;
            case "WrongClientType":
                UIUtils.showToastSafe("使用错误的客户端");
                break;
            case "WeixinBinded":
                UIUtils.showToastSafe("该微信已绑定其他账户");
                break;

            case "NoWeixinBinded":
                UIUtils.showToastSafe("此账号没有绑定的微信号");
                break;
            case "InternalError":
                UIUtils.showToastSafe("后台程序出错");
                break;
            case "VerifyCodeExpired":
                UIUtils.showToastSafe("验证码过期");
                break;
            case "AppTooOld":
                UIUtils.showToastSafe("App版本过低");
                break;
            case "MissingMobile":
                UIUtils.showToastSafe("未提供手机号参数");
                break;
            case "InvalidVerifyCode":
                UIUtils.showToastSafe("验证码不匹配,请重新输入");
                break;
            // The order of the cases does not affect which branch runs, since String case labels
            // must all be distinct.
            case "StaffDeleted":
                UIUtils.showToastSafe("仅针对教师用户，已被删除");
                break;
            case "TooFrequent":
                UIUtils.showToastSafe("发送过于频繁");
                break;
            case "QQBinded":
                UIUtils.showToastSafe("该QQ已绑定其他账户");
                break;
            case "QQBindedByOthers":
                UIUtils.showToastSafe("QQ已经绑定了其它账号");
                break;
            case "AuthenticationFailed":
                UIUtils.showToastSafe("身份验证失败");
                break;
            case "NoQQBinded":
                UIUtils.showToastSafe("此账号没有绑定的手机号");
                break;
            case "InvalidAccessToken":
                UIUtils.showToastSafe("accessToken非法");

                break;
            case "InvalidUserType":
                UIUtils.showToastSafe("UserType不是合法的值");
                break;
            case "MissingOpenID":
                UIUtils.showToastSafe("未提供openID参数");
                break;
            case "InvalidOpenID":
                UIUtils.showToastSafe("openID非法");
                break;
            case "MissingVerifyCode":
                UIUtils.showToastSafe("未提供验证码或验证码为空");
                break;
            case "MobileBinded":
                UIUtils.showToastSafe("手机号已经被注册了哦");
                break;
            case "MissingUserType":
                UIUtils.showToastSafe("未提供用户类型或用户类型为空");
                break;
            case "DbError":
                UIUtils.showToastSafe("后台数据库错误");
                break;
            case "InvalidNickname":
                UIUtils.showToastSafe("昵称为空或长度不合法");
                break;
            case "NoAccessRight":
                UIUtils.showToastSafe("获取信息有误");
                break;
            case "NoMobileBinded":
                UIUtils.showToastSafe("此账号是没有绑定的手机号");
                break;
            case "MissingAccessToken":
                UIUtils.showToastSafe("未提供accessToken参数");
                break;
            case "MissingUnionID":
                UIUtils.showToastSafe("未提供unionID参数");
                break;
        }
    }
}
