/*
 * Keeps the ordered list of chosen chat partners shown as a row of avatars, ending with one
 * placeholder cell that loadData appends. loadData resets the list, and add, also reached through
 * addData, inserts each new user id just before that last cell and ignores ids already present, so
 * the placeholder stays last. getView shows the placeholder as an empty image and every other cell
 * as the icon of the user looked up by id.
 */
package com.brinotro.xdddev.yuan.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.system.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 发起聊天时已选的人，横排头像；最后总有一个空的占位格（isTemp）。
 */
public class ChatWithSelectedAdapter extends BaseAdapter {

    public static class SelectedData {
        public String userId;
        public boolean isTemp;
    }

    private final Context mContext;
    /**
     * Order matters: after loadData the last element is the placeholder, whose userId is null.
     */
    private final List<SelectedData> mData = new ArrayList<SelectedData>();

    public ChatWithSelectedAdapter(Context context) {
        mContext = context;
    }

    /** users 为 null 时只有占位格 */
    public void loadData(List<User> users) {
        mData.clear();
        if (users != null) {
            for (User user : users) {
                add(user.id);
            }
        }
        // Added even when users is null or empty, so the list is never empty after loadData.
        SelectedData temp = new SelectedData();
        temp.isTemp = true;
        mData.add(temp);
    }

    public void addData(ChatWithAdapter.ChatWithData data) {
        add(data.userId);
    }

    private void add(String userId) {
        for (SelectedData d : mData) {
            // Calling equals on the incoming id means the placeholder's null userId never matches;
            // duplicates are dropped silently.
            if (userId.equals(d.userId)) {
                return;
            }
        }
        SelectedData d = new SelectedData();
        // size() - 1 is the placeholder's index, e.g. with [A, temp] the new entry goes to index
        // 1, giving [A, new, temp]; the max with 0 keeps the index valid when the list is still
        // empty before loadData, where -1 would throw.
        d.userId = userId;
        // 占位格之前
        mData.add(Math.max(mData.size() - 1, 0), d);
    }

    public void removeDataByUserId(String userId) {
        for (int i = 0; i < mData.size(); i++) {
            if (userId.equals(mData.get(i).userId)) {
                mData.remove(i);
                return;
            }
        }
    }

    public void removeDataByPosition(int position) {
        mData.remove(position);
    }

    /** 已选的人，不含占位格 */
    public List<SelectedData> getAllUserData() {
        // A new list is returned, but its entries are the same objects the adapter holds.
        List<SelectedData> list = new ArrayList<SelectedData>();
        for (SelectedData d : mData) {
            if (!d.isTemp) {
                list.add(d);
            }
        }
        return list;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView v = (ImageView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.chat_with_selected_item, parent, false));
        SelectedData d = mData.get(position);
        if (d.isTemp) {
            v.setImageDrawable(null);
        } else {
            ImageLoader.loadUserIcon(v, mContext, UserDao.getUserByID(d.userId));
        }
        return v;
    }
}
