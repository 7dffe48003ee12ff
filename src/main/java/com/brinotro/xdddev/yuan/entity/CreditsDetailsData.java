/*
 * One credits entry: points, reason and time in milliseconds.
 */
package com.brinotro.xdddev.yuan.entity;

/**
 * 一条积分记录：得分、原因和时间（毫秒）。
 */
public class CreditsDetailsData {

    public int score;
    public String reason;
    public long time;
}
