// Stands in for okhttputils' BaseRequest (com.lzy.okhttputils.request): the chained request
// settings, executed through okhttp3 with callbacks on the main thread.
package com.lzy.okhttputils.request;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.callback.StringCallback;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public abstract class BaseRequest<R extends BaseRequest> {

    protected String url;
    protected Object tag;
    protected String cacheKey;
    protected CacheMode cacheMode;
    protected final Map<String, String> headers = new LinkedHashMap<String, String>();
    protected final Map<String, String> params = new LinkedHashMap<String, String>();

    protected BaseRequest(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R headers(String name, String value) {
        headers.put(name, value);
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R cacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R cacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R params(String key, String value) {
        params.put(key, value);
        return (R) this;
    }

    protected abstract Request buildRequest();

    protected Request.Builder newBuilder() {
        Request.Builder b = new Request.Builder().tag(tag);
        for (Map.Entry<String, String> h : headers.entrySet()) {
            if (h.getValue() != null) {
                b.header(h.getKey(), h.getValue());
            }
        }
        return b;
    }

    public void execute(final StringCallback callback) {
        final Request request = buildRequest();
        final String key = cacheKey != null ? cacheKey : request.url().toString();
        if (cacheMode == CacheMode.FIRST_CACHE_THEN_REQUEST) {
            deliverCache(key, callback, request);
        }
        OkHttpUtils.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(call, null, e, key, callback, request);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Like the library: 404 and 5xx are errors, every other status reaches onResponse.
                if (response.code() == 404 || response.code() >= 500) {
                    fail(call, response, null, key, callback, request);
                    return;
                }
                final String body;
                try {
                    body = response.body().string();
                } catch (IOException e) {
                    fail(call, response, e, key, callback, request);
                    return;
                }
                if (cacheMode != null && response.isSuccessful()) {
                    synchronized (OkHttpUtils.CACHE) {
                        // Kept only in this static map, so cached bodies vanish when the process
                        // ends, unlike the library, which stores its cache in a database.
                        OkHttpUtils.CACHE.put(key, body);
                    }
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(false, body, request, response);
                    }
                });
            }
        });
    }

    private void fail(final Call call, final Response response, final Exception e, String key,
                      final StringCallback callback, Request request) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onError(false, call, response, e);
            }
        });
        if (cacheMode == CacheMode.REQUEST_FAILED_READ_CACHE) {
            deliverCache(key, callback, request);
        }
    }

    private void deliverCache(String key, final StringCallback callback, final Request request) {
        final String cached;
        synchronized (OkHttpUtils.CACHE) {
            cached = OkHttpUtils.CACHE.get(key);
        }
        if (cached != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onResponse(true, cached, request, null);
                }
            });
        }
    }

    private static void post(Runnable r) {
        OkHttpUtils.getDelivery().post(r);
    }
}
