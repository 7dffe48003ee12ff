/*
 * Lists visitors or people who liked something, as an avatar and a name, resolving each visitor's
 * user id through UserDao at draw time. loadVisitors copies the given list into its own and
 * replaces the previous contents; nothing here asks the list to redraw.
 */
package com.brinotro.xdddev.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.protocol.VisitorProtocol;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.ui.activity.VisitorActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 浏览者或赞过的人：头像和名字。
 */
public class VisitorAdapter extends BaseAdapter {

    private final VisitorActivity mActivity;
    private final List<VisitorProtocol.Visitor> mVisitors = new ArrayList<VisitorProtocol.Visitor>();

    public VisitorAdapter(VisitorActivity activity) {
        mActivity = activity;
    }

    public void loadVisitors(List<VisitorProtocol.Visitor> visitors) {
        mVisitors.clear();
        mVisitors.addAll(visitors);
    }

    @Override
    public int getCount() {
        return mVisitors.size();
    }

    @Override
    public VisitorProtocol.Visitor getItem(int position) {
        // Positions past the end give null instead of throwing.
        return position < mVisitors.size() ? mVisitors.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(mActivity).inflate(R.layout.visitor_item, parent, false);
        // The lookup may find no stored user; the row then shows the default avatar and no name.
        User user = UserDao.getUserByIdIfExist(mVisitors.get(position).userId);
        ImageView icon = (ImageView) view.findViewById(R.id.visitor_icon);
        TextView name = (TextView) view.findViewById(R.id.visitor_name);
        if (user != null) {
            ImageLoader.loadUserIcon(icon, mActivity, user);
            name.setText(user.getFullName());
        } else {
            icon.setImageResource(R.drawable.user_icon_default);
            // Both fields are reset here because a recycled row would otherwise keep the previous
            // visitor's avatar and name.
            name.setText(null);
        }
        return view;
    }
}
