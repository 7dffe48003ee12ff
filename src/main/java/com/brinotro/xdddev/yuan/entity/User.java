/*
 * Describes any account, personal or public, and classifies it by the who role code. Static checks
 * test a raw who value, while instance checks also require a personal account (type other than 2).
 */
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

    // 职务 who：0 园长，1 老师，2 管理员，3 班主任，4 保健医生（以上为教职工），5 学生，6 家长
    private static final int WHO_MASTER = 0, WHO_TEACHER = 1, WHO_ADMIN = 2, WHO_FORM_MASTER = 3,
            WHO_DOCTOR = 4, WHO_KID = 5, WHO_PARENT = 6;

    /**
     * Static getters expose the role codes without making the constants public.
     */
    public static int getWhoMaster() {
        return WHO_MASTER;
    }

    public static int getWhoTeacher() {
        return WHO_TEACHER;
    }

    public static int getWhoAdmin() {
        return WHO_ADMIN;
    }

    public static int getWhoFormMaster() {
        return WHO_FORM_MASTER;
    }

    public static int getWhoDoctor() {
        return WHO_DOCTOR;
    }

    public static boolean isMaster(int who) {
        return who == WHO_MASTER;
    }

    public static boolean isTeacher(int who) {
        return who == WHO_TEACHER;
    }

    public static boolean isAdmin(int who) {
        return who == WHO_ADMIN;
    }

    public static boolean isFormMaster(int who) {
        return who == WHO_FORM_MASTER;
    }

    public static boolean isDoctor(int who) {
        return who == WHO_DOCTOR;
    }

    /** 个人账号（不是学校、班级等公共账号） */
    boolean isPerson() {
        // Type 2 public accounts fail every instance role check below, e.g. a class account with
        // who 0 is not a master.
        return type != 2;
    }

    /** 教职工：园长、老师、管理员、班主任、保健医生 */
    public boolean isStaff() {
        // Relies on the staff codes being contiguous, 0 through 4; a new staff role must fall
        // inside that range to count here.
        return isPerson() && who >= WHO_MASTER && who <= WHO_DOCTOR;
    }

    public boolean isKid() {
        return isPerson() && who == WHO_KID;
    }

    public boolean isParent() {
        return isPerson() && who == WHO_PARENT;
    }

    public boolean isMaster() {
        return isPerson() && isMaster(who);
    }

    public boolean isFormMaster() {
        return isPerson() && isFormMaster(who);
    }

    /** 负责着某个班级（或学校）账号 */
    public boolean hasChargeOf() {
        return chargeOf != null && !chargeOf.isEmpty();
    }
}
