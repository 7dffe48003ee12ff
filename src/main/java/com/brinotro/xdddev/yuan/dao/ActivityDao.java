/*
 * Reads the SMS-limit events from the local store and picks the newest one.
 */
package com.brinotro.xdddev.yuan.dao;

import com.brinotro.xdddev.yuan.entity.ActivityEntity;

import java.util.List;

/**
 * 当前账号收到的事件。
 */
public class ActivityDao {

    /** 最近一次“短信条数已用完”，没有时为 null */
    public static ActivityEntity getLatestSmsLimitObj() {
        List<ActivityEntity> list = StoreMgr.query(ActivityEntity.class, "type=?",
                String.valueOf(ActivityEntity.TYPE_SMS_LIMIT));
        ActivityEntity latest = null;
        for (ActivityEntity a : list) {
            // after is strict, so when two events share a time the first one found is kept; an
            // empty list returns null.
            if (latest == null || a.createAt.after(latest.createAt)) {
                latest = a;
            }
        }
        return latest;
    }
}
