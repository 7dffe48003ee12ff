package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.entity.Account;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.util.LogUtils;

import android.net.Uri;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Security-question and password requests. They fetch the system or per-user question lists, read
 * and change the signed-in user's questions, verify answers, reset a password by answers or by
 * mobile code, and change the password while signed in. Each factory fixes a type that getURL,
 * getParams, handleResponse and handleJson switch on; getSysSecurityQuestions and getUserQuestions
 * use GET and the rest use POST. Question results are collected into quesAndAnswers, which
 * getQuesListResult returns. The two password-reset replies activate a new account and fetch the
 * profile.
 */
public class AccountSecurityProtocol extends JSONProtocol{

	/**
	 * 获得验证信息
	 */
	private static final String GET_SYS_SEU_QS_URL = "security/questions";
	/**
	 * 获得验证信息
	 */
	private static final String GET_ME_SEU_QS_URL = "s/security/me/questions";
	/**
	 * 设置验证信息
	 */
	private static final String SET_ME_SEU_QS_URL = "s/security/me/questions/change";
	/**
	 * 验证安全问题答案
	 */
	private static final String VERIFY_AND_SET_SEU_QS_URL = "security/questions/verify";
	/**
	 * 设置新密码
	 */
	private static final String RESET_PWD_BY_SEU_QS_URL = "security/questions/password/reset";

	//根据手机验证码设置密码
	private static final String RESET_PWD_BY_MOBILE_CODE = "mobile/reset/password";

	private static final String RESET_PWD_URL = "s/security/me/password/change";
	
	//根据用户姓名获取该用户密保问题列表
	private static final String GET_USER_SE_QUESTIONS_URL = "security/user/questions";

	/**
	 * Type codes are compared only for equality, so their values need not be in order.
	 */
	private static final int TYPE_GET_SYS_SEU_QS = 0;

	private static final int TYPE_GET_ME_SEU_QS  = 1;

	private static final int TYPE_SET_ME_SEU_QS = 2;

	private static final int TYPE_VERITY_SYS_SEU_QS = 3;

	private static final int TYPE_SET_PWD_BY_QS = 4;
	
	private static final int TYPE_SET_PWD_BY_CODE = 7;
	
	private  static final int TYPE_CHANGE_PWD = 5;
	
	private static final int TYPE_GET_USER_SE_QU = 6;
	
	private int type;
	
	private String pwd;
	
	private String oldPwd;
	
	/**
	 * Number of entries copied into the qa parameter; callers' lists must hold at least this many
	 * for the types that send answers.
	 */
	public final static int SECURITY_QUESTION_COUNT = 3;

	/**
	 * Holds the caller's list for POST requests (the reference passed in, not a copy) and receives
	 * the server's list for reads.
	 */
	private List<String> quesAndAnswers = new ArrayList<String>();

	//通过手机获取验证码需要的参数
	private String email;

	/**
	 * Verification code sent as vcode for the mobile-code reset.
	 */
	private String mCode;
	
	private AccountSecurityProtocol(int type,String email){
		this.method = Method.GET;
		this.type = type;
		this.email = email;
	}	
	
	/**
	 * The mobile number is kept in the email field, which getParams sends as mobile for the
	 * mobile-code reset.
	 */
	private AccountSecurityProtocol(int type,String mobile,String code,String password) {
		method = Method.POST;
		this.type = type;
		this.email = mobile;
		this.pwd = password;
		this.mCode = code;
	}
	private AccountSecurityProtocol(int type,String email,String pwd,List<String> quesAndAnswers){
		method = Method.POST;
		this.type = type;
		this.email = email;
		this.pwd = pwd;
		this.quesAndAnswers = quesAndAnswers;
	}
	private AccountSecurityProtocol(String oldpwd, String pwd){
		method = Method.POST;
		this.type = TYPE_CHANGE_PWD;
		this.pwd = pwd;
		this.oldPwd = oldpwd;
	}
	public static AccountSecurityProtocol getSysSecurityQuestions(){
		return new AccountSecurityProtocol(TYPE_GET_SYS_SEU_QS, null);
	}
	public static AccountSecurityProtocol getMeSecurityQuestions(String pwd){
		// An empty list is passed because this request sends only the password and fills the list
		// from the reply.
		return new AccountSecurityProtocol(TYPE_GET_ME_SEU_QS, null, pwd, new ArrayList<String>());
	}
	public static AccountSecurityProtocol setMeSecurityQuestions(String pwd, List<String> quesAndAnswers){
		return new AccountSecurityProtocol(TYPE_SET_ME_SEU_QS, null, pwd, quesAndAnswers);
	}
	/**
	 * @param email 验证的邮箱。
	 * @param quesAndAnswers 需要验证的问题的答案。
	 */
	public static AccountSecurityProtocol verifySecurityQuestions(String email,List<String> quesAndAnswers){
		// The email becomes loginName and the answers go out as qa; no password is sent.
		return new AccountSecurityProtocol(TYPE_VERITY_SYS_SEU_QS, email, null, quesAndAnswers);
	}
	/**
	 * @param pwd 新的密码。
	 * @param quesAndAnswers 验证的问题及答案。
	 */
	public static AccountSecurityProtocol resetPwdBySecurityQuestions(String phone,String pwd,List<String> quesAndAnswers){
		return new AccountSecurityProtocol(TYPE_SET_PWD_BY_QS, phone, pwd, quesAndAnswers);
	}
	/**
	 * 根据手机验证码修改密码
	 * @param phone 手机号码
	 * @param code  手机验证码
	 * @param pwd	新密码 
	 */
	public static AccountSecurityProtocol resetPwdByMobileCode(String phone,String code,String pwd){
		return new AccountSecurityProtocol(TYPE_SET_PWD_BY_CODE, phone,code, pwd);
	}
	/**
	 * 修改密码(登录后可修改)
	 * @param oldpwd	原密码
	 * @param pwd 		新密码
	 */
	public static AccountSecurityProtocol changePwd(String oldpwd,String pwd){
		return new AccountSecurityProtocol(oldpwd,pwd);
	}
	
