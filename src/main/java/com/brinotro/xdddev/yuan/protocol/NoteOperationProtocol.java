/*
 * Builds every request from one URL pattern, s/note/<noteId>/<op>, with the operation's fields
 * held in mParams. The reply's data is saved as a note through saveNote, using data.note when
 * present and data itself otherwise. A replies request also fills the invitee list and the reply
 * map and fetches the invitees' user records in one batch. The getters return the fields
 * themselves, which stay empty or null until the request has run.
 */
package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.entity.Note;
import com.brinotro.xdddev.yuan.exception.XddException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 对一条动态的操作：置顶、屏蔽、取消会议或调查、转发、回复会议或调查、读回复。
 * 应答里的动态存入本地。
 */
public class NoteOperationProtocol extends JSONProtocol {

    private final String mUrl;
    private final Map<String, Object> mParams = new HashMap<String, Object>();
    private Note mNote;
    private List<String> mInvitees = new ArrayList<String>();
    private Map<String, Integer> mReplies = new HashMap<String, Integer>();

    private NoteOperationProtocol(String noteId, String op, Method method) {
        // noteId is inserted as given; for example, note n1 with op top gives s/note/n1/top.
        mUrl = "s/note/" + noteId + "/" + op;
        this.method = method;
    }

    /** isOnTopNow 为现在的状态，请求改成相反的 */
    public static NoteOperationProtocol getNoteOnTopProtocol(String noteId, boolean isOnTopNow) {
        NoteOperationProtocol p = new NoteOperationProtocol(noteId, "top", Method.POST);
        // The flag sent is the opposite of the current state, so passing true asks the server to
        // take the note off the top.
        p.mParams.put("top", !isOnTopNow);
        return p;
    }

    /** shieldedNow 为现在的状态，请求改成相反的 */
    public static NoteOperationProtocol getShieldProtocol(String noteId, boolean shieldedNow) {
        NoteOperationProtocol p = new NoteOperationProtocol(noteId, "shield", Method.POST);
        p.mParams.put("shield", !shieldedNow);
        return p;
    }

    public static NoteOperationProtocol cancelNoteEventMeeting(String noteId) {
        // Meetings and surveys use the same cancel address and send no fields.
        return new NoteOperationProtocol(noteId, "cancel", Method.POST);
    }

    public static NoteOperationProtocol cancelNoteEventSurvey(String noteId) {
        return new NoteOperationProtocol(noteId, "cancel", Method.POST);
    }

    /** 转发，text 为转发时写的话 */
    public static NoteOperationProtocol getRepostProtocol(String noteId, String text) {
        NoteOperationProtocol p = new NoteOperationProtocol(noteId, "repost", Method.POST);
        p.mParams.put("text", text);
        return p;
    }

    /** 回复：会议 1 参加、2 不参加；调查为所选选项的序号 */
    public static NoteOperationProtocol getReplyProtocol(String noteId, int value) {
        NoteOperationProtocol p = new NoteOperationProtocol(noteId, "reply", Method.POST);
        p.mParams.put("value", value);
        return p;
    }

    /** 会议或调查的受邀人和各人的回复 */
    public static NoteOperationProtocol getRepliesProtocol(String noteId) {
        return new NoteOperationProtocol(noteId, "replies", Method.GET);
    }

    /** 应答里的动态（转发时为新动态） */
    public Note getNote() {
        return mNote;
    }

    /** 受邀的学生 */
    public List<String> getInvitees() {
        return mInvitees;
    }

    /** 学生 id -> 回复 */
    public Map<String, Integer> getReplies() {
        return mReplies;
    }

    @Override
    protected String getURL() {
        return XddApp.SYSTEM_HOST + mUrl;
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        params.putAll(mParams);
    }

    /** 置顶数已满时服务器的 code 为 20028，交给调用方的是这个 code 而不是 HTTP 状态 */
    @Override
    protected boolean handleError(int httpCode, int code, String codeMsg) throws Exception {
        // Only code is checked, so 20028 is raised whatever the HTTP status; every other error
        // returns false.
        if (code == 20028) {
            throw new XddException(code, codeMsg);
        }
        return false;
    }

    @Override
    protected void handleJson(JSONObject root) throws Exception {
        JSONObject data = root.optJSONObject("data");
        if (data == null) {
            // Without a data object nothing is saved and getNote stays null.
            return;
        }
        // For a replies reply with neither note nor id, data itself goes to saveNote, parseNote
        // rejects it, and mNote ends up null.
        mNote = saveNote(data.has("note") ? data.optJSONObject("note") : data);
        JSONArray invitees = data.optJSONArray("invitees");
        JSONObject replies = data.optJSONObject("replies");
        // Invitees and replies are read only when both are present; otherwise the method ends
        // after the note.
        if (invitees == null || replies == null) {
            return;
        }
        Set<String> userIds = new HashSet<String>();
        for (int i = 0; i < invitees.length(); i++) {
            mInvitees.add(invitees.getString(i));
        }
        for (Iterator<String> it = replies.keys(); it.hasNext(); ) {
            String id = it.next();
            // Values are read with getInt, which throws when a value cannot be read as a number,
            // failing the request.
            mReplies.put(id, replies.getInt(id));
        }
        // Only invitees are fetched; student ids that appear only as reply keys are not added.
        userIds.addAll(mInvitees);
        UserProtocol.fetchUsers(userIds, false);
    }
}
