package com.brinotro.xdddev.yuan.dao;

import android.content.ContentValues;

import com.brinotro.xdddev.yuan.entity.User;

/**
 * 用户资料，所有账号共用。
 */
public class UserDao {

    /** 没存过的用户得到一个只有 id 的占位用户，不会是 null */
    public static User getUserByID(String id) {
        return getUserByID(id, true);
    }

    /** placeholder 为 false 时，没存过的用户返回 null */
    public static User getUserByID(String id, boolean placeholder) {
        User user = getUserByIdIfExist(id);
        if (user == null && placeholder) {
            user = new User();
            user.id = id;
            user.name = "";
        }
        return user;
    }

    public static User getUserByIdIfExist(String id) {
        return id == null ? null : StoreMgr.first(User.class, "id=?", id);
    }

    public static void insert(User user) {
        StoreMgr.insert(user);
    }

    /** 按 identity 改写；占位用户没有存过，改写不生效 */
    public static void update(User user) {
        StoreMgr.update(user);
    }

    public static void updateUserName(String userId, String name) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        StoreMgr.update(User.class, cv, "id=?", userId);
    }
}
