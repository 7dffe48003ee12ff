/*
 * Finds, lists and stores schools, including the branch schools listed under a parent school id.
 */
package com.brinotro.xdddev.yuan.dao;

import com.brinotro.xdddev.yuan.entity.School;

import java.util.List;

/**
 * 当前账号看到的学校。
 */
public class SchoolDao {

    /** 已存的同一所学校（按 id），没有时为 null */
    public static Object getIdentityValue(School school) {
        return StoreMgr.first(School.class, "id=?", school.id);
    }

    /** 没存过时为 null */
    public static School getSchoolByID(String schoolId) {
        return schoolId == null ? null : StoreMgr.first(School.class, "id=?", schoolId);
    }

    /** 主园的各分园；max 为 -1 时全部 */
    public static List<School> getBranchSchools(String parentSchoolId, int max) {
        // A null parent id is queried as an empty string, because a null selection argument cannot
        // be bound.
        List<School> list = StoreMgr.query(School.class, "parentSchoolId=?", parentSchoolId == null ? "" : parentSchoolId);
        // Any negative max returns the whole list; otherwise the result is a subList view, e.g.
        // max 2 on five branches gives the first two.
        return max < 0 || list.size() <= max ? list : list.subList(0, max);
    }

    public static void insert(School school) {
        StoreMgr.insert(school);
    }

    public static void update(School school) {
        StoreMgr.update(school);
    }
}
