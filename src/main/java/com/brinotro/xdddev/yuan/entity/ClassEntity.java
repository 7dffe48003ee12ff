package com.brinotro.xdddev.yuan.entity;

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
}
