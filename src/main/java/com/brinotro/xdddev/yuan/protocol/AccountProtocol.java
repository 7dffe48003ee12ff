/*
 * Account requests for sign-in, sign-out, password reset by email and school registration, all
 * sent as POST. The type field set by each factory selects the behaviour in getURL, getParams,
 * handleJson and handleError. A successful sign-in or registration replaces the stored account
 * with the returned user id and token, fetches the profile and starts the push alarm; sign-out
 * logs off locally and stops the push alarm. Server error codes are mapped to app-specific
 * XddException codes, and a sign-out that fails with an XddException still logs off locally.
 */
package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.dao.DictionaryDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.entity.Account;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.util.LogUtils;
import com.brinotro.xdddev.yuan.util.NotificationUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * Account protocol: sign in, sign out, reset password and school registration.
 * 
 */
public class AccountProtocol extends JSONProtocol {

	/**
	 * Signin to server
	 */
	private static final String SIGNIN_URL = "signin";
	/**
	 * Signout to the server
	 */
	private static final String SIGNOUT_URL = "s/signout";
	/**
	 * Reset password
	 */
	private static final String RESET_PASSWORD_URL = "reset";

	/**
	 * Sign in
	 */
	private static final int TYPE_SIGN_IN = 1;
	/**
	 * Sign out
	 */
	private static final int TYPE_SIGN_OUT = 2;
	/**
	 * Reset password
	 */
	private static final int TYPE_RESET_PASSWORD = 3;
	//注册
	private static final int  TYPE_SIGN_UP = 4;

	/**
	 * One of the TYPE_ constants, fixed at construction; it selects the URL, the parameters and
	 * the response handling.
	 */
	private int type;
	private String mLoginName;
	private String mPwd;
	private String mCityCode;
	private String mVCode;
	private String mName;
	/**
	 * Registration path; an instance field rather than a constant, but appended to SYSTEM_HOST
	 * like the others.
	 */
	private String REGISTER_SCHOOL ="register/school";

	private AccountProtocol() {
		type = TYPE_SIGN_OUT;
		method = Method.POST;
	}

	/**
	 * Used by getRegisterSchool; phone is sent as mobile, vCode as vcode and code as area.
	 */
	public AccountProtocol(int type,String phone,String passWd,String vCode,String code,String name){
		this.type = type;
		this.mLoginName = phone;
		this.mPwd = passWd;
		this.mVCode = vCode;
		this.mCityCode = code;
		this.mName = name;
		method = Method.POST; 
	}

	/**
	 * For reset requests mLoginName holds the email, which getParams sends under the key email.
	 */
	private AccountProtocol(String email) {
		type = TYPE_RESET_PASSWORD;
		this.mLoginName = email;

		method = Method.POST;
	}

	private AccountProtocol(String loginName, String passwd) {
		mLoginName = loginName;
		mPwd = passwd;
		type = TYPE_SIGN_IN;
		method = Method.POST;
	}

	public static AccountProtocol signIn(String loginName, String passwd) {
		return new AccountProtocol(loginName, passwd);
	}

	public static AccountProtocol signOut() {
		return new AccountProtocol();
	}

	public static AccountProtocol resetPassword(String email) {
		return new AccountProtocol(email);
	}

	public static AccountProtocol getRegisterSchool(String phone,String passWd,String vCode,String code,String name){
		return new AccountProtocol(TYPE_SIGN_UP, phone, passWd, vCode,code,name);
	}

	@Override
	protected boolean isGetParamsForPostMethodOnly(){
		return false;
	}

