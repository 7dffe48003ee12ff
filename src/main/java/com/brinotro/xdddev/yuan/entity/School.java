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
}
