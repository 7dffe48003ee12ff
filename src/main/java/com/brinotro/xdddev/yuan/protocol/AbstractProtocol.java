/*
 * Runs one HTTP request per protocol object. execute checks connectivity, then asks the subclass
 * for the URL, headers and parameters. It sends them with a fresh HttpHelper using the chosen
 * Method and passes the response to handleRawResponse. Error statuses become exceptions, and
 * handleError is the hook subclasses use to map server error codes; a success goes to
 * handleHeaders and then the abstract handleResponse. The auth string is taken from the current
 * account when the object is built, and cancel aborts the helper that execute stores in
 * httpHelper.
 */
package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.entity.AbstractUserSpecEntity;
import com.brinotro.xdddev.yuan.entity.Account;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.exception.XddNetworkException;
import com.brinotro.xdddev.yuan.net.HttpHelper;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.util.ConnectivityUtil;
import com.brinotro.xdddev.yuan.util.IOUtils;
import com.brinotro.xdddev.yuan.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 协议基类. 主要实现了基本的HTTP Client的GET和POST调用.
 * 
 * **/
public abstract class AbstractProtocol extends AbstractTask {

	/**
	 * Multipart boundary; MP_BOUNDARY and END_MP_BOUNDARY add the leading and closing dashes that
	 * multipart bodies use around parts.
	 */
	public static final String BOUNDARY = "7cd4a6d158c";
	public static final String MP_BOUNDARY = "--" + BOUNDARY;
	public static final String END_MP_BOUNDARY = "--" + BOUNDARY + "--";

	/**
	 * Set from the helper after a GET and again from the response entity in handleRawResponse, so
	 * after a success it holds the entity's reported length.
	 */
	public long contentLength;
	
	protected Method method = Method.POST;
	
	protected boolean needAuth = true;
	
	protected boolean resumable = false;

	private String mAuthString;

	protected String mAccountIdentity;
	
	HttpHelper httpHelper;

	protected void getHeaders(Map<String, String> headers) {
	}
	
	protected ProgressListener progressListener;
	
	protected boolean isGetParamsForPostMethodOnly(){
		return true;
	}
	

	protected AbstractProtocol() {
		// The account is read only once, here, so a protocol built before a sign-in or sign-out
		// keeps the credentials it saw then; with no current account the auth string stays null
		// and mAccountIdentity is not set.
		Account current = AccountDao.getCurrent();
		if (current != null) {
			mAuthString = current.userid + ":" + current.token;
			mAccountIdentity = AbstractUserSpecEntity.buildAccountIdentity();
		} else {
			mAuthString = null;
		}
	}

	protected abstract String getURL();

	protected abstract void getParams(Map<String, Object> params);

	public void execute() throws Exception {

		if (!ConnectivityUtil.isNetworkAvailable()) {
			throw new XddNetworkException(10002, null);
		}
		httpHelper = newHttpHelper();
		String url = getURL();
		LogUtils.e("haha", url);
		if (url != null && url.length() > 0) {
			HttpResponse resp = null;
			try {
				Map<String, String> headers = new HashMap<String, String>();
				getHeaders(headers);
				
				Map<String,Object> params = new HashMap<String, Object>();
				// With the default isGetParamsForPostMethodOnly of true, parameters are collected
				// only for POST; a subclass that returns false gets them filled for GET and DELETE
				// as well.
				if (!isGetParamsForPostMethodOnly() || method == Method.POST) {
					getParams(params);
				}
				
				if (method == Method.POST) {
					resp = httpHelper.sendPost(url, headers, params, progressListener, mAuthString);
				} else if (method == Method.GET) {
					resp = httpHelper.sendGet(url, headers, this.needAuth, mAuthString, resumable,params);
					this.contentLength = httpHelper.contentLength;
				} else if (method == Method.DELETE) {
					resp = httpHelper.sendDelete(url, params, mAuthString);
				} else {
					throw new RuntimeException("HTTP Method unset!");
				}

			} catch (XddException e) {
				throw e;
			} catch (Exception e) {
				throw e;
			}

			// Checked after the request returns and before any response handling begins.
			checkCancel();

			try {

				handleRawResponse(resp);

			} catch (Exception e) {

				// Any failure while handling the response is reclassified by HttpHelper, which is
				// also told whether the helper was aborted.
				throw HttpHelper.classifyException(httpHelper.isAborted(), e);
			}

		} else {
				throw new XddNetworkException(10002, null);
		}

	}

	protected HttpHelper newHttpHelper() {
		return new HttpHelper();
	}

	/**
	 * Builds a query string by appending key=value& for each value and dropping the last
	 * character, e.g. key id with values 1 and 2 gives ?id=1&id=2; with an empty list that
	 * deletion removes the question mark, giving an empty string.
	 */
	protected static String genMultipleParams(String key, List<String> values) {
		StringBuilder sb = new StringBuilder();
		sb.append('?');
		for (String arg : values) {
			sb.append(key).append("=").append(arg).append("&");
		}
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

	

	protected void handleRawResponse(HttpResponse response) throws Exception {
		StatusLine statesLine = response.getStatusLine();
		if (statesLine == null) {
			throw new XddException(10000, true);
		}

		int statusCode = statesLine.getStatusCode();
		LogUtils.i("Http response status: " + statusCode);

		InputStream result = response.getEntity().getContent();
		contentLength = response.getEntity().getContentLength();

		// Only 200 and 206 (partial content, which a resumable GET can return) count as success;
		// every other status ends in an exception.
		if (statusCode != 200 && statusCode != 206) {
			// error
			if (result != null) {
				String data = IOUtils.toString(result);
				LogUtils.i("Http response data: <<< " + data);
				if (data != null) {
					try {

						JSONObject jObj = new JSONObject(data);

						int code = jObj.optInt("code", 0);
						String codeMsg = jObj.optString("msg", "");
						// The body's code and msg go to handleError; if it returns true instead of
						// throwing, control leaves the try and reaches the generic exception
						// below, which carries only the HTTP status.
						if(!handleError(statusCode, code, codeMsg)){
							throw new XddNetworkException(statusCode, code, codeMsg);
						}

					} catch (JSONException e) {
						throw new XddNetworkException(statusCode, null);
					} catch (Exception e) {
						throw e;
					}
				}
			}
			// Reached when the body stream or its text is null, or when handleError returns true.
			throw new XddNetworkException(statusCode, null);
		}

		handleHeaders(response.getAllHeaders());
		handleResponse(result);

	}

	protected void handleHeaders(Header[] headers) {

	}

	protected abstract void handleResponse(InputStream input) throws IOException, Exception;

	/**
	 * The default throws for every error, so only overrides that return true reach the generic
	 * exception in handleRawResponse.
	 */
	protected boolean handleError(int httpCode, int code, String codeMsg) throws Exception{
		throw new XddNetworkException(httpCode, code , codeMsg);
	}
	
	public static enum Method {
		NONE, POST, GET, DELETE,
	}

	
	private class CancelThread extends Thread{
		@Override
		public void run() {
			if (httpHelper != null) {
				httpHelper.abort();
			}
		}
	}
	@Override
	public void cancel() {
		if (httpHelper != null) {
			httpHelper.abort();
		}
		super.cancel();
	}
	
	
	public static interface ProgressListener{
		public void onProgressChanged(int value);
	}
}