	@Override
	protected void handleJson(JSONObject root) throws Exception {
		JSONObject data = null;
		// Registration replies carry userId, token and school at the top level; the other types
		// read them from the data object.
		if(type != TYPE_SIGN_UP)
			data = root.optJSONObject("data");
		if (type == TYPE_SIGN_OUT) {
			Account.logoff();
		} else if (type == TYPE_RESET_PASSWORD) {

		} else {
			String userid=null ,token=null,school = null;
			if(type == TYPE_SIGN_UP){
				userid = root.optString("userId");
				token = root.optString("token");
				school = root.optString("school");
			}else {
				userid = data.optString("userId");
				token = data.optString("token");
				school = data.optString("school");
			}


			// Looked up before the account table is reset, so the old token can still be compared
			// after the new account is saved.
			Account oldAcc = AccountDao.getAccountByUserId(userid);

			Account newAccount = new Account();
			newAccount.userid = userid;
			newAccount.token = token;
			newAccount.schoolId = school;
			newAccount.accountString = mLoginName;
			newAccount.status = 1;
			// Stored accounts are reset before the new one is written with status 1, so it
			// replaces them.
			AccountDao.resetAccount();
			AccountDao.updateAccount(newAccount);

			if(type != TYPE_SIGN_UP){
				boolean firstTimeSignIn = data.optBoolean("firstSignIn", false);

				DictionaryDao.setFirstTimeStatus(firstTimeSignIn);
			}

			LogUtils.i("ACCOUNT Info", userid);

			// If the profile fetch fails and no profile is stored, the just-saved account is
			// deleted so a half-finished sign-in is not kept; the error is rethrown either way.
			try {
				ProfileProtocol.getFetchProtocol().execute();
			} catch (Exception e) {
				Profile profile = ProfileDao.getCurrent();
				if (profile == null) {
					AccountDao.deleteAccountByUserId(userid);
				}
				throw e;
			}

			// A token equal to the one already stored for this user raises 20020, after the
			// account and profile have already been saved.
			if(oldAcc != null && oldAcc.token != null && oldAcc.token.equals(token)){
				throw new XddException(20020);
			}

			checkCancel();
			XddApp.startPushAlarm();

		}

		// check push token unless signing out
		if(type != TYPE_SIGN_OUT){
			NotificationUtil.getPush();
		}else{
			XddApp.stopPushAlarm();
		}
	}

	@Override
	protected boolean handleError(int httpCode, int errorCode, String msg) throws Exception{

		// A 401 always throws, with unknown codes becoming 20024. For 403 and 400 only the listed
		// codes throw; the rest return true, so the base class throws a generic network exception
		// with the HTTP status. Example: 400 with code 22 gives 20013, while 400 with code 99
		// gives the generic exception.
		if(httpCode == 401){
			switch (errorCode) {
			case 21:
				throw new XddException(20021);
			case 22:
				throw new XddException(20022);
			case 23:
				throw new XddException(20023);
			case 25:
				throw new XddException(20025);
			default:
				throw new XddException(20024);
			}
		}else if(httpCode == 403){
			switch (errorCode) {
			case 26:
				throw new XddException(20026);
			case 27:
				throw new XddException(20027);
			default:
				return true;
			}
		}else if(httpCode == 400){
			switch (errorCode) {
			case 1:
			case 22:
				throw new XddException(20013);
			case 2:
				throw new XddException(20010);
			case 3:
				throw new XddException(20030);
			case 11:
				throw new XddException(20011);
			case 12:
				throw new XddException(20009);
			case 23:
				throw new XddException(20014);
			default:
				return true;
			}
		}else{
			// Any other status, such as 500, becomes 20024.
			throw new XddException(20024);
		}
	}

	@Override
	public void execute() throws Exception {
		try {
			checkCancel();
			super.execute();
		} catch (XddException e) {
			// Other types rethrow the XddException; exceptions of any other class propagate for
			// every type, sign-out included.
			if (type == TYPE_SIGN_OUT) {
				// sign out locally even if the request failed
				Account.logoff();
			} else {
				throw e;
			}
		}
	}

	@Override
	protected String getURL() {
		String tail;
		switch (type) {
		case TYPE_SIGN_IN:
			tail = SIGNIN_URL;
			break;
		case TYPE_SIGN_OUT:
			tail = SIGNOUT_URL;
			break;
		case TYPE_RESET_PASSWORD:
			tail = RESET_PASSWORD_URL;
			break;

		case TYPE_SIGN_UP:
			tail = REGISTER_SCHOOL;
			break;
		default:
			tail = "";
			LogUtils.w("Warning: Wrong request type!");
		}
		// Example: sign-out yields SYSTEM_HOST followed by s/signout; an unknown type yields the
		// host alone, after a warning.
		return XddApp.SYSTEM_HOST + tail;
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		if (params == null) {
			return;
		}

		// Sign-out adds no parameters and relies on the auth string captured at construction.
		if (type == TYPE_SIGN_IN) {
			params.put("loginName", mLoginName);
			params.put("passwd", mPwd);
		} else if (type == TYPE_RESET_PASSWORD) {
			params.put("email", mLoginName);
		} else if(type == TYPE_SIGN_UP){
			params.put("mobile", mLoginName);
			params.put("passwd",mPwd);
			params.put("vcode", mVCode);
			params.put("area", mCityCode);
			params.put("name", mName);
		}
	}

}
