/*
 * Builds a one-class page with two sections, the teachers in charge and the parents, each led by a
 * select-all marker row; the selection is stored under the class user id passed in.
 */
package com.brinotro.xdddev.yuan.ui.adapter;

import android.content.Context;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;

/**
 * 一个班的老师和家长，选择存在班级用户id下。
 */
public class ForumAddMemberAdapterClassScope extends ForumAddMemberAbstractAdapter {

    public ForumAddMemberAdapterClassScope(Context context, String classUserId) {
        super(context);
        mKey = classUserId;
    }

    @Override
    public int buildSections() {
        clearSections();
        ClassEntity cls = ClassDao.getClassByUserId(mKey);
        // An unknown class leaves the page empty and reports zero sections.
        if (cls == null) {
            return 0;
        }
        addSection(R.string.forum_add_member_section_teachers, "all_teachers", UserDao.getUserInCharge(mKey));
        addSection(R.string.forum_add_member_section_parents, "all_parents", ClassDao.getClassByIdWithParent(cls.id).parents);
        return 2;
    }

    @Override
    public boolean isSelectedAll() {
        return allSectionsSelected();
    }
}
