/*
 * Builds chat requests: each static factory fixes an HTTP method, a path under the chat endpoints
 * and a parameter map, and the overrides below give these to JSONProtocol. handleJson picks how to
 * read a response by its path and shape. Settings responses fill the three permission flags. A
 * top-level array is read as messages. An object with "chats" saves users, chats and each chat's
 * unread count. An object with "entry" saves one message, and one with "chat" saves users and that
 * chat and keeps its id. The getters read these results once a request has been handled.
 */
package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.ChatDao;
import com.brinotro.xdddev.yuan.dao.ChatEntryDao;
import com.brinotro.xdddev.yuan.dao.ChatExtraDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.Chat;
import com.brinotro.xdddev.yuan.entity.ChatEntry;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 会话：建群、加人、删人、成员、详情、改名、删除，消息的读取和发送，以及学校的聊天权限设置。
 * 应答里的会话（data.chat）连同成员资料（users）存入本地；被移出的成员得到 403。
 */
public class ChatProtocol extends JSONProtocol {

	/**
	 * Paths relative to XddApp.SYSTEM_HOST. getChats appends "s" to CHAT_URL, giving "s/chats".
	 * handleJson also compares against SETTINGS_URL to choose the settings branch.
	 */
	private static final String CHAT_URL = "s/chat";
	private static final String SINGLE_URL = "s/chat/single";
	private static final String SETTINGS_URL = "s/chat/settings";

	private final String mSubUrl;
	/**
	 * Filled by the factories and copied into the request parameters by getParams.
	 */
	private final Map<String, Object> mParams = new HashMap<String, Object>();

	/**
	 * Set only when a response has a non-null "chat" object. It stays null for every other request
	 * and response.
	 */
	private String mChatId;
	/**
	 * These three flags are filled only by responses to SETTINGS_URL. They stay 0 until then.
	 */
	private int mMasterFlag;
	private int mTeacherFlag;
	private int mClassFlag;

	/**
	 * Private, so every instance comes from a factory. method is the field inherited from
	 * JSONProtocol.
	 */
	private ChatProtocol(Method method, String subUrl) {
		this.method = method;
		this.mSubUrl = subUrl;
	}

	/** 和这些人建一个群，新会话的 id 由 getChatId() 取得 */
	public static ChatProtocol newChat(List<String> userIds) {
		ChatProtocol p = new ChatProtocol(Method.POST, CHAT_URL);
		p.mParams.put("ids", userIds);
		return p;
	}

	/** 和这个人的单聊，没有时服务器新建一个 */
	public static ChatProtocol getSingleChat(String userId) {
		ChatProtocol p = new ChatProtocol(Method.POST, SINGLE_URL);
		p.mParams.put("userId", userId);
		return p;
	}

	/** 自己所在的会话（连同各自的未读数），存入本地；本地已有而不在其中的（如已被移出的群）留着 */
	public static ChatProtocol getChats() {
		return new ChatProtocol(Method.GET, CHAT_URL + "s");
	}

	public static ChatProtocol addChatMember(String chatId, List<String> userIds) {
		// chatId "c1" gives "s/chat/c1/members". The same path with GET is getChatMember.
		ChatProtocol p = new ChatProtocol(Method.POST, CHAT_URL + "/" + chatId + "/members");
		p.mParams.put("ids", userIds);
		return p;
	}

	public static ChatProtocol getChatMember(String chatId) {
		return new ChatProtocol(Method.GET, CHAT_URL + "/" + chatId + "/members");
	}

	public static ChatProtocol getChatDetail(String chatId) {
		return new ChatProtocol(Method.GET, CHAT_URL + "/" + chatId);
	}

	/** 群主删群、成员退群；单聊清空自己的聊天记录 */
	public static ChatProtocol deleteChat(String chatId) {
		return new ChatProtocol(Method.DELETE, CHAT_URL + "/" + chatId);
	}

	public static ChatProtocol deleteChatMember(String chatId, String userId) {
		return new ChatProtocol(Method.DELETE, CHAT_URL + "/" + chatId + "/member/" + userId);
	}

	public static ChatProtocol modifyChatName(String chatId, String name) {
		ChatProtocol p = new ChatProtocol(Method.POST, CHAT_URL + "/" + chatId + "/name");
		p.mParams.put("name", name);
		return p;
	}

	/** 会话的消息，存入本地 */
	public static ChatProtocol getChatEntries(String chatId) {
		// Same path as sendChatEntry; only the HTTP method differs.
		return new ChatProtocol(Method.GET, CHAT_URL + "/" + chatId + "/entries");
	}

