package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.entity.Profile;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONObject;

/**
 * 当前登录用户的个人资料。
 */
public class ProfileProtocol extends JSONProtocol {

	private static final String PROFILE_URL = "s/me/profile";

	private ProfileProtocol() {
		method = Method.GET;
	}

	/** 取当前用户的资料，存入本地（ProfileDao.getCurrent() 及用户表） */
	public static ProfileProtocol getFetchProtocol() {
		return new ProfileProtocol();
	}

	@Override
	protected String getURL() {
		return XddApp.SYSTEM_HOST + PROFILE_URL;
	}

	@Override
	protected void getParams(Map<String, Object> params) {
	}

	@Override
	protected void handleJson(JSONObject root) throws Exception {
		JSONObject data = root.getJSONObject("data");
		Profile p = parseUser(new Profile(), data);
		long birthDay = data.optLong("birthDay", 0);
		if (birthDay != 0) {
			p.birthDay = Calendar.getInstance();
			p.birthDay.setTimeInMillis(birthDay);
		}
		p.lunar = data.optInt("lunar");
		p.desc = data.optString("desc", null);
		p.url = data.optString("url", null);
		p.area = data.optString("area", null);
		p.email = data.optString("email", null);
		p.questionsEnabled = data.optInt("questionsEnabled");
		p.notificationComment = data.optInt("notificationComment");
		p.notificationEmotion = data.optInt("notificationEmotion");
		p.notificationChat = data.optInt("notificationChat");
		p.notificationYuan = data.optInt("notificationYuan");
		p.chatM = data.optInt("chatM");
		p.chatT = data.optInt("chatT");
		p.isFromHq = data.optBoolean("isFromHq");
		p.smsUtf16Length = data.optInt("smsUtf16Length");
		p.allowSmsAll = data.optInt("allowSmsAll");
		ProfileDao.save(p);
		UserProtocol.saveUser(parseUser(data));
	}
}
