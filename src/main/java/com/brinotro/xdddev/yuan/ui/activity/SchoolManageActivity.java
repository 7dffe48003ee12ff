/*
 * Builds the school management menu from rows in the layout, binding each row to a launcher for a
 * child screen. The current profile, loaded first, decides which staff rows appear and whether the
 * staff screen opens at all. Several class rows share MasterClassManageActivity and differ only by
 * an Int extra. curTitle, set in onCreate, is forwarded as the title to most child screens.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.dao.SchoolDao;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.entity.School;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

public class SchoolManageActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * Current profile, loaded in onCreate before the menu is built; createStaffMenu and the staff
     * and profile launchers dereference it, so it must be set first.
     */
    private Profile mProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.school_manage_activity);
        // Views are wired only when mInitViewFail is false; otherwise the screen stays with no
        // menu bound.
        if (!mInitViewFail) {

            mProfile = ProfileDao.getCurrent();
            // curTitle is set here because each launcher that uses startActivityWithTitle passes
            // it on to the child screen.
            curTitle = getString(R.string.menu_school_manage);
            TitleActionBar mTitleActionBar = (TitleActionBar) findViewById(R.id.school_manage_title);
            mTitleActionBar.setTitleActionBarListener(this);
            mTitleActionBar.setTitleActionBar(3, preTitle, preTitlePicId, curTitle, null);
            setSchoolManagerMenu();
        }

    }

    /**
     * The class rows all open MasterClassManageActivity with manage types 0 (view activity), 1
     * (manage students), 2 (set teacher), 3 (promote) and 5 (modify); create class goes to
     * AddClassActivity instead.
     */
    private void setSchoolManagerMenu() {
        setMenu(R.id.school_manage_setting_school_item, R.string.common_school_profile, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startSettingProfileActivity();
            }
        });

        setMenu(R.id.chat_setting, R.string.settings_chat, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startChatSettingActivity();
            }
        });

        createStaffMenu();
        setMenu(R.id.view_class_active_item, R.string.view_parent_active_item, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startClassManageActivity(0);
            }
        });
        setMenu(R.id.manage_student_item, R.string.common_manager_class, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startClassManageActivity(1);
            }
        });
        setMenu(R.id.set_teacher_item, R.string.common_set_teacher_class, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startClassManageActivity(2);
            }
        });
        setMenu(R.id.create_class_item, R.string.common_create_class, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startAddClassActivity();
            }
        });
        setMenu(R.id.promote_class_item, R.string.common_promote_class, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startClassManageActivity(3);
            }
        });
        setMenu(R.id.modified_class_item, R.string.common_modified_class, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startClassManageActivity(5);
            }
        });
    }

    private void createStaffMenu() {
        // HQ managers get a visible header and two staff rows, one for the parent school and one
        // for their own school; every other profile gets a single generic staff row.
        if (mProfile.isManagingHq()) {
            TextView textView = (TextView) findViewById(R.id.tv_school_manage_staff);
            textView.setVisibility(View.VISIBLE);
            View view = findViewById(R.id.hq_staff_manage_item_layout);
            view.setVisibility(View.VISIBLE);
            // The parent row label is the abbreviation if non-empty, else the full name. It falls
            // back to the generic staff string when schoolId is null or SchoolDao has no such
            // school. Example: name "North Campus" with abbrName "" gives "North Campus".
            if (mProfile.schoolId != null) {
                School parentSchool = SchoolDao.getSchoolByID(mProfile.schoolId);
                if (parentSchool != null) {
                    String parentSchoolName = parentSchool.name;
                    if (parentSchool.abbrName != null && parentSchool.abbrName.length() > 0) {
                        parentSchoolName = parentSchool.abbrName;
                    }
                    setMenu(R.id.hq_staff_manage_item, parentSchoolName, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            startStaffManageActivity(true);
                        }
                    });
                } else {
                    setMenu(R.id.hq_staff_manage_item, R.string.menu_staff_manage, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            startStaffManageActivity(true);
                        }
                    });
                }

            } else {
                setMenu(R.id.hq_staff_manage_item, R.string.menu_staff_manage, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startStaffManageActivity(true);
                    }
                });
            }
            // The own-school row uses getSchool() rather than schoolId, and falls back to the same
            // generic label when that returns null.
            School school = mProfile.getSchool();
            if (school != null) {
                String schoolName = school.name;
                // For the own-school row, the abbreviation is used only when it is non-empty.
                if (school.abbrName != null && school.abbrName.length() > 0) {
                    schoolName = school.abbrName;
                }
                setMenu(R.id.normal_staff_manage_item, schoolName, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startStaffManageActivity(false);
                    }
                });
            } else {
                setMenu(R.id.normal_staff_manage_item, R.string.menu_staff_manage, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startStaffManageActivity(false);
                    }
                });
            }

        } else {
            // Only the plain staff row layout is made visible on this branch; the HQ header and
            // rows keep the visibility set by the layout.
            View view = findViewById(R.id.staff_manage_item_layout);
            view.setVisibility(View.VISIBLE);
            setMenu(R.id.staff_manage_item, R.string.menu_staff_manage, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startStaffManageActivity(false);
                }
            });
        }
    }

    /**
     * Binds one row: the label goes on its select_tv child, the click listener on the whole row,
     * and the arrow is shown. Every row passed in must contain select_tv and item_arrow, or the
     * lookups fail.
     */
    private void setMenu(int layoutId, int textId, View.OnClickListener onClickListener) {
        View view = findViewById(layoutId);
        TextView textView = (TextView) view.findViewById(R.id.select_tv);
        textView.setText(textId);
        view.setOnClickListener(onClickListener);
        ((ImageView) view.findViewById(R.id.item_arrow)).setVisibility(View.VISIBLE);
    }

    /**
     * Same as the resource overload, but it takes a ready string; it is used for school names that
     * come from data.
     */
    private void setMenu(int layoutId, String text, View.OnClickListener onClickListener) {
        View view = findViewById(layoutId);
        TextView textView = (TextView) view.findViewById(R.id.select_tv);
        textView.setText(text);
        view.setOnClickListener(onClickListener);
        ((ImageView) view.findViewById(R.id.item_arrow)).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton button) {
        switch (button) {
        case LEFT:
            finish();
            break;

        default:
            break;
        }
    }

    private void startAddClassActivity() {
        Intent it = new Intent(SchoolManageActivity.this, AddClassActivity.class);
        it.putExtra("com.brinotro.xdddev.yuan.Int", 0);
        startActivityWithTitle(it, curTitle);
    }

    /**
     * Passes the manage type as the Int extra; unlike the other launchers, it starts the activity
     * without a title.
     */
    private void startClassManageActivity(int manageType) {
        Intent it = new Intent(this, MasterClassManageActivity.class);
        it.putExtra("com.brinotro.xdddev.yuan.Int", manageType);
        startActivity(it);
    }

    /**
     * Looks up the school by getCurrentSchoolId; if SchoolDao has none, the click does nothing.
     * Otherwise the school's userId is sent as the String extra.
     */
    private void startSettingProfileActivity() {
        School school = SchoolDao.getSchoolByID(mProfile.getCurrentSchoolId());
        if (school == null) {
            return;
        }
        Intent it = new Intent(SchoolManageActivity.this, SchoolProfileEditActivity.class);
        it.putExtra("com.brinotro.xdddev.yuan.String", school.userId);
        startActivityWithTitle(it, curTitle);
    }

    private void startStaffManageActivity(Boolean isHq) {
        // Nothing happens unless the profile is managing a school, even though the row is visible.
        // The Int extra is 2 for the HQ row and 0 for the own-school or plain row.
        if (mProfile.isManagingSchool()) {
            Intent it = new Intent(SchoolManageActivity.this, StudentListActivity.class);
            if (isHq) {
                it.putExtra("com.brinotro.xdddev.yuan.Int", 2);
            } else {
                it.putExtra("com.brinotro.xdddev.yuan.Int", 0);
            }
            startActivityWithTitle(it, curTitle, curTitlePicId);
            // Called right after the start, so the slide-left animation replaces the default
            // transition.
            this.overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
        }
    }

    private void startChatSettingActivity() {
        Intent it = new Intent(this, SettingChatActivity.class);
        // Passes 0 as the title picture id, whereas the staff launcher forwards curTitlePicId.
        startActivityWithTitle(it, curTitle, 0);
    }
}
