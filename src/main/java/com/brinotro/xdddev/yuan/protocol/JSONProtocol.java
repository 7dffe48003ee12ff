/*
 * Base for protocols whose reply body is a JSON object: handleResponse reads the whole stream as
 * text and hands the parsed object to the subclass's handleJson. The shared helpers fill entities
 * field by field with opt getters, so missing keys give null strings and zero numbers rather than
 * errors. Notes go through a fixed order. parseNote builds each note and gathers the user and
 * medal ids it mentions. saveNotes fetches those users in one call, writes the notes through
 * updateNote, and then stores the comments embedded in the list.
 */
package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.dao.NoteDao;
import com.brinotro.xdddev.yuan.entity.Keyword;
import com.brinotro.xdddev.yuan.entity.Note;
import com.brinotro.xdddev.yuan.util.ImageUtil;
import com.brinotro.xdddev.yuan.entity.School;
import com.brinotro.xdddev.yuan.entity.Student;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.util.IOUtils;
import com.brinotro.xdddev.yuan.util.MiscUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 应答为 JSON 对象的协议；空应答当作 {}。另有解析用户、学校、学生、动态、搜索提示词的方法。
 */
public abstract class JSONProtocol extends AbstractProtocol {

	@Override
	protected void handleResponse(InputStream input) throws Exception {
		String body = IOUtils.toString(input);
		// A body that is empty or only whitespace is parsed as {}, so handleJson still runs with a
		// root that has no keys; the trim is used only for this test, and any other body is parsed
		// as received.
		handleJson(new JSONObject(body.trim().length() == 0 ? "{}" : body));
	}

	protected abstract void handleJson(JSONObject root) throws Exception;

	protected User parseUser(JSONObject o) {
		return parseUser(new User(), o);
	}

	/**
	 * Generic so a subclass of User can be filled in place and returned as its own type; the
	 * one-argument form passes a fresh User.
	 */
	protected static <T extends User> T parseUser(T u, JSONObject o) {
		u.id = o.optString("id", null);
		u.name = o.optString("name", null);
		u.icon = o.optString("icon", null);
		u.cover = o.optString("cover", null);
		u.gender = o.optInt("gender");
		u.type = o.optInt("type");
		u.orgType = o.optInt("orgType");
		u.who = o.optInt("who");
		u.schoolId = o.optString("schoolId", null);
		u.topOrgUserId = o.optString("topOrgUserId", null);
		u.clsUserId = o.optString("clsUserId", null);
		// chargeOf is never null: a missing array gives an empty list.
		u.chargeOf = strings(o.optJSONArray("chargeOf"));
		u.dadUserId = o.optString("dadUserId", null);
		u.momUserId = o.optString("momUserId", null);
		u.mobile = o.optString("mobile", null);
		u.extMobile = o.optString("extMobile", null);
		u.doudouNo = o.optString("doudouNo", null);
		u.initialPasswd = o.optString("initialPasswd", null);
		return u;
	}

	protected School parseSchool(JSONObject o) {
		School s = new School();
		s.id = o.optString("id", null);
		s.name = o.optString("name", null);
		s.abbrName = o.optString("abbrName", null);
		s.userId = o.optString("userId", null);
		s.master = o.optString("master", null);
		s.memo = o.optString("memo", null);
		s.parentSchoolId = o.optString("parentSchoolId", null);
		s.area = o.optString("area", null);
		JSONObject loc = o.optJSONObject("loc");
		// Coordinates are set only when a loc object exists; otherwise they keep the entity's
		// defaults.
		if (loc != null) {
			s.longtitude = loc.optDouble("long");
			s.latitude = loc.optDouble("lat");
		}
		s.desc = o.optString("desc", null);
		s.addr = o.optString("addr", null);
		s.tel = o.optString("tel", null);
		s.mobile = o.optString("mobile", null);
		s.contact = o.optString("contact", null);
		s.url = o.optString("url", null);
		s.teacherCreditsViewers = o.optInt("teacherCreditsViewers");
		s.classCreditsViewers = o.optInt("classCreditsViewers");
		s.parentsCreditsViewers = o.optInt("parentsCreditsViewers");
		return s;
	}

