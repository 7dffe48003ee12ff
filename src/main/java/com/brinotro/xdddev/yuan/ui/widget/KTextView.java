/*
 * A plain TextView subclass with only the attribute constructor and no added behaviour.
 */
package com.brinotro.xdddev.yuan.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class KTextView extends TextView {

    public KTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
