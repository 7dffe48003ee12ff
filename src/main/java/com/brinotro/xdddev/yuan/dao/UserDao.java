/*
 * Reads and writes User rows, and builds the lists of staff, school members and those in charge of
 * a class, grade or school from them. getUserByID fills in a placeholder for unknown ids so
 * callers can always read a name, while getUserByIdIfExist and getUserListByIds leave unknown
 * users out. The school lookups start from the current account's school id and filter the queried
 * users in memory.
 */
package com.brinotro.xdddev.yuan.dao;

import android.content.ContentValues;

import com.brinotro.xdddev.yuan.entity.User;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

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
            // The empty name keeps getUserNameById from returning null for unknown users.
            user.name = "";
        }
        return user;
    }

    public static User getUserByIdIfExist(String id) {
        // A null id returns null without running a query.
        return id == null ? null : StoreMgr.first(User.class, "id=?", id);
    }

    public static void insert(User user) {
        StoreMgr.insert(user);
    }

    /** 按 id 存入或改写 */
    public static void save(User user) {
        // The stored user is looked up by id, so an existing row is rewritten under its identity
        // instead of being duplicated.
        StoreMgr.save(user, getUserByIdIfExist(user.id));
    }

    /** 按 identity 改写；占位用户没有存过，改写不生效 */
    public static void update(User user) {
        StoreMgr.update(user);
    }

    /** 名字；没存过的用户为 "" */
    public static String getUserNameById(String id) {
        return getUserByID(id).name;
    }

    /** 本地已有的这些用户，按 ids 的顺序 */
    public static List<User> getUserListByIds(List<String> ids) {
        List<User> list = new ArrayList<User>();
        // Ids with no stored user are skipped, so the result can be shorter than ids.
        for (String id : ids) {
            User user = getUserByIdIfExist(id);
            if (user != null) {
                list.add(user);
            }
        }
        return list;
    }

    /** 这所学校的教职工 */
    public static List<User> getStaffList(String schoolId) {
        List<User> staff = new ArrayList<User>();
        // A null school id becomes an empty string so it can be bound; isStaff then filters the
        // rows in memory.
        for (User user : StoreMgr.query(User.class, "schoolId=?", schoolId == null ? "" : schoolId)) {
            if (user.isStaff()) {
                staff.add(user);
            }
        }
        return staff;
    }

    /** 当前学校的教职工 */
    public static List<User> getTeacherInSchool() {
        return getStaffList(AccountDao.getCurrentSchoolId());
    }

    /** 当前学校的个人用户（教职工、学生、家长） */
    public static List<User> getUserInSchool() {
        List<User> list = new ArrayList<User>();
        String schoolId = AccountDao.getCurrentSchoolId();
        for (User user : StoreMgr.query(User.class, "schoolId=?", schoolId == null ? "" : schoolId)) {
            // Rows with type 2 are left out, and every other type is kept.
            if (user.type != 2) {
                list.add(user);
            }
        }
        return list;
    }

    /** 当前学校里负责这个班级（或学校）账号的教职工 */
    public static List<User> getUserInCharge(String orgUserId) {
        List<User> list = new ArrayList<User>();
        for (User user : getTeacherInSchool()) {
            // contains looks for the exact id in the list; a null chargeOf counts as being in
            // charge of nothing.
            if (user.chargeOf != null && user.chargeOf.contains(orgUserId)) {
                list.add(user);
            }
        }
        return list;
    }

    /** 年级的老师：负责这个年级账号的教职工 */
    public static List<User> getUsersInGrade(String gradeUserId) {
        return getUserInCharge(gradeUserId);
    }

    /** 改写用户负责的班级（班级账号 id） */
    public static void updateUserChargeOf(String userId, ArrayList<String> classUserIds) {
        ContentValues cv = new ContentValues();
        // Written as a JSON array string, the same form values() uses for list fields, so read()
        // can parse it back.
        cv.put("chargeOf", new JSONArray(classUserIds).toString());
        StoreMgr.update(User.class, cv, "id=?", userId);
    }

    public static void updateUserName(String userId, String name) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        StoreMgr.update(User.class, cv, "id=?", userId);
    }

    public static void deleteUserById(String id) {
        StoreMgr.delete(User.class, "id=?", id);
    }
}
