/*
 * Keeps a single local copy of the credits table.
 */
package com.brinotro.xdddev.yuan.dao;

import com.brinotro.xdddev.yuan.entity.Credits;

import java.util.List;

/**
 * 最近取到的一张积分榜（当前账号），按名次顺序。
 */
public class CreditsDao {

    public static List<Credits> getAllCredits() {
        return StoreMgr.query(Credits.class, null);
    }

    /** 换成新取到的积分榜 */
    public static void replaceAll(List<Credits> credits) {
        // Deletes every row first, so the store then holds only the new list, in insertion order;
        // an empty list leaves it empty.
        StoreMgr.delete(Credits.class, null);
        for (Credits c : credits) {
            StoreMgr.insert(c);
        }
    }
}
