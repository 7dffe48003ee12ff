/*
 * Describes a school, its public account and location, and holds bitmasks that decide which roles
 * may view each credits leaderboard.
 */
package com.brinotro.xdddev.yuan.entity;

/**
 * 幼儿园。userId 是学校的公共账号，master 是园长的用户id。
 */
public class School extends AbstractUserSpecEntity {

    public String id;
    public String name;
    public String abbrName;
    public String userId;
    public String master;
    /** 学校公共账号的名字 */
    public String memo;
    public String parentSchoolId;
    public String area;
    public Double longtitude;
    public Double latitude;
    public String desc;
    public String addr;
    public String tel;
    public String mobile;
    public String contact;
    public String url;
    /** 哪些职务可以看老师、班级、家长积分榜：按位，第 who 位为 1 表示可以 */
    public int teacherCreditsViewers;
    /**
     * Same bit layout as teacherCreditsViewers.
     */
    public int classCreditsViewers;
    public int parentsCreditsViewers;

    public String getName() {
        return name;
    }

    /** 连锁园里的一所（有主园） */
    public boolean isHqSchool() {
        // Any non-empty parentSchoolId counts, so "" is treated like null.
        return parentSchoolId != null && parentSchoolId.length() > 0;
    }

    public boolean canViewTeacherCredits(int who) {
        // Tests bit who of the mask, e.g. 5 (binary 101) allows who 0 and 2 but not 1.
        return (teacherCreditsViewers & (1 << who)) != 0;
    }

    public boolean canViewClassCredits(int who) {
        return (classCreditsViewers & (1 << who)) != 0;
    }

    public boolean canViewParentsCredits(int who) {
        return (parentsCreditsViewers & (1 << who)) != 0;
    }
}
