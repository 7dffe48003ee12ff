/*
 * Reads or changes the signed-in user's profile. A private type code picks the endpoint, the HTTP
 * method, the parameters sent and how the reply is handled. A fetch stores the parsed profile
 * through ProfileDao and the user row through UserDao, then requests school data. An update or
 * notification change posts its fields and then executes a new fetch, so local storage is
 * refreshed from the server. A cover change stores the returned images through CoverIconProtocol.
 */
package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.dao.SchoolDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.Profile;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONObject;

/**
 * 当前登录用户的个人资料。
 */
public class ProfileProtocol extends JSONProtocol {

	private static final String PROFILE_URL = "s/me/profile";
	private static final String NOTIFY_URL = "s/me/profile/notify";
	private static final String COVER_URL = "s/me/cover";

	/**
	 * These codes select one of four operations; only TYPE_FETCH uses GET, and the other three use
	 * POST.
	 */
	private static final int TYPE_FETCH = 0;
	private static final int TYPE_UPDATE = 1;
	private static final int TYPE_CHANGE_NOTIFY = 2;
	private static final int TYPE_CHANGE_COVER = 3;

	private final int type;
	private Profile mProfile;
	private String mCoverUrl;
	private String mUserId;

	/**
	 * profile is read only by the update and notify types; the fetch and cover factories pass
	 * null.
	 */
	private ProfileProtocol(int type, Profile profile) {
		this.type = type;
		mProfile = profile;
		method = type == TYPE_FETCH ? Method.GET : Method.POST;
	}

	/** 取当前用户的资料，存入本地（ProfileDao.getCurrent() 及用户表） */
	public static ProfileProtocol getFetchProtocol() {
		return new ProfileProtocol(TYPE_FETCH, null);
	}

	/** 修改姓名、性别、生日、简介、网址、地区；成功后重新取资料 */
	public static ProfileProtocol getUpdateProtocol(Profile p) {
		return new ProfileProtocol(TYPE_UPDATE, p);
	}

	/** 修改评论、表情、聊天、园所消息的通知方式；成功后重新取资料 */
	public static ProfileProtocol getChangeNotifyProtocol(Profile p) {
		return new ProfileProtocol(TYPE_CHANGE_NOTIFY, p);
	}

	/**
	 * With a null userId no "xrep" parameter is sent, so only the cover address goes out.
	 */
	public static ProfileProtocol getChangeCoverProtocol(String coverUrl) {
		return getChangeCoverProtocol(coverUrl, null);
	}

	/** 换成这个封面（如系统封面的地址）；userId 为负责的其他用户时换该用户的 */
	public static ProfileProtocol getChangeCoverProtocol(String coverUrl, String userId) {
		ProfileProtocol p = new ProfileProtocol(TYPE_CHANGE_COVER, null);
		p.mCoverUrl = coverUrl;
		p.mUserId = userId;
		return p;
	}

	@Override
	protected String getURL() {
		// Update and fetch share PROFILE_URL and differ only in HTTP method; notify and cover each
		// have their own path.
		return XddApp.SYSTEM_HOST + (type == TYPE_CHANGE_NOTIFY ? NOTIFY_URL : type == TYPE_CHANGE_COVER ? COVER_URL : PROFILE_URL);
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		if (type == TYPE_UPDATE) {
			params.put("name", mProfile.name);
			params.put("gender", mProfile.gender);
			// A missing birthday is sent as 0, the same value that handleJson treats as no
			// birthday on the way back.
			params.put("birthDay", mProfile.birthDay == null ? 0L : mProfile.birthDay.getTimeInMillis());
			params.put("lunar", mProfile.lunar);
			params.put("desc", mProfile.desc);
			params.put("url", mProfile.url);
			params.put("area", mProfile.area);
		} else if (type == TYPE_CHANGE_NOTIFY) {
			params.put("notificationComment", mProfile.notificationComment);
			params.put("notificationEmotion", mProfile.notificationEmotion);
			params.put("notificationChat", mProfile.notificationChat);
			params.put("notificationYuan", mProfile.notificationYuan);
		} else if (type == TYPE_CHANGE_COVER) {
			params.put("cover", mCoverUrl);
			// xrep is added only when a user id was given.
			if (mUserId != null) {
				params.put("xrep", mUserId);
			}
		}
	}

	@Override
	protected void handleJson(JSONObject root) throws Exception {
		if (type == TYPE_CHANGE_COVER) {
			// A cover reply carries image data rather than a profile, so it is passed to
			// CoverIconProtocol and no fetch follows.
			CoverIconProtocol.saveUserImages(root.getJSONObject("data"));
			return;
		}
		// Update and notify replies are not parsed. Instead a new fetch protocol is executed, so
		// the stored profile comes from the server's current state.
		if (type != TYPE_FETCH) {
			getFetchProtocol().execute();
			return;
		}
		JSONObject data = root.getJSONObject("data");
		Profile p = parseUser(new Profile(), data);
		// A missing birthday or a value of 0 leaves p.birthDay as parseUser set it; any other
		// value becomes a Calendar at that millisecond time.
		long birthDay = data.optLong("birthDay", 0);
		if (birthDay != 0) {
			p.birthDay = Calendar.getInstance();
			p.birthDay.setTimeInMillis(birthDay);
		}
		p.lunar = data.optInt("lunar");
		// optString with a null fallback keeps absent text fields null rather than empty.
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
		// The same data object is saved twice: once as the full profile, and once through the
		// one-argument parseUser as a plain user record.
		ProfileDao.save(p);
		UserDao.save(parseUser(data));
		// 管理页等按当前学校显示，本地还没有时一并取回
		if (p.schoolId != null && SchoolDao.getSchoolByID(p.getCurrentSchoolId()) == null) {
			// This runs only when the profile names a school whose current school is not yet
			// stored. A profile without schoolId skips every school request below.
			SchoolProtocol.getFetchProtocol().execute();
		}
		// 分园（转园选园、通讯录、发起聊天）和本园教职工（通讯录只在本地没有成员时才取）都只从本地读取，一并取回
		if (p.schoolId != null) {
			// Branch schools and staff are requested on every fetch that has a school, whether or
			// not they are already stored.
			SchoolProtocol.listSchools().execute();
			UserProtocol.getSchoolStaffProtocol().execute();
		}
	}
}