	protected Student parseStudent(JSONObject o) {
		Student s = new Student();
		s.userId = o.optString("userId", null);
		s.dadUserId = o.optString("dadUserId", null);
		s.momUserId = o.optString("momUserId", null);
		s.name = o.optString("name", null);
		return s;
	}

	protected Keyword parseKeyword(JSONObject o) {
		Keyword k = new Keyword();
		k.keyword = o.optString("keyword", null);
		return k;
	}

	/**
	 * 解析一条动态，并把它涉及的用户 id、勋章 id 收进 userIds、medalIds。没有 id 或 createAt（毫秒）的返回 null。
	 */
	protected Note parseNote(JSONObject o, Set<String> userIds, Set<String> medalIds) {
		// Entries that are null or lack id or createAt are dropped here, and saveNotes skips the
		// null result.
		if (o == null || !o.has("id") || !o.has("createAt")) {
			return null;
		}
		Note n = new Note();
		n.id = o.optString("id");
		n.createAt = Calendar.getInstance();
		// createAt is held in a Calendar, and updateNote later reads it back as milliseconds to
		// build combinId.
		n.createAt.setTimeInMillis(o.optLong("createAt"));
		n.senderId = o.optString("senderId", null);
		n.xrep = o.optString("xrep", null);
		n.to = o.optInt("to");
		n.noteType = o.optInt("noteType");
		n.entry = o.optInt("entry");
		n.text = o.optString("text", null);
		n.atName = o.optString("atName", null);
		n.abouts = strings(o.optJSONArray("abouts"));
		n.with = strings(o.optJSONArray("with"));
		n.isSecret = o.optBoolean("isSecret");
		n.len = o.optInt("len");
		JSONArray attachments = o.optJSONArray("attachments");
		// Attachments are kept as raw JSON text, and a missing array gives null rather than an
		// empty string.
		n.attachments = attachments == null ? null : attachments.toString();
		JSONObject loc = o.optJSONObject("loc");
		if (loc != null) {
			n.longtitude = (float) loc.optDouble("long");
			n.latitude = (float) loc.optDouble("lat");
		}
		n.commentCount = o.optInt("commentCount");
		n.visitCount = o.optInt("visitCount");
		n.emotionCount = o.optInt("emotionCount");
		n.visits = strings(o.optJSONArray("visits"));
		n.likedUsers = strings(o.optJSONArray("likedUsers"));
		n.shielded = o.optBoolean("shielded");
		// Unlike the other flags, comments default to enabled when the key is absent.
		n.isCommentEnabled = o.optBoolean("isCommentEnabled", true);
		n.hlsSupported = o.optBoolean("hlsSupported");
		n.refSenderId = o.optString("refSenderId", null);
		n.refNoteId = o.optString("refNoteId", null);
		n.repostText = o.optString("repostText", null);
		n.liked = o.optBoolean("liked");
		n.onTop = o.optBoolean("onTop");
		n.images = parseImages(o.optJSONArray("images"));
		n.eventTime = o.optLong("eventTime");
		// options tells an absent key, which gives null, from a present one, which becomes a list
		// that is empty when the value is not an array.
		n.options = o.has("options") ? strings(o.optJSONArray("options")) : null;
		n.eventCanceled = o.optBoolean("eventCanceled");
		n.eventTotal = o.optInt("eventTotal");
		n.eventAnswered = o.optInt("eventAnswered");
		n.eventAccepted = o.optInt("eventAccepted");
		n.eventRejected = o.optInt("eventRejected");

		// senderId, xrep and refSenderId may be null and are skipped below. The list fields come
		// from strings() and are never null, so addAll works on them in every case.
		List<String> users = new ArrayList<String>();
		users.add(n.senderId);
		users.add(n.xrep);
		users.add(n.refSenderId);
		users.addAll(n.abouts);
		users.addAll(n.with);
		users.addAll(n.visits);
		users.addAll(n.likedUsers);
		for (String id : users) {
			if (id != null) {
				userIds.add(id);
			}
		}
		// Medal ids are only gathered into the caller's set; saveNotes does nothing further with
		// them.
		medalIds.addAll(strings(o.optJSONArray("medals")));
		return n;
	}

