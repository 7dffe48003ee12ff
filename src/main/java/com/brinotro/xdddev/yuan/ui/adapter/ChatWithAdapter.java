/*
 * Backs a two-level contact picker. loadGroupData builds school and class rows, and
 * loadGroupMemberData builds person rows with pinyin. The caller shows either list through
 * updateWithData or updateSortWithData. Both loaders reset mCheckedMap to the selected ids passed
 * in, so checks carry from one level to the next only through that list. setCheckedStatus toggles
 * person rows, and getSelectedPosition maps an index letter to a row.
 */
package com.brinotro.xdddev.yuan.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.School;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.util.HanziToPinyin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 发起聊天的联系人列表：第一层是学校（看教职工）和班级（看家长），第二层是人，可勾选。
 */
public class ChatWithAdapter extends BaseAdapter {

    /** 一行：dataType 1 学校或班级，2 人；学校行的 userId 是学校id，班级行的是班级用户id */
    public static class ChatWithData {
        public String userId;
        public String userName;
        public int dataType;
        /**
         * Set only for school rows; class and person rows keep false.
         */
        public boolean isStaff;
        /**
         * Stays empty for group rows; only person rows fill it, and it drives sorting and letter
         * lookup.
         */
        String pinyin = "";
    }

    /** 勾选的人，按用户id */
    public Map<String, Boolean> mCheckedMap = new ConcurrentHashMap<String, Boolean>();

    private final Context mContext;
    /**
     * Replaced, not copied, by updateWithData.
     */
    private List<ChatWithData> mData = new ArrayList<ChatWithData>();

    public ChatWithAdapter(Context context) {
        mContext = context;
    }

    /**
     * Builds rows but does not display them. School rows come first, then class rows; all are
     * dataType 1 and unsorted.
     */
    public List<ChatWithData> loadGroupData(List<School> schools, List<User> classUsers, List<String> selectedIds) {
        List<ChatWithData> list = new ArrayList<ChatWithData>();
        for (School school : schools) {
            ChatWithData d = new ChatWithData();
            d.userId = school.id;
            d.userName = school.getName();
            d.dataType = 1;
            d.isStaff = true;
            list.add(d);
        }
        for (User user : classUsers) {
            ChatWithData d = new ChatWithData();
            d.userId = user.id;
            d.userName = user.getFullName();
            d.dataType = 1;
            list.add(d);
        }
        // Also replaces the checked set with selectedIds, dropping earlier checks.
        setChecked(selectedIds);
        return list;
    }

    /** 在工作线程里调用 */
    public List<ChatWithData> loadGroupMemberData(List<User> users, List<String> selectedIds) {
        List<ChatWithData> list = new ArrayList<ChatWithData>();
        for (User user : users) {
            ChatWithData d = new ChatWithData();
            d.userId = user.id;
            d.userName = user.getFullName();
            d.dataType = 2;
            // A null name gets empty pinyin, which getSelectedPosition files under '#'.
            d.pinyin = user.getFullName() == null ? "" : HanziToPinyin.getFullTokenLowerString(user.getFullName());
            list.add(d);
        }
        setChecked(selectedIds);
        return list;
    }

    private void setChecked(List<String> selectedIds) {
        // Cleared first so each load starts from exactly the given ids; a null list leaves nothing
        // checked.
        mCheckedMap.clear();
        if (selectedIds != null) {
            for (String id : selectedIds) {
                mCheckedMap.put(id, true);
            }
        }
    }

    public void updateWithData(List<ChatWithData> data) {
        mData = data;
        notifyDataSetChanged();
    }

    /** 按拼音排序后显示 */
    public void updateSortWithData(List<ChatWithData> data) {
        // Sorts the caller's list in place before it becomes mData. Collections.sort is stable, so
        // rows with equal pinyin, such as empty ones, keep their order.
        Collections.sort(data, new Comparator<ChatWithData>() {
            @Override
            public int compare(ChatWithData a, ChatWithData b) {
                return a.pinyin.compareTo(b.pinyin);
            }
        });
        updateWithData(data);
    }

    public void clearAdapter() {
        updateWithData(new ArrayList<ChatWithData>());
    }

    public boolean getItemChecked(String userId) {
        // Only the presence of the key counts; the stored Boolean is never read.
        return mCheckedMap.containsKey(userId);
    }

    /** 点一下人：已勾选的取消；未勾选的在人数（点之前）不足 100 时勾选 */
    public void setCheckedStatus(int position, int membersCount) {
        // getItem returns null for an out-of-range position, so such a tap is ignored.
        ChatWithData d = (ChatWithData) getItem(position);
        if (d == null) {
            return;
        }
        if (mCheckedMap.containsKey(d.userId)) {
            mCheckedMap.remove(d.userId);
        } else if (membersCount < 100) {
            mCheckedMap.put(d.userId, true);
        }
        notifyDataSetChanged();
    }

    /** 拼音以这个字母开头的第一行，'#' 找不以字母开头的；没有时为 -1 */
    public int getSelectedPosition(char letter) {
        for (int i = 0; i < mData.size(); i++) {
            String p = mData.get(i).pinyin;
            // Empty pinyin counts as '#'. Matching is exact, so the letter must be lowercase to
            // meet the lowercased pinyin. For '#', rows whose pinyin starts with any character
            // outside a–z match, for example "3ban" or "".
            char first = p.length() == 0 ? '#' : p.charAt(0);
            if (first == letter || (letter == '#' && (first < 'a' || first > 'z'))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < mData.size() ? mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.chat_with_item, parent, false);
        ChatWithData d = mData.get(position);
        ((TextView) v.findViewById(R.id.chat_with_item_name)).setText(d.userName);
        ImageView icon = (ImageView) v.findViewById(R.id.chat_with_item_icon);
        CheckBox check = (CheckBox) v.findViewById(R.id.chat_with_item_check);
        if (d.dataType == 2) {
            // Person rows load the avatar and set the checkbox from mCheckedMap; group rows hide
            // both and show the arrow instead.
            ImageLoader.loadUserIcon(icon, mContext, UserDao.getUserByID(d.userId));
            icon.setVisibility(View.VISIBLE);
            check.setVisibility(View.VISIBLE);
            check.setChecked(getItemChecked(d.userId));
            v.findViewById(R.id.chat_with_item_arrow).setVisibility(View.GONE);
        } else {
            icon.setVisibility(View.GONE);
            check.setVisibility(View.GONE);
            v.findViewById(R.id.chat_with_item_arrow).setVisibility(View.VISIBLE);
        }
        return v;
    }
}
