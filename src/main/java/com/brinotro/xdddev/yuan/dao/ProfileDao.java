/*
 * Reads and saves profiles by id; the current profile is found through the current account's
 * userid.
 */
package com.brinotro.xdddev.yuan.dao;

import com.brinotro.xdddev.yuan.entity.Account;
import com.brinotro.xdddev.yuan.entity.Profile;

/**
 * 当前账号的个人资料。
 */
public class ProfileDao {

    /** 当前账号的资料，未登录或还没取到时为 null */
    public static Profile getCurrent() {
        Account current = AccountDao.getCurrent();
        // When there is no current account, no lookup runs and the result is null.
        return current == null ? null : StoreMgr.first(Profile.class, "id=?", current.userid);
    }

    /** 按 id 存入或改写 */
    public static void save(Profile profile) {
        StoreMgr.save(profile, StoreMgr.first(Profile.class, "id=?", profile.id));
    }
}
