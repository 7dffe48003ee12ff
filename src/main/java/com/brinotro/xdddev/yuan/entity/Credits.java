/*
 * One leaderboard row giving a user's score and rank for a period.
 */
package com.brinotro.xdddev.yuan.entity;

/**
 * 积分榜的一行：老师、班级或家长（userId）在某个时段的积分和名次。
 */
public class Credits extends AbstractUserSpecEntity {

    public String userId;
    public int score;
    /** 名次，从 1 起 */
    public int rank;
}
