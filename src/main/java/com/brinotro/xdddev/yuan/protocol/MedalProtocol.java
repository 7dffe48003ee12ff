package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.XddApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 按 id 取勋章。本地不保存勋章，只确认服务器应答了勋章列表。
 */
public class MedalProtocol extends JSONProtocol {

	private static final String MEDALS_URL = "s/medals";

	private final List<String> mIds;

	private MedalProtocol(List<String> ids) {
		mIds = ids;
		method = Method.POST;
	}

	/** 本地没有勋章，refresh 为何都向服务器取 */
	public static void FetchMedals(Set<String> medalIds, boolean refresh) throws Exception {
		List<String> ids = new ArrayList<String>();
		for (String id : medalIds) {
			if (id != null && id.length() > 0) {
				ids.add(id);
			}
		}
		if (!ids.isEmpty()) {
			new MedalProtocol(ids).execute();
		}
	}

	@Override
	protected String getURL() {
		return XddApp.SYSTEM_HOST + MEDALS_URL;
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		params.put("ids", mIds);
	}

	@Override
	protected void handleJson(JSONObject root) throws Exception {
		// 应答里没有 data 数组时抛出 JSONException
		root.getJSONArray("data");
	}
}
