/*
 * Grid adapter that pairs texts[i] with icon imgs[i] in my_grid_item cells. The count comes from
 * texts, so imgs needs at least as many entries or getView throws ArrayIndexOutOfBoundsException.
 */
package com.brinotro.xdddev.yuan.newadd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;

/**
 * 发现页的功能格子：第 i 格是图标 imgs[i] 和文字 texts[i]
 */
public class MyGridAdapter extends BaseAdapter {

    private final Context mContext;
    private final String[] texts;
    private final int[] imgs;

    public MyGridAdapter(Context context, String[] texts, int[] imgs) {
        this.mContext = context;
        this.texts = texts;
        this.imgs = imgs;
    }

    @Override
    public int getCount() {
        return texts.length;
    }

    @Override
    public Object getItem(int position) {
        return texts[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled cell is passed in. Both views are set again on every call
        // because a recycled cell still shows its previous position.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.my_grid_item, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.my_grid_image)).setImageResource(imgs[position]);
        ((TextView) convertView.findViewById(R.id.my_grid_text)).setText(texts[position]);
        return convertView;
    }
}
