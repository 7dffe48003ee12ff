package com.brinotro.xdddev.yuan.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 位置或大小变化时通知监听者的 LinearLayout（例如软键盘弹出时底部工具条上移）。
 */
public class LinearLayoutResizeListener extends LinearLayout {

    public interface ParamsChangedListener {
        void onChangedListener(int l, int t, int r, int b);
    }

    private ParamsChangedListener mListener;

    public LinearLayoutResizeListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParamsChangedListener(ParamsChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed && mListener != null) {
            mListener.onChangedListener(l, t, r, b);
        }
    }
}
