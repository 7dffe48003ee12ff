/*
 * Builds class attendance requests: status reads, check-in and check-out submissions, health-check
 * reads and submissions, and history. One type constant chooses everything. The constructor uses
 * it to pick POST for the three submissions and GET for the rest. getURL maps it to one of four
 * paths, where a status read and its submission share a path. getParams sends user ids or three
 * parallel health-check lists, and handleJson fills the matching result from an array "data".
 * Results start empty and are read through the getters after the request.
 */
package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.entity.HealthCheck;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 班级当天的入园签到、离园签退和晨检，以及以往的考勤记录。type 决定 URL、方法、参数和应答的解析。
 */
public class DailyCheckProtocol extends JSONProtocol {

	private static final int TYPE_CHECK_IN_STATUS = 1;
	private static final int TYPE_CHECK_OUT_STATUS = 2;
	private static final int TYPE_DO_CHECK_IN = 3;
	private static final int TYPE_DO_CHECK_OUT = 4;
	private static final int TYPE_HEALTH_CHECK = 5;
	private static final int TYPE_SUBMIT_HEALTH_CHECK = 6;
	private static final int TYPE_HISTORY = 7;

	private static final String CHECK_IN_URL_FORMAT = "s/y/class/%s/checkin";
	private static final String CHECK_OUT_URL_FORMAT = "s/y/class/%s/checkout";
	private static final String HEALTH_CHECK_URL_FORMAT = "s/y/class/%s/healthcheck";
	private static final String HISTORY_URL_FORMAT = "s/y/class/%s/dailycheck/history";

	private final int type;
	private final String classId;
	/**
	 * Set only for check-in and check-out submissions.
	 */
	private List<String> userIds;
	/**
	 * Set only for TYPE_SUBMIT_HEALTH_CHECK, and iterated in getParams.
	 */
	private List<HealthCheck> healthChecks;

	private List<String> userIdResult = new ArrayList<String>();
	private List<HealthCheck> healthCheckResult = new ArrayList<HealthCheck>();
	/**
	 * Raw history array. It starts empty, so getHistoryResult never returns null.
	 */
	private JSONArray historyResult = new JSONArray();

	private DailyCheckProtocol(int type, String classId) {
		this.type = type;
		this.classId = classId;
		// The three submission types use POST; reads and history use GET.
		if (type == TYPE_DO_CHECK_IN || type == TYPE_DO_CHECK_OUT || type == TYPE_SUBMIT_HEALTH_CHECK) {
			method = Method.POST;
		} else {
			method = Method.GET;
		}
	}

	/** 今天已签到的学生 */
	public static DailyCheckProtocol getCheckInStatusProtocol(String classId) {
		return new DailyCheckProtocol(TYPE_CHECK_IN_STATUS, classId);
	}

	/** 今天已签退的学生 */
	public static DailyCheckProtocol getCheckOutStatusProtocol(String classId) {
		return new DailyCheckProtocol(TYPE_CHECK_OUT_STATUS, classId);
	}

	public static DailyCheckProtocol doCheckInProtocol(String classId, ArrayList<String> userIds) {
		DailyCheckProtocol p = new DailyCheckProtocol(TYPE_DO_CHECK_IN, classId);
		p.userIds = userIds;
		return p;
	}

	public static DailyCheckProtocol doCheckOutProtocol(String classId, ArrayList<String> userIds) {
		DailyCheckProtocol p = new DailyCheckProtocol(TYPE_DO_CHECK_OUT, classId);
		p.userIds = userIds;
		return p;
	}

	/** 今天的晨检结果 */
	public static DailyCheckProtocol getHealthCheckProtocol(String classId) {
		return new DailyCheckProtocol(TYPE_HEALTH_CHECK, classId);
	}

	public static DailyCheckProtocol submitHealthCheckProtocol(String classId, List<HealthCheck> list) {
		DailyCheckProtocol p = new DailyCheckProtocol(TYPE_SUBMIT_HEALTH_CHECK, classId);
		p.healthChecks = list;
		return p;
	}

	/** 以往各天的考勤记录，新的在前 */
	public static DailyCheckProtocol getHistoryProtocol(String classId) {
		return new DailyCheckProtocol(TYPE_HISTORY, classId);
	}

	@Override
	protected String getURL() {
		String format;
		// A read and its submission share one path and differ only by method. With class "7", both
		// TYPE_CHECK_IN_STATUS and TYPE_DO_CHECK_IN use "s/y/class/7/checkin". Every type not
		// listed, which is only TYPE_HISTORY, falls to default.
		switch (type) {
		case TYPE_CHECK_IN_STATUS:
		case TYPE_DO_CHECK_IN:
			format = CHECK_IN_URL_FORMAT;
			break;
		case TYPE_CHECK_OUT_STATUS:
		case TYPE_DO_CHECK_OUT:
			format = CHECK_OUT_URL_FORMAT;
			break;
		case TYPE_HEALTH_CHECK:
		case TYPE_SUBMIT_HEALTH_CHECK:
			format = HEALTH_CHECK_URL_FORMAT;
			break;
		default:
			format = HISTORY_URL_FORMAT;
			break;
		}
		return XddApp.SYSTEM_HOST + String.format(format, classId);
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		if (type == TYPE_DO_CHECK_IN || type == TYPE_DO_CHECK_OUT) {
			// The whole id list is sent under the single key "userId".
			params.put("userId", userIds);
		} else if (type == TYPE_SUBMIT_HEALTH_CHECK) {
			// 三个同名参数列表按位置一一对应
			List<String> ids = new ArrayList<String>();
			List<String> status = new ArrayList<String>();
			List<String> details = new ArrayList<String>();
			for (HealthCheck hc : healthChecks) {
				ids.add(hc.userId);
				status.add(String.valueOf(hc.status));
				// A null detail is sent as "" so each list holds a string at every position. For
				// example, A (status 1, no detail) and B (status 0, "cough") give userId [A, B],
				// status ["1", "0"] and detail ["", "cough"].
				details.add(hc.detail == null ? "" : hc.detail);
			}
			params.put("userId", ids);
			params.put("status", status);
			params.put("detail", details);
		}
	}

	@Override
	protected void handleJson(JSONObject root) throws Exception {
		JSONArray data = root.optJSONArray("data");
		// When "data" is missing or not an array, all results stay as they were.
		if (data == null) {
			return;
		}
		if (type == TYPE_CHECK_IN_STATUS || type == TYPE_CHECK_OUT_STATUS) {
			for (int i = 0; i < data.length(); i++) {
				userIdResult.add(data.getString(i));
			}
		} else if (type == TYPE_HEALTH_CHECK) {
			for (int i = 0; i < data.length(); i++) {
				healthCheckResult.add(parseHealthCheck(data.getJSONObject(i)));
			}
		} else if (type == TYPE_HISTORY) {
			// Kept whole; no fields are parsed.
			historyResult = data;
		}
	}

	static HealthCheck parseHealthCheck(JSONObject o) {
		HealthCheck hc = new HealthCheck();
		hc.userId = o.optString("userId", null);
		hc.status = o.optInt("status");
		// A missing detail reads as "" rather than null, matching what getParams sends.
		hc.detail = o.optString("detail", "");
		return hc;
	}

	public List<String> getUserIdResult() {
		return userIdResult;
	}

	public List<HealthCheck> getHealthCheckResult() {
		return healthCheckResult;
	}

	/** 每项为一天：date（yyyy-MM-dd），checkIn、checkOut（学生 id），healthCheck（userId、status、detail） */
	public JSONArray getHistoryResult() {
		return historyResult;
	}
}
