/*
 * Sends a POST that resets the password of the user whose ID is placed in the URL path; it sends
 * no parameters and reads nothing from the response.
 */
package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.XddApp;

import java.util.Map;

import org.json.JSONObject;

/**
 * 用于重置用户登录密码的接口
 * 
 */
public class ResetPasswordProtocol extends JSONProtocol {

	// 用户ID，通过外面传入
	private String mUserId;

	/**
	 * %s is replaced with the user ID in getURL.
	 */
	private static final String URL = "s/y/user/%s/password/reset";

	private ResetPasswordProtocol(String userId) {
		mUserId = userId;
		method = Method.POST;
	}

	// 获取重置接口
	public static ResetPasswordProtocol sendResetProtocol(String userId) {
		return new ResetPasswordProtocol(userId);
	}

	@Override
	protected String getURL() {
		String url = null;
		StringBuffer buffer = new StringBuffer();
		if (mUserId != null) {
			url = String.format(URL, mUserId);
		}
		return XddApp.SYSTEM_HOST + url;
	}

	@Override
	protected void getParams(Map<String, Object> params) {

	}

	@Override
	protected void handleJson(JSONObject obj) throws Exception {

	}
}
