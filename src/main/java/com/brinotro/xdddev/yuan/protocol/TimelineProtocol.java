/*
 * Loads one page of a user's notes with a GET request that carries before and count. The returned
 * notes are saved through saveNotes, and a combined time-and-id key for each is inserted into the
 * given StoreMgr. After a run, hasMore reports the server's hasMore flag.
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
 * 一个用户（个人、班级、学校）主页的动态，新的在前，一页 20 条；存入 store 列表。
 */
public class TimelineProtocol extends JSONProtocol {

    /**
     * This is sent as the count parameter.
     */
    public static final int PAGE_SIZE = 20;

    private final String mUserId;
    private final long mBefore;
    private final StoreMgr mStore;
    private boolean mHasMore;

    /** before 为 0 时取最新的一页 */
    public TimelineProtocol(String userId, long before, StoreMgr store) {
        mUserId = userId;
        mBefore = before;
        mStore = store;
        this.method = Method.GET;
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
        return XddApp.SYSTEM_HOST + "s/user/" + mUserId + "/notes";
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        // before is passed unchanged, so 0 asks for the newest page.
        params.put("before", mBefore);
        params.put("count", PAGE_SIZE);
    }

    @Override
    protected void handleJson(JSONObject root) throws Exception {
        JSONObject data = root.getJSONObject("data");
        // optBoolean gives false when the flag is absent, which ends paging.
        mHasMore = data.optBoolean("hasMore");
        List<String> ids = new ArrayList<String>();
        for (Note note : saveNotes(data.optJSONArray("notes"))) {
            // Each key pairs the note's creation time in milliseconds with its id through
            // MiscUtils.getCombinId; the keys follow the order saveNotes returns.
            ids.add(MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id));
        }
        mStore.insert(ids);
    }
}
