/*
 * Scroller that ignores any requested duration and uses mScrollDuration, 250 ms unless changed.
 * initViewPagerScroll installs it into a ViewPager by reflection.
 */
package com.brinotro.xdddev.yuan.newadd.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * 替换 ViewPager 的 Scroller，使翻页按固定时长滑动
 */
public class ViewPagerScroller extends Scroller {

    private int mScrollDuration = 250;

    public ViewPagerScroller(Context context) {
        super(context);
    }

    /**
     * Affects only scrolls started after the call.
     */
    public void setScrollDuration(int duration) {
        mScrollDuration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // Both startScroll overloads replace the caller's duration, so ViewPager's own speed-based
        // durations have no effect.
        super.startScroll(startX, startY, dx, dy, mScrollDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, mScrollDuration);
    }

    /** ViewPager 的 mScroller 是私有字段，只能反射替换；失败时保留原来的滑动 */
    public void initViewPagerScroll(ViewPager viewPager) {
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(viewPager, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
