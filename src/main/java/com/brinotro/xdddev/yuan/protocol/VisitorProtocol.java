/*
 * Lists one page of the users who viewed or liked a note. mType decides both the URL suffix and
 * the type stamped on each Visitor. After parsing, the listed ids go to UserProtocol.fetchUsers,
 * so users not yet stored are requested from within handleJson.
 */
package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.XddApp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一条动态的浏览者或赞过的人，每页 100 人，page 从 0 开始。
 */
public class VisitorProtocol extends JSONProtocol {

    /** 浏览者、赞过的人（与本地退回时的类型相同） */
    private static final int TYPE_VISITOR = -1, TYPE_LIKER = 4;

    /**
     * Each entry is one listed user, and type records which list it came from.
     */
    public static class Visitor {
        public String userId;
        public int type;

        public Visitor(String userId, int type) {
            this.userId = userId;
            this.type = type;
        }
    }

    private final String mNoteId;
    private final int mPage;
    /**
     * This holds either TYPE_VISITOR or TYPE_LIKER.
     */
    private final int mType;
    private final List<Visitor> mVisitors = new ArrayList<Visitor>();
    private boolean mHasNextPage;

    private VisitorProtocol(String noteId, int page, int type) {
        mNoteId = noteId;
        mPage = page;
        mType = type;
        this.method = Method.GET;
    }

    public static VisitorProtocol getVisitorProtocol(String noteId, int page) {
        return new VisitorProtocol(noteId, page, TYPE_VISITOR);
    }

    public static VisitorProtocol getLikedProtocol(String noteId, int page) {
        return new VisitorProtocol(noteId, page, TYPE_LIKER);
    }

    public List<Visitor> getVisitors() {
        return mVisitors;
    }

    public boolean hasNextPage() {
        return mHasNextPage;
    }

    @Override
    protected boolean isGetParamsForPostMethodOnly() {
        return false;
    }

    @Override
    protected String getURL() {
        // For example, the likers of note "n1" are at SYSTEM_HOST + "s/note/n1/likers";
        // TYPE_VISITOR gets "/visitors".
        return XddApp.SYSTEM_HOST + "s/note/" + mNoteId + (mType == TYPE_LIKER ? "/likers" : "/visitors");
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        // The page number is zero-based.
        params.put("page", mPage);
    }

    @Override
    protected void handleJson(JSONObject root) throws Exception {
        JSONObject data = root.getJSONObject("data");
        // Both data and users are required, and either one missing fails the parse.
        JSONArray users = data.getJSONArray("users");
        // This is a set, so an id listed twice is passed to fetchUsers once, though it still
        // appears twice in mVisitors.
        Set<String> ids = new HashSet<String>();
        for (int i = 0; i < users.length(); i++) {
            mVisitors.add(new Visitor(users.getString(i), mType));
            ids.add(users.getString(i));
        }
        mHasNextPage = data.optBoolean("hasMore");
        // refresh is false, so only users not yet stored are requested; when none are missing, no
        // request is made.
        UserProtocol.fetchUsers(ids, false);
    }
}
