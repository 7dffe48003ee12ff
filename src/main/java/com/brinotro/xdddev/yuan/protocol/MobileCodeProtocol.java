/*
 * Sends one of three POST requests, chosen by the URL the factory stores: a reset code, a bind
 * code, or the bind itself with the received code. Each request sends the mobile and vcode fields,
 * and only a successful bind triggers a follow-up profile fetch.
 */
package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.XddApp;

import java.util.Map;

import org.json.JSONObject;

/**
 * 手机验证码：找回密码时发到已注册的手机（之后用 AccountSecurityProtocol.resetPwdByMobileCode），
 * 绑定手机时发到要绑定的手机，再凭验证码绑定（成功后重新取资料）。
 */
public class MobileCodeProtocol extends JSONProtocol {

	private static final String RESET_VCODE_URL = "mobile/reset/vcode";
	private static final String BIND_VCODE_URL = "s/security/me/mobile/vcode";
	private static final String BIND_URL = "s/security/me/mobile";

	private final String mUrl;
	private final String mMobile;
	private final String mCode;

	private MobileCodeProtocol(String url, String mobile, String code) {
		mUrl = url;
		mMobile = mobile;
		mCode = code;
		method = Method.POST;
	}

	public static MobileCodeProtocol getResetPasswordCode(String mobile) {
		return new MobileCodeProtocol(RESET_VCODE_URL, mobile, null);
	}

	public static MobileCodeProtocol getBindCode(String mobile) {
		return new MobileCodeProtocol(BIND_VCODE_URL, mobile, null);
	}

	public static MobileCodeProtocol bindMobile(String mobile, String code) {
		return new MobileCodeProtocol(BIND_URL, mobile, code);
	}

	@Override
	protected String getURL() {
		return XddApp.SYSTEM_HOST + mUrl;
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		params.put("mobile", mMobile);
		// For the two code requests, vcode is put with a null value.
		params.put("vcode", mCode);
	}

	@Override
	protected void handleJson(JSONObject root) throws Exception {
		// The request kind is recognised by comparing the stored URL with BIND_URL, so the three
		// URL constants must stay distinct.
		if (mUrl.equals(BIND_URL)) {
			// The profile refresh runs inside this handler, so if it throws, the bind request
			// fails too.
			ProfileProtocol.getFetchProtocol().execute();
		}
	}
}
