/*
 * Builds a settings-style row by inflating its own layout into itself and keeping handles to the
 * icon, text, unread badge, arrow and divider. The src and text attributes are read once in the
 * constructor. After that, the setters change each part, and the icon is hidden whenever it has no
 * drawable.
 */
package com.brinotro.xdddev.yuan.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;

/**
 * 设置页式的一行：图标、文字、未读数、箭头、底部分隔线。
 * 在布局里用 android:src 给图标、android:text 给文字。
 */
public class LabelView extends LinearLayout {

    /**
     * Public field; callers set or hide the unread badge through it directly.
     */
    public TextView coverSecretaryUnread;

    private ImageView mIcon;
    private TextView mText;
    private View mArrow;
    private View mDivider;

    public LabelView(Context context) {
        // Passing null attrs means no src or text is read.
        this(context, null);
    }

    public LabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Clickable, so the whole row takes taps.
        setClickable(true);
        inflate(context, R.layout.widget_label_view, this);
        mIcon = (ImageView) findViewById(R.id.widget_label_icon);
        mText = (TextView) findViewById(R.id.widget_label_text);
        coverSecretaryUnread = (TextView) findViewById(R.id.widget_label_unread);
        mArrow = findViewById(R.id.widget_label_arrow);
        mDivider = findViewById(R.id.widget_label_divider);
        if (attrs != null) {
            // 数组须按属性 id 升序：src 在 text 之前
            TypedArray a = context.obtainStyledAttributes(attrs,
                    new int[] { android.R.attr.src, android.R.attr.text });
            // A missing src gives a null drawable, which setIcon turns into a hidden icon.
            setIcon(a.getDrawable(0));
            mText.setText(a.getText(1));
            // The TypedArray has to be recycled after reading.
            a.recycle();
        }
    }

    public void setIcon(int resId) {
        setIcon(getResources().getDrawable(resId));
    }

    public void setIcon(Drawable icon) {
        mIcon.setImageDrawable(icon);
        mIcon.setVisibility(icon != null ? VISIBLE : GONE);
    }

    public ImageView getImageView() {
        // Forces the icon visible, because a row without a src has it hidden and an image loaded
        // into it would otherwise not show.
        mIcon.setVisibility(VISIBLE);
        return mIcon;
    }

    public void setText(CharSequence text) {
        mText.setText(text);
    }

    public void setItemArrowVisibility(boolean visible) {
        mArrow.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setDividerVisible(boolean visible) {
        mDivider.setVisibility(visible ? VISIBLE : GONE);
    }
}
