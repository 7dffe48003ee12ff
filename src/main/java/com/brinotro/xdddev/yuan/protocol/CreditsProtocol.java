/*
 * Builds credit requests with GET. The path picks teacher, class or class-parent rankings, or one
 * user's records. mPage tells the two modes apart: it stays -1 for rankings and getCreditsDetails
 * sets it. Ranking responses are parsed into Credits, their users fetched, and then passed to
 * CreditsDao.replaceAll. Record responses stay in memory in mDetails.
 */
package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.CreditsDao;
import com.brinotro.xdddev.yuan.entity.Credits;
import com.brinotro.xdddev.yuan.entity.CreditsDetailsData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 积分：老师、班级、某班家长的积分榜（存入 CreditsDao，替换上一张），某个人的积分记录（分页）。
 * creditsType：1 今日，5 本学期，4 本月，3 本周，2 总计。
 */
public class CreditsProtocol extends JSONProtocol {

	private static final String TEACHER_URL = "s/credits/teachers";
	private static final String CLASS_URL = "s/credits/classes";
	/**
	 * Takes the class account id, not the class id.
	 */
	private static final String KID_URL = "s/credits/class/%s/parents";
	private static final String DETAILS_URL = "s/credits/user/%s";

	private static final int PAGE_SIZE = 10;

	private final String mUrl;
	private final int mCreditsType;
	/**
	 * -1 marks a ranking request. A negative page passed to getCreditsDetails makes the request
	 * send no paging and be read as a ranking.
	 */
	private int mPage = -1;
	private int mPageSize;
	private final List<CreditsDetailsData> mDetails = new ArrayList<CreditsDetailsData>();

	private CreditsProtocol(String url, int creditsType) {
		mUrl = url;
		mCreditsType = creditsType;
		method = Method.GET;
	}

	public static CreditsProtocol getTeacherCredits(int creditsType) {
		return new CreditsProtocol(TEACHER_URL, creditsType);
	}

	public static CreditsProtocol getClassCredits(int creditsType) {
		return new CreditsProtocol(CLASS_URL, creditsType);
	}

	/** @param classUserId 班级账号的 id */
	public static CreditsProtocol getKidCredits(String classUserId, int creditsType) {
		return new CreditsProtocol(String.format(KID_URL, classUserId), creditsType);
	}

	/**
	 * 一个人的积分记录，page 从 0 起。
	 * @param pageSize 每页条数，不大于 0 时为 10
	 * @param reserved 调用方都传 false，不影响请求
	 */
	public static CreditsProtocol getCreditsDetails(String userId, int creditsType, int page, int pageSize,
			boolean reserved) {
		CreditsProtocol p = new CreditsProtocol(String.format(DETAILS_URL, userId), creditsType);
		p.mPage = page;
		// For example, pageSize 0 or -3 becomes 10, while 25 stays 25.
		p.mPageSize = pageSize > 0 ? pageSize : PAGE_SIZE;
		return p;
	}

	/** 取到的积分记录，可以修改 */
	public List<CreditsDetailsData> getTeacherCreditsDetailsData() {
		return mDetails;
	}

	/**
	 * Returns false because every request here is a GET and its type and paging are sent through
	 * getParams.
	 */
	@Override
	protected boolean isGetParamsForPostMethodOnly() {
		return false;
	}

	@Override
	protected String getURL() {
		return XddApp.SYSTEM_HOST + mUrl;
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		// type is always sent. page and pageSize are sent only in record mode.
		params.put("type", mCreditsType);
		if (mPage >= 0) {
			params.put("page", mPage);
			params.put("pageSize", mPageSize);
		}
	}

	@Override
	protected void handleJson(JSONObject root) throws Exception {
		JSONArray data = root.optJSONArray("data");
		if (mPage >= 0) {
			// Records are appended in response order and not stored locally.
			for (int i = 0; data != null && i < data.length(); i++) {
				JSONObject o = data.getJSONObject(i);
				CreditsDetailsData d = new CreditsDetailsData();
				d.score = o.optInt("score");
				d.reason = o.optString("reason", null);
				d.time = o.optLong("time");
				mDetails.add(d);
			}
			return;
		}
		List<Credits> list = new ArrayList<Credits>();
		Set<String> userIds = new HashSet<String>();
		for (int i = 0; data != null && i < data.length(); i++) {
			JSONObject o = data.getJSONObject(i);
			Credits c = new Credits();
			c.userId = o.optString("userId", null);
			c.score = o.optInt("score");
			c.rank = o.optInt("rank");
			list.add(c);
			userIds.add(c.userId);
		}
		// 榜上的人（或班级）要能显示名字、头像，也要能打开他的积分记录
		UserProtocol.fetchUsers(userIds, false);
		// Users are fetched before the ranking replaces the stored one.
		CreditsDao.replaceAll(list);
	}
}
