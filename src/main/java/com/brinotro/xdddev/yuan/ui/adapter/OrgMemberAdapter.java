/*
 * Backs a list of organisation members, each row a display name with an avatar. Callers fill it
 * either with ready-made UserItem rows for students, or with User objects for teachers, which get
 * wrapped with each user's full name. Both setters only swap the backing list, so the caller has
 * to ask the list to redraw. getView reuses recycled rows and passes the name through
 * EmotionManager so that emotion codes show as images.
 */
package com.brinotro.xdddev.yuan.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 组织成员列表：班里的学生（显示学生名），或老师（显示用户名）。
 */
public class OrgMemberAdapter extends BaseAdapter {

    /** 学生及其用户；用户可能为 null */
    public static class UserItem {
        public User user;
        public String name;

        public UserItem(User user, String name) {
            this.user = user;
            this.name = name;
        }
    }

    private final Context mContext;
    /**
     * Starts empty, so getCount is zero before either setter runs.
     */
    private List<UserItem> mItems = new ArrayList<UserItem>();

    public OrgMemberAdapter(Context context) {
        mContext = context;
    }

    public void setStudentItems(List<UserItem> items) {
        // Keeps the caller's list itself rather than a copy, so later changes to that list show up
        // on the next redraw.
        mItems = items;
    }

    public void setTeacherItems(List<User> users) {
        mItems = new ArrayList<UserItem>();
        for (User u : users) {
            // A user whose getFullName is null gets a row with empty text, because dealContent
            // turns null into an empty string.
            mItems.add(new UserItem(u, u.getFullName()));
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public UserItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.class_list_item, parent, false);
        }
        UserItem item = mItems.get(position);
        EmotionManager.dealContent((TextView) view.findViewById(R.id.class_item_name), item.name);
        ImageView icon = (ImageView) view.findViewById(R.id.class_item_icon);
        if (item.user != null) {
            ImageLoader.loadUserIcon(icon, mContext, item.user);
        } else {
            // This branch is needed because a recycled row would otherwise keep the previous
            // member's avatar.
            icon.setImageResource(R.drawable.user_icon_default);
        }
        return view;
    }
}
