/*
 * Reuses CreditsAdapter as is and only fixes its second constructor argument to false.
 */
package com.brinotro.xdddev.yuan.ui.adapter;

import android.content.Context;

/**
 * 一个班家长的积分榜，行的样子与老师、班级积分榜相同，不带箭头。
 */
public class ParentsCreditsAdapter extends CreditsAdapter {

    public ParentsCreditsAdapter(Context ctx) {
        super(ctx, false);
    }
}
