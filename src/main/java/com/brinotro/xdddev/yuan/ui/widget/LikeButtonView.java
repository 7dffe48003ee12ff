package com.brinotro.xdddev.yuan.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brinotro.xdddev.yuan.R;

/**
 * 赞的按钮：赞过和没赞过两种图。
 */
public class LikeButtonView extends ImageView {

    public LikeButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImage(false);
    }

    public void setImage(boolean liked) {
        setImageResource(liked ? R.drawable.note_like_on : R.drawable.note_like_off);
    }

    /** 点击后立即切换，带一点缩放 */
    public void setCheck(boolean liked) {
        setImage(liked);
        setScaleX(0.8f);
        setScaleY(0.8f);
        animate().scaleX(1f).scaleY(1f).setDuration(150).start();
    }
}
