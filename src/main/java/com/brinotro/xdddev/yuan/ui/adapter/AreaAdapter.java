/*
 * Holds the areas of one level, as returned by AreaDao, and shows each name in a single-line
 * platform row.
 */
package com.brinotro.xdddev.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.dao.AreaDao;
import com.brinotro.xdddev.yuan.entity.Area;

import java.util.ArrayList;
import java.util.List;

/**
 * 选地区的列表：省份或某个省份的城市。
 */
public class AreaAdapter extends BaseAdapter {

    /**
     * Replaced as a whole by loadData; empty until the first load.
     */
    private List<Area> mAreas = new ArrayList<Area>();

    /** level 0 为省份（parentCode 不用），1 为 parentCode 这个省份的城市 */
    public void loadData(String parentCode, int level) {
        // Any level other than 0 uses parentCode. loadData does not call notifyDataSetChanged, so
        // the caller must refresh the list.
        mAreas = AreaDao.getAreas(level == 0 ? null : parentCode);
    }

    @Override
    public int getCount() {
        return mAreas.size();
    }

    @Override
    public Object getItem(int position) {
        return mAreas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The root of simple_list_item_1 is a TextView, so the row view is cast to it directly.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(mAreas.get(position).name);
        return convertView;
    }
}
