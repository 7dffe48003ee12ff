/*
 * Fetches parent-activity figures for one class with a GET request. The URL is built from the
 * class id, and the reply's data object becomes a ParentActiveResult. mResult is assigned only at
 * the end of handleJson, so getResult returns null until a reply has been parsed completely.
 */
package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.XddApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 班级家长的活跃度：学生数、家长发的动态和评论、家长登录过及日/周/月活跃的学生数、家长从未登录的学生。
 * 服务器没有数据时返回 404。
 */
public class ParentActiveProtocol extends JSONProtocol {

	/**
	 * String.format fills in the class id, and the path is appended to SYSTEM_HOST; for example,
	 * id "c1" gives "s/y/class/c1/active".
	 */
	private static final String ACTIVE_URL_FORMAT = "s/y/class/%s/active";

	private final String mClassId;
	private ParentActiveResult mResult;

	/**
	 * The constructor is private, so instances come only from getParentRateByClassId.
	 */
	private ParentActiveProtocol(String classId) {
		mClassId = classId;
		method = Method.GET;
	}

	public static ParentActiveProtocol getParentRateByClassId(String classId) {
		return new ParentActiveProtocol(classId);
	}

	public ParentActiveResult getResult() {
		return mResult;
	}

	@Override
	protected String getURL() {
		return XddApp.SYSTEM_HOST + String.format(ACTIVE_URL_FORMAT, mClassId);
	}

	/**
	 * Nothing is added here because the class id travels in the URL path.
	 */
	@Override
	protected void getParams(Map<String, Object> params) {
	}

	@Override
	protected void handleJson(JSONObject root) throws Exception {
		// getJSONObject throws when "data" is missing, so such a reply fails and leaves mResult
		// untouched; optInt turns each absent count into 0.
		JSONObject data = root.getJSONObject("data");
		ParentActiveResult r = new ParentActiveResult();
		r.studentCount = data.optInt("studentCount");
		r.noteCount = data.optInt("noteCount");
		r.newNoteCount = data.optInt("newNoteCount");
		r.parentComments = data.optInt("parentComments");
		r.newParentComments = data.optInt("newParentComments");
		r.kidOfParentsSignedIn = data.optInt("kidOfParentsSignedIn");
		r.kidOfParentUv = data.optInt("kidOfParentUv");
		r.kidOfParentWeekUv = data.optInt("kidOfParentWeekUv");
		r.kidOfParentMonthUv = data.optInt("kidOfParentMonthUv");
		// optJSONArray gives null for a missing or non-array "offlineKids". The loop condition
		// then stops at once, and the list stays empty.
		JSONArray kids = data.optJSONArray("offlineKids");
		for (int i = 0; kids != null && i < kids.length(); i++) {
			r.offlineKids.add(kids.getString(i));
		}
		// This is assigned last, so a parse that throws part way never exposes a half-filled
		// result.
		mResult = r;
	}

	public static class ParentActiveResult {
		public int studentCount;
		public int noteCount;
		public int newNoteCount;
		public int parentComments;
		public int newParentComments;
		/** 家长登录过的学生数 */
		public int kidOfParentsSignedIn;
		/** 家长今天、本周、本月活跃的学生数 */
		public int kidOfParentUv;
		public int kidOfParentWeekUv;
		public int kidOfParentMonthUv;
		/** 家长从未登录的学生（用户id） */
		public List<String> offlineKids = new ArrayList<String>();
	}
}