	public static ChatProtocol sendChatEntry(String chatId, String text) {
		ChatProtocol p = new ChatProtocol(Method.POST, CHAT_URL + "/" + chatId + "/entries");
		p.mParams.put("text", text);
		return p;
	}

	/** 学校的聊天权限：家长可以和园长聊、和老师聊、班级群 */
	public static ChatProtocol getSettings() {
		return new ChatProtocol(Method.GET, SETTINGS_URL);
	}

	/**
	 * Sent under the same keys (chatM, chatT, chatC) that handleJson reads back into the flag
	 * getters.
	 */
	public static ChatProtocol setSettings(int master, int teacher, int cls) {
		ChatProtocol p = new ChatProtocol(Method.POST, SETTINGS_URL);
		p.mParams.put("chatM", master);
		p.mParams.put("chatT", teacher);
		p.mParams.put("chatC", cls);
		return p;
	}

	public String getChatId() {
		return mChatId;
	}

	public int getChatMasterFlag() {
		return mMasterFlag;
	}

	public int getChatTeacherFlag() {
		return mTeacherFlag;
	}

	public int getChatClassFlag() {
		return mClassFlag;
	}

	@Override
	protected String getURL() {
		return XddApp.SYSTEM_HOST + mSubUrl;
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		params.putAll(mParams);
	}

	@Override
	protected void handleJson(JSONObject root) throws Exception {
		// Both views are taken because "data" is an object for most responses and an array for
		// message lists. optJSONObject and optJSONArray return null for the other type.
		JSONObject data = root.optJSONObject("data");
		JSONArray list = root.optJSONArray("data");
		// getSettings and setSettings both use SETTINGS_URL, so both responses are read here and
		// refresh the flags.
		if (SETTINGS_URL.equals(mSubUrl)) {
			mMasterFlag = data.optInt("chatM");
			mTeacherFlag = data.optInt("chatT");
			mClassFlag = data.optInt("chatC");
		} else if (list != null) {
			// 消息列表
			for (int i = 0; i < list.length(); i++) {
				ChatEntryDao.insertIfAbsent(parseEntry(list.getJSONObject(i)));
			}
		} else if (data != null && data.has("chats")) {
			// Users are saved before the chats that list them. Here "users" must be present,
			// because getJSONArray throws when it is missing, unlike the optional read in the
			// "chat" branch.
			JSONArray users = data.getJSONArray("users");
			for (int i = 0; i < users.length(); i++) {
				UserDao.save(parseUser(users.getJSONObject(i)));
			}
			JSONArray chats = data.getJSONArray("chats");
			for (int i = 0; i < chats.length(); i++) {
				Chat chat = parseChat(chats.getJSONObject(i));
				ChatDao.save(chat);
				// The unread count is stored as a string under key 1. A missing "unread" is saved
				// as "0".
				ChatExtraDao.save(chat.id, 1, String.valueOf(chats.getJSONObject(i).optInt("unread")));
			}
		} else if (data != null && data.has("entry")) {
			ChatEntryDao.insertIfAbsent(parseEntry(data.getJSONObject("entry")));
		} else if (data != null && data.has("chat")) {
			// In this branch users are optional, and a missing array saves none.
			JSONArray users = data.optJSONArray("users");
			for (int i = 0; users != null && i < users.length(); i++) {
				UserDao.save(parseUser(users.getJSONObject(i)));
			}
			// A JSON null "chat" saves nothing, and getChatId then returns null.
			if (!data.isNull("chat")) {
				Chat chat = parseChat(data.getJSONObject("chat"));
				ChatDao.save(chat);
				mChatId = chat.id;
			}
		}
	}

	/**
	 * Missing strings become null and a missing type becomes 0. A missing updateAt gives a
	 * Calendar at epoch millisecond 0.
	 */
	private static Chat parseChat(JSONObject o) {
		Chat chat = new Chat();
		chat.id = o.optString("id", null);
		chat.type = o.optInt("type");
		chat.name = o.optString("name", null);
		chat.ownerId = o.optString("ownerId", null);
		chat.members = strings(o.optJSONArray("members"));
		chat.updateAt = Calendar.getInstance();
		chat.updateAt.setTimeInMillis(o.optLong("updateAt"));
		return chat;
	}

	private static ChatEntry parseEntry(JSONObject o) {
		ChatEntry e = new ChatEntry();
		e.id = o.optString("id", null);
		e.chatId = o.optString("chatId", null);
		e.senderId = o.optString("senderId", null);
		e.text = o.optString("text", null);
		e.createAt = Calendar.getInstance();
		e.createAt.setTimeInMillis(o.optLong("createAt"));
		return e;
	}
}
