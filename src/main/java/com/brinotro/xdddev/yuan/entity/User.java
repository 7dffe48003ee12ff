package com.brinotro.xdddev.yuan.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户：老师、家长、学生，也包括学校、班级这样的公共账号（type 2）。
 */
public class User extends AbstractEntity {

    public String id;
    public String name;
    public String icon;
    public String cover;
    /** 0 未设置，1 女，2 男 */
    public int gender;
    /** 2 表示学校、班级等公共账号 */
    public int type;
    public int orgType;
    /** 职务 */
    public int who;
    public String schoolId;
    public String topOrgUserId;
    public String clsUserId;
    /** 负责的班级（班级用户id） */
    public List<String> chargeOf = new ArrayList<String>();
    public String dadUserId;
    public String momUserId;
    public String mobile;
    public String extMobile;
    public String doudouNo;
    public String initialPasswd;

    public String getFullName() {
        return name;
    }
}
