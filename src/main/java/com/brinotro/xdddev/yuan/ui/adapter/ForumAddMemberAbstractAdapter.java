/*
 * Stores the forum member selection as a map from group key to chosen ids, and implements checking
 * and toggling for pages that list one group's people in sections stored under mKey. Subclasses
 * build those pages in buildSections by calling clearSections and then addSection once per
 * section. mSections maps each section's marker id, if any, and a numeric key to that section's
 * ids. This lets a marker toggle select or clear its whole section, and unselecting one person
 * also drops the marker of any section that holds them.
 */
package com.brinotro.xdddev.yuan.ui.adapter;

import android.content.Context;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.entity.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选论坛成员的列表。选择按组存：键为 "allStaff"（教职工）、"allClass"（所有班级）或班级用户id，
 * 值为选中的用户id（可含 "all_parents"、"all_teachers" 标记），空列表表示整组。
 */
public abstract class ForumAddMemberAbstractAdapter extends AbstractSectionSelectAdapter {

    protected final HashMap<String, List<String>> mSelected = new HashMap<String, List<String>>();

    protected ForumAddMemberAbstractAdapter(Context context) {
        super(context);
    }

    public void setSelection(Map<String, List<String>> selection) {
        mSelected.clear();
        if (selection != null) {
            for (Map.Entry<String, List<String>> e : selection.entrySet()) {
                setSelection(e.getKey(), e.getValue());
            }
        }
    }

    /** ids 为 null 时这一组不选 */
    public void setSelection(String key, List<String> ids) {
        if (ids == null) {
            mSelected.remove(key);
        } else {
            // Stores a copy, so later edits to the caller's list do not change the selection.
            mSelected.put(key, new ArrayList<String>(ids));
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, List<String>> getSelected() {
        return mSelected;
    }

    /** 这一级的人是否全选了 */
    public boolean isSelectedAll() {
        return false;
    }

    // ---- 班级、教职工页：一组人，选择存在 mKey 下；标记行（marker）勾上即选中这一段的所有人

    protected String mKey;
    private final Map<String, List<String>> mSections = new HashMap<String, List<String>>();

    /** 加一段：标题、可选的标记行、每人一行 */
    protected void addSection(int titleRes, String marker, List<User> users) {
        mItems.add(new Item(null, mContext.getString(titleRes), true, false));
        List<String> ids = new ArrayList<String>();
        if (marker != null) {
            mItems.add(new Item(marker, mContext.getString(R.string.forum_add_member_select_all), false, false));
            mSections.put(marker, ids);
        }
        for (User user : users) {
            ids.add(user.id);
            mItems.add(new Item(user.id, user.getFullName(), false, false));
        }
        // The numeric key is the map size at this point, e.g. a first section with a marker has
        // already raised the size to 1, so its ids are also stored under "1"; both keys share the
        // same list object.
        mSections.put(String.valueOf(mSections.size()), ids);
    }

    protected void clearSections() {
        mItems.clear();
        mSections.clear();
    }

    @Override
    protected boolean isChecked(Item item) {
        List<String> list = mSelected.get(mKey);
        return list != null && list.contains((String) item.getId());
    }

    @Override
    protected void toggle(Item item) {
        String id = (String) item.getId();
        List<String> list = mSelected.get(mKey);
        if (list == null) {
            mSelected.put(mKey, list = new ArrayList<String>());
        }
        boolean on = !list.contains(id);
        if (mSections.containsKey(id)) {
            // The section's ids are removed first, so selecting again does not add them twice.
            list.removeAll(mSections.get(id));
            if (on) {
                list.addAll(mSections.get(id));
            }
        } else if (!on) {
            // 有人不选了，那一段就不再是全选
            for (Map.Entry<String, List<String>> e : mSections.entrySet()) {
                if (e.getValue().contains(id)) {
                    // Both keys of that section are removed from the list; removing a key that is
                    // not there does nothing.
                    list.remove(e.getKey());
                }
            }
        }
        // Removed and then re-added when on, so the id appears at most once and sits at the end.
        list.remove(id);
        if (on) {
            list.add(id);
        }
    }

    /** 这一页所有人都选了（至少有一人） */
    protected boolean allSectionsSelected() {
        List<String> list = mSelected.get(mKey);
        boolean any = false;
        for (List<String> ids : mSections.values()) {
            // any records whether some section has people, so a page of only empty sections
            // reports false.
            any |= !ids.isEmpty();
            if (list == null || !list.containsAll(ids)) {
                return false;
            }
        }
        return any;
    }
}
