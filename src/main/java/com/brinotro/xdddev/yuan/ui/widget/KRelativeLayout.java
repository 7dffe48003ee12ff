/*
 * A RelativeLayout that carries one int index, which a list row sets and a click handler reads
 * back; it stays 0 until setIndex is called.
 */
package com.brinotro.xdddev.yuan.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 记住所在列表行位置的 RelativeLayout，点击处理从中取回行号。
 */
public class KRelativeLayout extends RelativeLayout {

    private int mIndex;

    public KRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }
}
