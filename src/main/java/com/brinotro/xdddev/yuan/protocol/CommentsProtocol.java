/*
 * Builds note like, unlike, comment-read and comment-write requests against per-note paths. Every
 * response's "data" is saved as a note, taken from its "note" field when present. Any "comments"
 * are parsed, their authors and reply targets fetched, and then saved. hasMore and the parsed
 * comments are kept for the caller.
 */
package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.CommentDao;
import com.brinotro.xdddev.yuan.entity.Comment;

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
 * 赞、取消赞，读评论（最新一页或更早的一页），写评论。成功后动态和评论存入本地。
 */
public class CommentsProtocol extends JSONProtocol {

    /** 一页评论的条数 */
    public static final int PAGE_SIZE = 20;

    private final String mUrl;
    private final Map<String, Object> mParams = new HashMap<String, Object>();
    /**
     * Replaced in handleJson by the list saveComments returns. It stays empty when the response
     * has no data.
     */
    private List<Comment> mComments = new ArrayList<Comment>();
    private boolean mHasMore;

    private CommentsProtocol(String url, Method method) {
        mUrl = url;
        this.method = method;
    }

    public static CommentsProtocol likeProtocol(String noteId) {
        return new CommentsProtocol("s/note/" + noteId + "/like", Method.POST);
    }

    public static CommentsProtocol cancelLikeProtocol(String noteId) {
        return new CommentsProtocol("s/note/" + noteId + "/unlike", Method.POST);
    }

    /**
     * 读评论：before 为 0 时取最新的一页，否则取这个时间（毫秒）之前的一页。同时刷新动态（记一次浏览）。
     */
    public static CommentsProtocol getCommentsProtocol(String noteId, long before) {
        CommentsProtocol p = new CommentsProtocol("s/note/" + noteId + "/comments", Method.GET);
        // Both values go into the parameter map; count is always PAGE_SIZE.
        p.mParams.put("before", before);
        p.mParams.put("count", PAGE_SIZE);
        return p;
    }

    /** 写一条评论，replyUserId 为回复的人，可为 null */
    public static CommentsProtocol addCommentProtocol(String noteId, String text, String replyUserId) {
        CommentsProtocol p = new CommentsProtocol("s/note/" + noteId + "/comments", Method.POST);
        p.mParams.put("text", text);
        // The key is left out entirely when there is no reply target.
        if (replyUserId != null) {
            p.mParams.put("replyUserId", replyUserId);
        }
        return p;
    }

    /** 读到或写下的评论，按时间先后 */
    public List<Comment> getComments() {
        return mComments;
    }

    /** 还有更早的评论 */
    public boolean hasMore() {
        return mHasMore;
    }

    /**
     * Overridden to false. getCommentsProtocol is a GET whose before and count are carried in the
     * parameter map.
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
        params.putAll(mParams);
    }

    @Override
    protected void handleJson(JSONObject root) throws Exception {
        JSONObject data = root.optJSONObject("data");
        // A missing or non-object data leaves comments empty and hasMore false.
        if (data == null) {
            return;
        }
        // 赞、取消赞的应答是动态本身，评论的应答是 {note, comments, hasMore}
        saveNote(data.has("note") ? data.optJSONObject("note") : data);
        // Like and unlike responses have no hasMore, so it reads false.
        mHasMore = data.optBoolean("hasMore");
        // Without "comments" this yields an empty list.
        mComments = saveComments(data.optJSONArray("comments"));
    }

    /** 存下评论（先取回涉及的用户），按应答顺序返回 */
    static List<Comment> saveComments(JSONArray array) throws Exception {
        List<Comment> comments = new ArrayList<Comment>();
        // Collects both authors and reply targets. A comment without a reply adds a null entry.
        Set<String> userIds = new HashSet<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Comment c = new Comment();
            c.id = o.optString("id", null);
            c.noteId = o.optString("noteId", null);
            c.userId = o.optString("userId", null);
            c.replyUserId = o.optString("replyUserId", null);
            c.text = o.optString("text", null);
            c.len = o.optInt("len");
            c.createAt = Calendar.getInstance();
            c.createAt.setTimeInMillis(o.optLong("createAt"));
            userIds.add(c.userId);
            userIds.add(c.replyUserId);
            comments.add(c);
        }
        // All users are fetched in one call before any comment is saved.
        UserProtocol.fetchUsers(userIds, false);
        for (Comment c : comments) {
            CommentDao.save(c);
        }
        return comments;
    }
}
