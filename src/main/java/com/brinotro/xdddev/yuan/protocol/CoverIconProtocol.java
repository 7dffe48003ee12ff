/*
 * Uploads a cover or avatar image to "s/photos" with the image type, the file and optionally the
 * id of another user to change. The response's user object is saved to the user table. When that
 * user is the current profile, the profile's icon and cover are overwritten from it too.
 */
package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.entity.User;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

/**
 * 上传封面（type 0）或头像（type 1）。userId 为当前用户负责的其他用户时，换的是该用户的。
 * 成功后本地的用户资料（及当前用户的个人资料）随之更新。
 */
public class CoverIconProtocol extends JSONProtocol {

	private final int mType;
	private final String mUserId;
	private final String mFilePath;

	public CoverIconProtocol(int type, String filePath) {
		// A null userId means no xrep parameter, so the request is for the current user.
		this(type, null, filePath);
	}

	public CoverIconProtocol(int type, String userId, String filePath) {
		mType = type;
		mUserId = userId;
		mFilePath = filePath;
	}

	@Override
	protected String getURL() {
		return XddApp.SYSTEM_HOST + "s/photos";
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		params.put("type", mType);
		if (mUserId != null) {
			params.put("xrep", mUserId);
		}
		params.put("file", new File(mFilePath));
	}

	@Override
	protected void handleJson(JSONObject root) throws Exception {
		saveUserImages(root.getJSONObject("data"));
	}

	/** 应答中的用户存入用户表；是当前用户时个人资料的封面、头像也改掉 */
	static void saveUserImages(JSONObject data) {
		// Reads "data" into a new User and saves it. saveUserImages is static, so other protocols
		// can pass a user object the same way.
		UserDao.save(parseUser(new User(), data));
		Profile p = ProfileDao.getCurrent();
		if (p != null && p.id.equals(data.optString("id"))) {
			// A missing icon or cover is written as null, replacing what the profile had.
			p.icon = data.optString("icon", null);
			p.cover = data.optString("cover", null);
			ProfileDao.save(p);
		}
	}
}
