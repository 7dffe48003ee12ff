/*
 * Three medal requests share one class: fetching medals by id, listing all medals, and issuing a
 * medal to students. mIssueMedalId decides the branch in getURL, getParams and handleJson. mIds
 * carries either the medal ids or the student ids. Only the list and fetch replies are parsed,
 * into two parallel lists in which the name at an index belongs to the id at the same index.
 */
package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.XddApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 按 id 取勋章；取全部勋章；给学生颁发勋章。本地不保存勋章，只确认服务器应答了勋章列表。
 */
public class MedalProtocol extends JSONProtocol {

	private static final String MEDALS_URL = "s/medals";
	private static final String MEDAL_ISSUE_URL_FORMAT = "s/medals/%s/issue";

	private final List<String> mIds;
	/** 颁发时的勋章 id；为 null 时是取勋章 */
	private String mIssueMedalId;
	private final List<String> mMedalIds = new ArrayList<String>();
	private final List<String> mMedalNames = new ArrayList<String>();

	private MedalProtocol(List<String> ids) {
		mIds = ids;
		// POST is the default; only the list factory switches to GET.
		method = Method.POST;
	}

	/** 本地没有勋章，refresh 为何都向服务器取 */
	public static void FetchMedals(Set<String> medalIds, boolean refresh) throws Exception {
		List<String> ids = new ArrayList<String>();
		for (String id : medalIds) {
			// Null and empty ids are dropped, and no request is made when none remain.
			if (id != null && id.length() > 0) {
				ids.add(id);
			}
		}
		if (!ids.isEmpty()) {
			new MedalProtocol(ids).execute();
		}
	}

	/** 可颁发的全部勋章，见 getMedalIds、getMedalNames */
	public static MedalProtocol getMedalListProtocol() {
		MedalProtocol p = new MedalProtocol(null);
		// With mIds null, getParams still puts an ids key, with a null value.
		p.method = Method.GET;
		return p;
	}

	/** 把勋章颁发给这些学生 */
	public static MedalProtocol getIssueProtocol(String medalId, List<String> studentUserIds) {
		MedalProtocol p = new MedalProtocol(studentUserIds);
		p.mIssueMedalId = medalId;
		return p;
	}

	@Override
	protected String getURL() {
		if (mIssueMedalId != null) {
			return XddApp.SYSTEM_HOST + String.format(MEDAL_ISSUE_URL_FORMAT, mIssueMedalId);
		}
		return XddApp.SYSTEM_HOST + MEDALS_URL;
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		if (mIssueMedalId != null) {
			// When issuing, the student ids go under userId and the medal id goes into the URL.
			params.put("userId", mIds);
		} else {
			params.put("ids", mIds);
		}
	}

	@Override
	protected void handleJson(JSONObject root) throws Exception {
		if (mIssueMedalId != null) {
			// Issuing leaves both result lists empty.
			return;
		}
		// 应答里没有 data 数组时抛出 JSONException
		JSONArray data = root.getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			JSONObject medal = data.getJSONObject(i);
			// optString keeps the two lists the same length even when an entry lacks id or name,
			// filling the gap with an empty string.
			mMedalIds.add(medal.optString("id"));
			mMedalNames.add(medal.optString("name"));
		}
	}

	public List<String> getMedalIds() {
		return mMedalIds;
	}

	public List<String> getMedalNames() {
		return mMedalNames;
	}
}
