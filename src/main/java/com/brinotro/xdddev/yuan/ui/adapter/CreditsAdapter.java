/*
 * Shows a credits ranking whose rows carry a rank, the user's icon and full name, and a score. An
 * arrow is shown on every row or on none, depending on the flag given at construction.
 * loadCreditsData swaps in the caller's list, and getView looks each row's user up by id at bind
 * time.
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
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.Credits;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.system.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 积分榜：名次、头像、名字、积分。能查看积分记录时（管理学校的人）每行带箭头。
 */
public class CreditsAdapter extends BaseAdapter {

    private final Context mContext;
    private final boolean mShowArrow;
    /**
     * After loadCreditsData this is the caller's own list, so later changes by the caller show up
     * on the next refresh; it must not be null because getCount calls size on it.
     */
    private List<Credits> mCredits = new ArrayList<Credits>();

    public CreditsAdapter(Context ctx, boolean isManagingSchool) {
        mContext = ctx;
        mShowArrow = isManagingSchool;
    }

    public void loadCreditsData(List<Credits> credits) {
        mCredits = credits;
    }

    @Override
    public int getCount() {
        return mCredits.size();
    }

    @Override
    public Object getItem(int position) {
        return mCredits.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.credits_item, parent, false);
        }
        Credits credits = mCredits.get(position);
        // The result is used directly for getFullName, so every userId in the list needs a user
        // known to UserDao.
        User user = UserDao.getUserByID(credits.userId);
        ((TextView) convertView.findViewById(R.id.credits_item_rank)).setText(String.valueOf(credits.rank));
        ImageLoader.loadUserIcon((ImageView) convertView.findViewById(R.id.credits_item_icon), mContext, user);
        ((TextView) convertView.findViewById(R.id.credits_item_name)).setText(user.getFullName());
        ((TextView) convertView.findViewById(R.id.credits_item_score)).setText(String.valueOf(credits.score));
        convertView.findViewById(R.id.item_arrow).setVisibility(mShowArrow ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
