/*
 * Builds a single section of the current school's staff with no marker row, storing choices under
 * the key allStaff.
 */
package com.brinotro.xdddev.yuan.ui.adapter;

import android.content.Context;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.dao.UserDao;

/**
 * 本园的教职工，选择存在 "allStaff" 下。
 */
public class ForumAddMembersAdapterStaff extends ForumAddMemberAbstractAdapter {

    public ForumAddMembersAdapterStaff(Context context) {
        super(context);
        mKey = "allStaff";
    }

    @Override
    public int buildSections() {
        clearSections();
        // With no marker, the section is stored in mSections only under the numeric key "0".
        addSection(R.string.forum_add_member_section_staff, null, UserDao.getStaffList(AccountDao.getCurrentSchoolId()));
        return 1;
    }

    @Override
    public boolean isSelectedAll() {
        return allSectionsSelected();
    }
}