	/**
	 * 按 id 把动态存入本地：没有则插入，已有时 replace 为 true 才改写。返回 "id" 和 "combinId"。
	 */
	protected Map<String, String> updateNote(Note note, boolean replace) {
		Note stored = NoteDao.getNoteByID(note.id);
		if (stored == null) {
			NoteDao.insert(note);
		} else if (replace) {
			// The stored note's identity is copied so the update carries the same identity as the
			// existing record.
			note.identity = stored.identity;
			NoteDao.update(note);
		}
		Map<String, String> keys = new HashMap<String, String>();
		keys.put("id", note.id);
		// Keys are returned whether or not anything was written, so a caller passing replace false
		// still gets them for an existing note.
		keys.put("combinId", MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id));
		return keys;
	}

	/**
	 * 解析并存下应答里的动态（先取回涉及的用户），按应答顺序返回存下的动态。
	 */
	protected List<Note> saveNotes(JSONArray array) throws Exception {
		Set<String> userIds = new HashSet<String>();
		Set<String> medalIds = new HashSet<String>();
		List<Note> notes = new ArrayList<Note>();
		// A null array yields no notes, but the user fetch and the comment save below still run,
		// with empty inputs.
		for (int i = 0; array != null && i < array.length(); i++) {
			Note n = parseNote(array.optJSONObject(i), userIds, medalIds);
			if (n != null) {
				notes.add(n);
			}
		}
		// Users are fetched before any note is written, in one call for the whole page instead of
		// one per note.
		UserProtocol.fetchUsers(userIds, false);
		for (Note n : notes) {
			// Every parsed note overwrites any stored copy, since replace is true.
			updateNote(n, true);
		}
		// 列表里的动态带着最新的两条评论，一起存下，涉及的用户一次取回
		JSONArray latest = new JSONArray();
		for (int i = 0; array != null && i < array.length(); i++) {
			// This loop walks the raw array again, including entries parseNote rejected, so their
			// latest comments are still saved.
			JSONArray comments = array.optJSONObject(i).optJSONArray("latestComments");
			for (int j = 0; comments != null && j < comments.length(); j++) {
				latest.put(comments.get(j));
			}
		}
		CommentsProtocol.saveComments(latest);
		return notes;
	}

	/** 存下一条动态，没有时返回 null */
	protected Note saveNote(JSONObject o) throws Exception {
		List<Note> notes = saveNotes(o == null ? null : new JSONArray().put(o));
		// A single object is wrapped in a one-element array so it follows the same user-fetch and
		// comment path; a null or rejected object gives null.
		return notes.isEmpty() ? null : notes.get(0);
	}

	private static List<ImageUtil.Image> parseImages(JSONArray array) {
		if (array == null) {
			return null;
		}
		List<ImageUtil.Image> list = new ArrayList<ImageUtil.Image>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			ImageUtil.Image image = new ImageUtil.Image();
			// A missing url gives null, and missing sizes give 0.
			image.url = o.optString("url", null);
			image.picWidth = o.optInt("picWidth");
			image.picHeight = o.optInt("picHeight");
			list.add(image);
		}
		return list;
	}

	protected static List<String> strings(JSONArray array) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; array != null && i < array.length(); i++) {
			// Elements are converted with optString, so numbers become their text form. The result
			// is never null and is empty for a null array.
			list.add(array.optString(i));
		}
		return list;
	}
}
