package com.brinotro.xdddev.yuan.dao;

import com.brinotro.xdddev.yuan.entity.School;

/**
 * 当前账号看到的学校。
 */
public class SchoolDao {

    /** 已存的同一所学校（按 id），没有时为 null */
    public static Object getIdentityValue(School school) {
        return StoreMgr.first(School.class, "id=?", school.id);
    }

    public static void insert(School school) {
        StoreMgr.insert(school);
    }

    public static void update(School school) {
        StoreMgr.update(school);
    }
}
