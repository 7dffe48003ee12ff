/*
 * Lists whole groups for the school: staff, all classes, and each class by its user id. Unlike the
 * section pages, a row counts as checked when its key is present in the selection at all. Toggling
 * adds the key with an empty list, meaning the whole group, or removes it.
 */
package com.brinotro.xdddev.yuan.ui.adapter;

import android.content.Context;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 全园：教职工一行、所有班级一行、每班一行。勾选一行即整组加入；点教职工、班级行进入下一级挑人。
 */
public class ForumAddMemberAdapterSchoolScope extends ForumAddMemberAbstractAdapter {

    public ForumAddMemberAdapterSchoolScope(Context context) {
        super(context);
    }

    @Override
    public int buildSections() {
        mItems.clear();
        mItems.add(new Item(null, mContext.getString(R.string.forum_add_member_section_staff), true, false));
        mItems.add(new Item("allStaff", mContext.getString(R.string.forum_members_add_all_staffs), false, true));
        List<ClassEntity> classes = ClassDao.getSchoolClasses(true);
        // With no classes only the staff section is built, so 1 is returned.
        if (classes.isEmpty()) {
            return 1;
        }
        mItems.add(new Item(null, mContext.getString(R.string.forum_add_member_section_class), true, false));
        mItems.add(new Item("allClass", mContext.getString(R.string.forum_members_add_all_classes), false, false));
        for (ClassEntity cls : classes) {
            mItems.add(new Item(cls.userId, cls.getUserName(), false, true));
        }
        return 2;
    }

    /** 整组或挑了人的组都算勾上 */
    @Override
    protected boolean isChecked(Item item) {
        return mSelected.containsKey((String) item.getId());
    }

    @Override
    protected void toggle(Item item) {
        String id = (String) item.getId();
        // Removing the key also drops any people picked for that group on the lower page.
        setSelection(id, mSelected.containsKey(id) ? null : new ArrayList<String>());
    }
}
