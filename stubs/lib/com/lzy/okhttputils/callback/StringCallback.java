// Stands in for okhttputils' StringCallback (com.lzy.okhttputils.callback): receives the body as a String.
package com.lzy.okhttputils.callback;

import android.support.annotation.Nullable;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public abstract class StringCallback {

    /** isFromCache true: s is the cached body and response is null. */
    public abstract void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response);

    /** Transport failure (response null) or HTTP 404/5xx (response body unread). */
    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
    }
}
