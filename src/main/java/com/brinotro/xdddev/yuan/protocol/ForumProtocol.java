/*
 * Covers five forum requests chosen by mType. The static factories set mType together with the
 * HTTP method and, for create and profile edits, the form fields in mParams. getURL and handleJson
 * both switch on the same mType, so a new request kind needs a case in each. Replies go to local
 * storage: forums through saveForum and unread counts through ForumExtraDao, and the list request
 * also removes local forums the server no longer returns. saveForum is package-visible so that
 * ForumMembersProtocol stores forums the same way.
 */
package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.ForumDao;
import com.brinotro.xdddev.yuan.dao.ForumExtraDao;
import com.brinotro.xdddev.yuan.entity.Forum;
import com.brinotro.xdddev.yuan.exception.XddException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 论坛：列表、新建、改资料、删除，以及一个论坛的话题。
 * 论坛存入本地（ForumDao），未读话题数存为 ForumExtra kind 1；重名（服务器 400/29）报 20029。
 */
public class ForumProtocol extends JSONProtocol {

	private static final String FORUMS_URL = "s/forums";
	private static final String FORUM_URL = "s/forum";

	private static final int TYPE_LIST = 1;
	private static final int TYPE_CREATE = 2;
	private static final int TYPE_PROFILE = 3;
	private static final int TYPE_DELETE = 4;
	private static final int TYPE_TOPICS = 5;

	/** 话题 */
	public static class Topic {
		public String id;
		public String senderId;
		public String text;
		public long createAt;
	}

	private final int mType;
	/**
	 * Filled only by the factories and copied whole into the request by getParams.
	 */
	private final Map<String, Object> mParams = new HashMap<String, Object>();

	/** 新建、修改的论坛 id */
	public String forumId;

	public final List<Topic> topics = new ArrayList<Topic>();

	private ForumProtocol(int type, Method method, String forumId) {
		this.mType = type;
		this.method = method;
		this.forumId = forumId;
	}

	public static ForumProtocol getForum() {
		return new ForumProtocol(TYPE_LIST, Method.GET, null);
	}

	/** desc、iconPath（本地图片）、members 可为 null */
	public static ForumProtocol createForum(String name, String desc, String iconPath, JSONObject members) {
		ForumProtocol p = new ForumProtocol(TYPE_CREATE, Method.POST, null);
		p.putProfile(name, desc, iconPath);
		if (members != null) {
			// The members object is sent as its JSON text, for example one built by
			// ForumMembersProtocol.buildDataParamsFromMap.
			p.mParams.put("members", members.toString());
		}
		return p;
	}

	/** iconPath 为 null 时不改图标 */
	public static ForumProtocol setForumProfile(String forumId, String name, String desc, String iconPath) {
		ForumProtocol p = new ForumProtocol(TYPE_PROFILE, Method.POST, forumId);
		p.putProfile(name, desc, iconPath);
		return p;
	}

	public static ForumProtocol deleteForum(String forumId) {
		return new ForumProtocol(TYPE_DELETE, Method.DELETE, forumId);
	}

	/** 论坛的话题，读过后未读数清零 */
	public static ForumProtocol getTopics(String forumId) {
		return new ForumProtocol(TYPE_TOPICS, Method.GET, forumId);
	}

	private void putProfile(String name, String desc, String iconPath) {
		mParams.put("name", name);
		// desc is put even when null, so create and profile requests carry the key in every case.
		mParams.put("desc", desc);
		if (iconPath != null) {
			// Without a path the icon key is left out entirely.
			mParams.put("icon", new File(iconPath));
		}
	}

	@Override
	protected String getURL() {
		switch (mType) {
			case TYPE_LIST:
				return XddApp.SYSTEM_HOST + FORUMS_URL;
			case TYPE_CREATE:
				return XddApp.SYSTEM_HOST + FORUM_URL;
			case TYPE_TOPICS:
				return XddApp.SYSTEM_HOST + FORUM_URL + "/" + forumId + "/topics";
			// TYPE_PROFILE and TYPE_DELETE both land here and share the s/forum/<id> address; only
			// the method, POST or DELETE, tells them apart.
			default:
				return XddApp.SYSTEM_HOST + FORUM_URL + "/" + forumId;
		}
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		params.putAll(mParams);
	}

	@Override
	protected boolean handleError(int httpCode, int code, String codeMsg) throws Exception {
		// Only HTTP 400 together with code 29 is mapped to 20029; every other error returns false.
		if (httpCode == 400 && code == 29) {
			throw new XddException(20029);
		}
		return false;
	}

	@Override
	protected void handleJson(JSONObject root) throws Exception {
		switch (mType) {
			case TYPE_LIST: {
				JSONArray data = root.getJSONArray("data");
				Set<String> ids = new HashSet<String>();
				for (int i = 0; i < data.length(); i++) {
					Forum forum = saveForum(data.getJSONObject(i));
					ids.add(forum.forumId);
					// A forum entry without unread is stored with an unread count of 0.
					ForumExtraDao.setUnread(forum.forumId, data.getJSONObject(i).optInt("unread"));
				}
				// 服务器上已没有的论坛从本地删掉
				for (Forum forum : ForumDao.listAllForums()) {
					if (!ids.contains(forum.forumId)) {
						// Because ids holds only the forums in this reply, an empty data array
						// removes every local forum.
						ForumDao.deleteForum(forum.forumId);
					}
				}
				break;
			}
			case TYPE_CREATE:
			case TYPE_PROFILE:
				// Create and profile edits both store the returned forum and take its id from the
				// reply.
				forumId = saveForum(root.getJSONObject("data")).forumId;
				break;
			case TYPE_DELETE:
				// The local copy is removed using the id given to the factory, since the reply
				// body is not read.
				ForumDao.deleteForum(forumId);
				break;
			case TYPE_TOPICS: {
				JSONArray data = root.getJSONArray("data");
				for (int i = 0; i < data.length(); i++) {
					JSONObject o = data.getJSONObject(i);
					Topic t = new Topic();
					t.id = o.optString("id", null);
					t.senderId = o.optString("senderId", null);
					t.text = o.optString("text", null);
					t.createAt = o.optLong("createAt");
					topics.add(t);
				}
				// The unread count is cleared only after every topic has parsed; a bad entry
				// throws first and leaves the count as it was.
				ForumExtraDao.setUnread(forumId, 0);
				break;
			}
			default:
				break;
		}
	}

	/** 解析论坛并按 forumId 存入本地 */
	static Forum saveForum(JSONObject o) {
		Forum forum = new Forum();
		// Fields missing from the object become null and memberCount becomes 0, and ForumDao.save
		// receives the forum even when forumId is null.
		forum.forumId = o.optString("forumId", null);
		forum.name = o.optString("name", null);
		forum.icon = o.optString("icon", null);
		forum.desc = o.optString("desc", null);
		forum.memberCount = o.optInt("memberCount");
		ForumDao.save(forum);
		return forum;
	}
}
