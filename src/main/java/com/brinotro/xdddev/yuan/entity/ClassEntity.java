/*
 * Describes a class and the public account (userId) that stands for it; getUserName prefers that
 * account's stored name.
 */
package com.brinotro.xdddev.yuan.entity;

import com.brinotro.xdddev.yuan.dao.UserDao;

import java.util.List;

/**
 * 班级。userId 是班级的公共账号。
 */
public class ClassEntity extends AbstractUserSpecEntity {

    public String id;
    public String name;
    public String userId;
    public String schoolId;
    /** 班里的家长，不存库 */
    public transient List<User> parents;

    /** 显示的名字：班级账号的名字，本地没有该账号时用班级名 */
    public String getUserName() {
        User user = UserDao.getUserByIdIfExist(userId);
        // A missing account or a null or empty name, e.g. "", falls back to the class's own name.
        return user != null && user.name != null && user.name.length() > 0 ? user.name : name;
    }
}
