/*
 * Adapts the HTTP library's string callback so subclasses implement only onSuccess. Non-200
 * replies and error bodies go to showError, which passes the body to ExceptionUtils.fromJsonUtils
 * and swallows any RuntimeException it throws.
 */
package com.brinotro.xdddev.yuan.newadd.utils;

import android.support.annotation.Nullable;

import com.lzy.okhttputils.callback.StringCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 小程序服务（附近幼儿园、淘玩具、教师招聘）的应答：HTTP 200 交给 onSuccess，
 * 其余应答带 {"error": 错误码}，由 ExceptionUtils 弹出提示
 */
public abstract class SmallAppCallback extends StringCallback {

    public abstract void onSuccess(String s);

    @Override
    public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
        // Without a response there is no status code to check, so nothing is reported.
        if (response == null) {
            return;
        }
        if (response.code() == 200) {
            onSuccess(s);
        } else {
            showError(s);
        }
    }

    @Override
    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
        super.onError(isFromCache, call, response, e);
        // No response object means there is no body to parse, so a generic network failure toast
        // is shown instead.
        if (response == null) {
            UIUtils.showToastSafe("网络连接失败");
            return;
        }
        try {
            // Reading the body can throw IOException; in that case no message is shown.
            showError(response.body().string());
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    private static void showError(String body) {
        try {
            ExceptionUtils.fromJsonUtils(null, body);
        } catch (RuntimeException e) {
            // 不是 {"error": ...} 的应答，没有可提示的内容
        }
    }
}
