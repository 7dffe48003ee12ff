/*
 * Issues an unauthenticated GET to a full URL supplied by the caller, with no parameters, and
 * ignores the response body. The URL is used as given, without the system host prefix.
 */
package com.brinotro.xdddev.yuan.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class SimpleGetProtocol extends AbstractProtocol {

    private String mUrl;

    public SimpleGetProtocol(String url) {
        mUrl = url;
        this.method = Method.GET;
        this.needAuth = false;
    }

    @Override
    protected String getURL() {
        return mUrl;
    }

    @Override
    protected void getParams(Map<String, Object> params) {

    }

    @Override
    protected void handleResponse(InputStream is) throws IOException, Exception {

    }

}
