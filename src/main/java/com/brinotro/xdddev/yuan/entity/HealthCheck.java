package com.brinotro.xdddev.yuan.entity;

import java.io.Serializable;

/**
 * 一个学生当天的晨检结果：status 0 健康，1 生病，2 缺勤；detail 为情况说明。
 */
public class HealthCheck implements Serializable {

    public String userId;
    public int status;
    public String detail = "";
}
