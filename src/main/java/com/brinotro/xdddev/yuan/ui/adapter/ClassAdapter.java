/*
 * Lists the school's classes, read once from ClassDao at construction and leaving out the one
 * whose id equals excludedClassId. Each row shows the class name, passed through
 * EmotionManager.dealContent, and the icon of the user linked to the class. The list is not
 * reloaded afterwards, so a new adapter is needed to show changes.
 */
package com.brinotro.xdddev.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 本园的班级（除去 excludedClassId），构造时从本地读出。
 */
public class ClassAdapter extends BaseAdapter {

    private final List<ClassEntity> mClasses = new ArrayList<ClassEntity>();

    public ClassAdapter(String excludedClassId) {
        for (ClassEntity c : ClassDao.getSchoolClasses(true)) {
            // c.id is the receiver, so a null excludedClassId excludes nothing instead of
            // throwing.
            if (!c.id.equals(excludedClassId)) {
                mClasses.add(c);
            }
        }
    }

    @Override
    public int getCount() {
        return mClasses.size();
    }

    @Override
    public Object getItem(int position) {
        return mClasses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflates with the application context held by XddApp, since no context is stored in
            // this adapter.
            view = LayoutInflater.from(XddApp.context).inflate(R.layout.class_list_item, parent, false);
        }
        ClassEntity c = mClasses.get(position);
        EmotionManager.dealContent((TextView) view.findViewById(R.id.class_item_name), c.getUserName());
        ImageLoader.loadUserIcon((ImageView) view.findViewById(R.id.class_item_icon), XddApp.context,
                UserDao.getUserByID(c.userId));
        return view;
    }
}
