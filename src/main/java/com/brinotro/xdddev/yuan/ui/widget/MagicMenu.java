package com.brinotro.xdddev.yuan.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;

/**
 * 竖排的菜单项列表，当前选中项高亮。
 */
public class MagicMenu extends LinearLayout {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public MagicMenu(Context context, String[] items, final OnItemClickListener listener) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundResource(R.color.widget_menu_bg);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < items.length; i++) {
            TextView item = new TextView(context);
            item.setText(items[i]);
            item.setTextSize(16);
            item.setGravity(Gravity.CENTER);
            item.setPadding(pad * 2, pad, pad * 2, pad);
            final int position = i;
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedIndex(position);
                    listener.onItemClick(position);
                }
            });
            addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setSelectedIndex(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(getResources().getColor(
                    i == index ? R.color.widget_accent : R.color.widget_text_dark));
        }
    }
}
