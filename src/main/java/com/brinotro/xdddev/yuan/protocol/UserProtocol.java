/*
 * Stores user records from the server through UserDao. Records come either for a list of ids
 * posted to s/users or for a school's staff fetched with GET. fetchUsers filters the ids first:
 * null and empty ids are dropped, and unless refresh is set, users already stored are not
 * requested again.
 */
package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.UserDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 按 id 取用户资料，存入本地。
 */
public class UserProtocol extends JSONProtocol {

	private static final String USERS_URL = "s/users";
	private static final String STAFF_URL = "s/y/staff";
	private static final String HQ_STAFF_URL_FORMAT = "s/y/school/%s/staff";

	/**
	 * This is null for staff requests, and getParams sends ids only when it is set.
	 */
	private final List<String> mIds;
	private final String mUrl;

	private UserProtocol(List<String> ids) {
		mIds = ids;
		mUrl = USERS_URL;
		method = Method.POST;
	}

	/** 取一所学校的教职工 */
	private UserProtocol(String url) {
		mIds = null;
		mUrl = url;
		method = Method.GET;
	}

	/** 当前学校的教职工（带 who、chargeOf），存入本地 */
	public static UserProtocol getSchoolStaffProtocol() {
		return new UserProtocol(STAFF_URL);
	}

	/** 总园 schoolId 的教职工，存入本地 */
	public static UserProtocol getSchoolHQStaffProtocol(String schoolId) {
		return new UserProtocol(String.format(HQ_STAFF_URL_FORMAT, schoolId));
	}

	/**
	 * 取这些用户的资料存入本地。refresh 为 false 时只取本地还没有的用户。
	 */
	public static void fetchUsers(Set<String> userIds, boolean refresh) throws Exception {
		List<String> ids = new ArrayList<String>();
		for (String id : userIds) {
			// For example, {"a", "", null, "b"} with "b" already stored and refresh false posts
			// only ["a"].
			if (id != null && id.length() > 0 && (refresh || UserDao.getUserByIdIfExist(id) == null)) {
				ids.add(id);
			}
		}
		// When no id survives the filter, no request is made.
		if (!ids.isEmpty()) {
			new UserProtocol(ids).execute();
		}
	}

	@Override
	protected String getURL() {
		return XddApp.SYSTEM_HOST + mUrl;
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		if (mIds != null) {
			params.put("ids", mIds);
		}
	}

	@Override
	protected void handleJson(JSONObject root) throws Exception {
		// A missing data array saves nothing rather than failing.
		JSONArray data = root.optJSONArray("data");
		for (int i = 0; data != null && i < data.length(); i++) {
			UserDao.save(parseUser(data.getJSONObject(i)));
		}
	}
}
