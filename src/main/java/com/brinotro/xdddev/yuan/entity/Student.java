/*
 * Links a student's user id to the class and to the dad and mom accounts.
 */
package com.brinotro.xdddev.yuan.entity;

/**
 * 班里的学生，和他的爸爸、妈妈账号。
 */
public class Student extends AbstractUserSpecEntity {

    public String userId;
    public String dadUserId;
    public String momUserId;
    public String classId;
    public String name;
}