	public static AccountSecurityProtocol getUserQuestions(String loginName){
		return new AccountSecurityProtocol(TYPE_GET_USER_SE_QU,loginName);
	}

	@Override
	protected String getURL() {
		String url = null;
		switch(type){
		case TYPE_GET_SYS_SEU_QS:
			url = GET_SYS_SEU_QS_URL;
			break;
		case TYPE_GET_ME_SEU_QS:
			url = GET_ME_SEU_QS_URL;
			break;
		case TYPE_SET_ME_SEU_QS:
			url = SET_ME_SEU_QS_URL;
			break;
		case TYPE_VERITY_SYS_SEU_QS:
			url = VERIFY_AND_SET_SEU_QS_URL;
			break;
		case TYPE_SET_PWD_BY_QS:
			url = RESET_PWD_BY_SEU_QS_URL;
			break;
		case TYPE_SET_PWD_BY_CODE:
			url = RESET_PWD_BY_MOBILE_CODE;
			break;
		case TYPE_CHANGE_PWD:
			url = RESET_PWD_URL;
			break;
		case TYPE_GET_USER_SE_QU:
			// loginName is placed in the query string, encoded, because getParams is not called
			// for GET.
			url = GET_USER_SE_QUESTIONS_URL+"?loginName="+Uri.encode(email);
			break;
		}
		return XddApp.SYSTEM_HOST+url;
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		// The first three entries are copied for every type except password change, reading own
		// questions and mobile-code reset; those callers need at least three entries or get an
		// IndexOutOfBoundsException.
		List<String> queStrs = new ArrayList<String>();
		if(type!=TYPE_CHANGE_PWD && type != TYPE_GET_ME_SEU_QS && type != TYPE_SET_PWD_BY_CODE){
			for (int i = 0; i < SECURITY_QUESTION_COUNT; i++) {
				queStrs.add(quesAndAnswers.get(i));
			}
		}
		
		switch(type){
		case TYPE_SET_PWD_BY_QS:
			params.put("password", pwd);
			params.put("loginName", email);
			break;
		case TYPE_SET_ME_SEU_QS:
			params.put("password", pwd);
			break;
		case TYPE_GET_ME_SEU_QS:
			params.put("password", pwd);
			break;
		case TYPE_VERITY_SYS_SEU_QS:
			params.put("loginName", email);
			break;
		case TYPE_SET_PWD_BY_CODE:
			params.put("mobile", email);
			params.put("vcode", mCode);
			params.put("password", pwd);
			break;
		case TYPE_CHANGE_PWD:
			params.put("password", pwd);
			params.put("oldPassword", oldPwd);
			break;
		}
		// qa is sent for every type except password change and reading own questions; for the
		// mobile-code reset it is the empty list built above.
		if(type!=TYPE_CHANGE_PWD && type != TYPE_GET_ME_SEU_QS)
		params.put("qa", queStrs);
	}
	
	public List<String> getQuesListResult(){
		return quesAndAnswers;
	}
	@Override
	protected void handleResponse(InputStream input) throws Exception {
		// Setting own questions refreshes the profile without reading the body, and changing the
		// password removes the init_password preference key; the other types use the inherited
		// JSON handling.
		switch(type){
		case TYPE_SET_ME_SEU_QS:
			ProfileProtocol.getFetchProtocol().execute();
			break;
		case TYPE_CHANGE_PWD:
			XddApp.preferences.edit().remove("com.brinotro.xdd.init_password").commit();
			break;
		default:
			super.handleResponse(input);
			break;
		}
	}

	@Override
	protected void handleJson(JSONObject root) throws Exception {
		if(type==TYPE_SET_ME_SEU_QS){
			ProfileProtocol.getFetchProtocol().execute();
		}else if(type==TYPE_GET_SYS_SEU_QS || type == TYPE_GET_USER_SE_QU){
			// The reply's data array is appended to whatever the list already holds.
			JSONArray array = root.optJSONArray("data");
			final int length = array.length();
			for(int i=0;i<length;i++){
				quesAndAnswers.add(array.optString(i));
			}
		}else if(type==TYPE_GET_ME_SEU_QS){
			JSONArray array = root.optJSONArray("data");
			final int length = array.length();
			for(int i=0;i<length;i++){
				JSONObject o = array.optJSONObject(i);
				String question=o.optString("q");
				String answer=o.optString("a");
				// Each entry joins question and answer with a newline, e.g. q "Pet?" and a "Cat"
				// give "Pet?\nCat".
				quesAndAnswers.add(question+"\n"+answer);
			}
		}else if(type==TYPE_SET_PWD_BY_QS || type==TYPE_SET_PWD_BY_CODE){
			JSONObject data = root.optJSONObject("data");
			// A new account is built from the reply's userId and token and activated before the
			// profile fetch.
			Account account = new Account();
			account.userid = data.optString("userId");
			account.token = data.optString("token");
			account.activate();
			LogUtils.i("ACCOUNT Info", account.userid);
			try {
				ProfileProtocol.getFetchProtocol().execute();
			} catch (Exception e) {
				// If the fetch fails and no profile is stored, the just-activated account is
				// deleted, then the error is rethrown.
				Profile profile = ProfileDao.getCurrent();
				if (profile == null) {
					AccountDao.deleteAccountByUserId(account.userid);
				}
				throw e;
			}
			checkCancel();
			XddApp.startPushAlarm();
		}
	}
}
