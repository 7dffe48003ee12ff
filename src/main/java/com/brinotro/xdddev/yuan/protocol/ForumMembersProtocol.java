/*
 * Adds members to a forum or lists its members, with the HTTP method and the members JSON text
 * fixed by one of the two factories. The reply's forum is saved through ForumProtocol.saveForum.
 * Each returned user is saved locally and its id is appended to memberIds in reply order.
 */
package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 论坛成员：加成员、成员列表。
 * 选择的成员写成 JSON：键为 "allStaff"（教职工）、"allClass"（所有班级）或班级用户id，
 * 值为选中的用户id数组，空数组表示整组。
 */
public class ForumMembersProtocol extends JSONProtocol {

	private final String mForumId;
	private final String mMembers;

	private int mResultCount;

	/** 成员的用户id，资料已存入本地 */
	public final List<String> memberIds = new ArrayList<String>();

	private ForumMembersProtocol(Method method, String forumId, String members) {
		this.method = method;
		this.mForumId = forumId;
		this.mMembers = members;
	}

	/** selection 为 null 时返回 null */
	public static JSONObject buildDataParamsFromMap(Map<String, List<String>> selection) {
		if (selection == null) {
			return null;
		}
		Map<String, Object> o = new HashMap<String, Object>();
		for (Map.Entry<String, List<String>> e : selection.entrySet()) {
			// A null list becomes an empty array, which marks the whole group: {allStaff: null,
			// c1: [u1]} turns into {"allStaff":[],"c1":["u1"]}.
			o.put(e.getKey(), new JSONArray(e.getValue() == null ? new ArrayList<String>() : e.getValue()));
		}
		return new JSONObject(o);
	}

	public static ForumMembersProtocol getAddMemberProtocol(String forumId, String jsonParams) {
		return new ForumMembersProtocol(Method.POST, forumId, jsonParams);
	}

	public static ForumMembersProtocol getMemberListProtocol(String forumId) {
		// With no members text, getParams still puts the members key, with a null value.
		return new ForumMembersProtocol(Method.GET, forumId, null);
	}

	/** 新加入的人数 */
	public int getResultCount() {
		return mResultCount;
	}

	@Override
	protected String getURL() {
		return XddApp.SYSTEM_HOST + "s/forum/" + mForumId + "/members";
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		params.put("members", mMembers);
	}

	@Override
	protected void handleJson(JSONObject root) throws Exception {
		JSONObject data = root.getJSONObject("data");
		// A reply without count leaves the result at 0.
		mResultCount = data.optInt("count");
		// The forum object is required: without it getJSONObject throws before any user is saved.
		ForumProtocol.saveForum(data.getJSONObject("forum"));
		JSONArray users = data.optJSONArray("users");
		for (int i = 0; users != null && i < users.length(); i++) {
			User user = parseUser(users.getJSONObject(i));
			UserDao.save(user);
			memberIds.add(user.id);
		}
	}
}
