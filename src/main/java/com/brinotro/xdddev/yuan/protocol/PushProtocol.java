/*
 * Fetches pending pushes with a GET request. Each entry of the reply's data array becomes a
 * PushNotification, kept in reply order for getPushes. Chat entries also add their count to that
 * chat's unread total in ChatExtraDao during parsing.
 */
package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.ChatExtraDao;
import com.brinotro.xdddev.yuan.entity.PushNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 取当前账号还没取过的推送：小秘书的新动态、各会话的新聊天消息（条数记入会话的未读数）。
 */
public class PushProtocol extends JSONProtocol {

	private final List<PushNotification> pushes = new ArrayList<PushNotification>();

	public PushProtocol() {
		method = Method.GET;
	}

	@Override
	protected String getURL() {
		return XddApp.SYSTEM_HOST + "s/push";
	}

	@Override
	protected void getParams(Map<String, Object> params) {
	}

	@Override
	protected void handleJson(JSONObject root) throws Exception {
		// getJSONArray throws when "data" is absent, so such a reply fails instead of giving an
		// empty list.
		JSONArray data = root.getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			JSONObject o = data.getJSONObject(i);
			PushNotification push = new PushNotification();
			push.type = o.optInt("type");
			push.count = o.optInt("count");
			push.chatId = o.optString("chatId", null);
			push.text = o.optString("text", null);
			// Only chat pushes change unread counts. For example, a chat push with count 3 adds 3
			// to its chat whether or not it is ever shown.
			if (push.type == PushNotification.TYPE_CHAT) {
				ChatExtraDao.addUnread(push.chatId, push.count);
			}
			// Every push, chat or not, is kept for the caller.
			pushes.add(push);
		}
	}

	public List<PushNotification> getPushes() {
		return pushes;
	}
}
