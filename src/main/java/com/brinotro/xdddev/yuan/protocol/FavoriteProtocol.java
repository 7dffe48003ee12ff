/*
 * Builds favorite requests in two modes chosen by whether mNoteId is set. In toggle mode it sets
 * or clears one note's favorite at "s/note/{id}/favorite". handleJson saves the returned note and
 * removes any combined ids ending in that note's id from the favorite store. It re-inserts the
 * note's current combined id only when favoriting. In list mode it GETs "s/me/favorites" before a
 * time, saves the notes and records hasMore. A first page (before 0) clears the store before
 * inserting, and later pages append.
 */
package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.StoreMgr;
import com.brinotro.xdddev.yuan.entity.Note;
import com.brinotro.xdddev.yuan.util.MiscUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 收藏、取消收藏一条动态；读我的收藏（按动态时间，新的在前）。结果存入收藏列表。
 */
public class FavoriteProtocol extends JSONProtocol {

    /**
     * A non-null id selects toggle mode in getURL, getParams and handleJson. getFavoritesProtocol
     * leaves it null.
     */
    private String mNoteId;
    private boolean mToSet;
    private long mBefore;
    private boolean mHasMore;

    private FavoriteProtocol() {
    }

    /** toSet 为要达到的状态 */
    public static FavoriteProtocol getFavoriteProtocol(String noteId, boolean toSet) {
        FavoriteProtocol p = new FavoriteProtocol();
        p.mNoteId = noteId;
        p.mToSet = toSet;
        return p;
    }

    /** 我的收藏：before 为 0 时取最新的一页（并替换本地列表），否则取这个时间之前的一页 */
    public static FavoriteProtocol getFavoritesProtocol(long before) {
        FavoriteProtocol p = new FavoriteProtocol();
        // Only list mode sets method here. The toggle factory keeps whatever JSONProtocol starts
        // with.
        p.method = Method.GET;
        p.mBefore = before;
        return p;
    }

    public boolean hasMore() {
        return mHasMore;
    }

    @Override
    protected boolean isGetParamsForPostMethodOnly() {
        return false;
    }

    @Override
    protected String getURL() {
        return XddApp.SYSTEM_HOST + (mNoteId != null ? "s/note/" + mNoteId + "/favorite" : "s/me/favorites");
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        if (mNoteId != null) {
            // Sends the target state, not a flip, so repeating the same request asks for the same
            // result.
            params.put("favorite", mToSet);
        } else {
            params.put("before", mBefore);
        }
    }

    @Override
    protected void handleJson(JSONObject root) throws Exception {
        JSONObject data = root.optJSONObject("data");
        StoreMgr store = StoreMgr.openFavoriteStore();
        if (mNoteId != null) {
            Note note = saveNote(data);
            // 置顶会改变动态的 combinId，按 id 去掉旧的
            for (String old : store.getCombinIds()) {
                if (old.endsWith("_" + note.id)) {
                    store.remove(old);
                }
            }
            // Clearing only removes. Favoriting inserts a combined id built from the note's
            // createAt and id.
            if (mToSet) {
                List<String> one = new ArrayList<String>();
                one.add(MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id));
                store.insert(one);
            }
            return;
        }
        // List mode, where "data" holds notes and hasMore.
        mHasMore = data.optBoolean("hasMore");
        List<String> ids = new ArrayList<String>();
        for (Note note : saveNotes(data.optJSONArray("notes"))) {
            ids.add(MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id));
        }
        // Only the first page clears the store, so older pages add to what the first page put in.
        if (mBefore == 0) {
            for (String old : store.getCombinIds()) {
                store.remove(old);
            }
        }
        store.insert(ids);
    }
}
