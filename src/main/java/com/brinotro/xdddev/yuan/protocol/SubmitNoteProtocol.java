/*
 * Either publishes a draft note with a POST to s/note or deletes a note with a DELETE to
 * s/note/<id>; the choice depends on whether mNote is set. When publishing, the draft's fields are
 * sent, and the reply is parsed into a note and passed to updateNote. NoteDao then swaps that note
 * in for the draft. When deleting, the note is removed from the local store once the reply is
 * handled.
 */
package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.NoteDao;
import com.brinotro.xdddev.yuan.entity.Note;
import com.brinotro.xdddev.yuan.exception.XddException;

import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

/**
 * 发布一条草稿动态（附件已上传，note.attachments 为上传结果），或删除一条动态。
 * 发布成功后本地草稿换成服务器返回的动态。
 */
public class SubmitNoteProtocol extends JSONProtocol {

	/**
	 * Only publish sets this field. Whether it is null decides the URL, the parameters and the
	 * reply handling.
	 */
	private Note mNote;
	private String mNoteId;
	private String mPublishedNoteId;

	private SubmitNoteProtocol() {
	}

	public static SubmitNoteProtocol publish(Note note) {
		SubmitNoteProtocol p = new SubmitNoteProtocol();
		p.mNote = note;
		p.method = Method.POST;
		return p;
	}

	public static SubmitNoteProtocol deleteNote(String noteId) {
		SubmitNoteProtocol p = new SubmitNoteProtocol();
		p.mNoteId = noteId;
		p.method = Method.DELETE;
		return p;
	}

	@Override
	protected String getURL() {
		// For example, deleteNote("n9") requests SYSTEM_HOST + "s/note/n9".
		return mNote != null ? XddApp.SYSTEM_HOST + "s/note" : XddApp.SYSTEM_HOST + "s/note/" + mNoteId;
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		// A delete sends no parameters.
		if (mNote == null) {
			return;
		}
		params.put("noteType", mNote.noteType);
		params.put("entry", mNote.entry);
		params.put("to", mNote.to);
		// Optional fields are left out entirely when null rather than sent as null values.
		putIfSet(params, "xrep", mNote.xrep);
		putIfSet(params, "abouts", mNote.abouts);
		putIfSet(params, "text", mNote.text);
		putIfSet(params, "attachments", mNote.attachments);
		params.put("len", mNote.len);
		putIfSet(params, "atName", mNote.atName);
		// Coordinates are sent only together with a place name, so a note without atName sends no
		// location.
		if (mNote.atName != null) {
			params.put("long", mNote.longtitude);
			params.put("lat", mNote.latitude);
		}
		params.put("isSecret", mNote.isSecret);
		params.put("shareOption", mNote.shareOption);
		params.put("smsNotiType", mNote.smsNotiType);
		params.put("isCommentEnabled", mNote.isCommentEnabled);
		putIfSet(params, "refNoteId", mNote.refNoteId);
		// Entry values 13 and 14 also send eventTime, plus options when it is set.
		if (mNote.entry == 13 || mNote.entry == 14) {
			params.put("eventTime", mNote.eventTime);
			putIfSet(params, "options", mNote.options);
		}
	}

	private static void putIfSet(Map<String, Object> params, String key, Object value) {
		if (value != null) {
			params.put(key, value);
		}
	}

	@Override
	protected void handleJson(JSONObject root) throws Exception {
		if (mNote == null) {
			NoteDao.deleteNoteInStoreById(mNoteId);
			return;
		}
		// optJSONObject gives null for a missing data object. Two fresh empty sets are passed for
		// this single parse.
		Note published = parseNote(root.optJSONObject("data"), new HashSet<String>(), new HashSet<String>());
		// Without a parsed note, the draft is kept and an XddException with code 20000 reports the
		// failure.
		if (published == null) {
			throw new XddException(20000, "No note in reply");
		}
		updateNote(published, true);
		// The draft is replaced only after updateNote has run on the published note.
		NoteDao.replaceDraft(mNote, published);
		mPublishedNoteId = published.id;
	}

	/** 发布后的动态 id */
	public String getPublishedNoteId() {
		return mPublishedNoteId;
	}
}
