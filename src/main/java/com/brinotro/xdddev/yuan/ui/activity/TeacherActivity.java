/*
 * Lists teachers as inflated rows inside a LinearLayout, in one of two modes chosen by the
 * launching intent. In the manager mode, each row has a checkbox; rows already selected come from
 * the users in charge of the given org, and the done button is enabled only when the selection
 * differs from that starting set. Pressing done sends the chosen ids to the server; if the current
 * user is in either set, their profile is refetched before the activity closes. The staff mode
 * lists staff for a class, a grade or the whole school, depending on the org type of the given
 * user record. In both modes, the list is built after a staff fetch from the server completes.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ClassProtocol;
import com.brinotro.xdddev.yuan.protocol.ProfileProtocol;
import com.brinotro.xdddev.yuan.protocol.UserProtocol;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;
import com.brinotro.xdddev.yuan.util.HanziToPinyin;
import com.brinotro.xdddev.yuan.util.PinyinSortUtil;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 班主任设置
 * 
 */
public class TeacherActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {
    private LinearLayout teacherList;
    
    protected static final int TYPE_SET_MANAGE = 0;    //设置圈管理员
    protected static final int TYPE_SHOW_STAFF = 1;    //教职工一览
    
    private int type = TYPE_SET_MANAGE;  //默认为设置圈管理员
    private String userId;
    private User user;
    /**
     * Ids currently ticked; add and remove happen only in the row click handler, so the same id is
     * not added twice.
     */
    private List<String> choosedUserId;
    /**
     * Snapshot of the starting selection, compared against choosedUserId to decide whether done is
     * enabled.
     */
    private List<String> originalUsers;
    /**
     * Only toggled in staff mode, where it switches the right button label between dismiss and
     * done.
     */
    private boolean isEditing = false;
    private TitleActionBar mTitleActionBar = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.teacher_activity);
        if (mInitViewFail) return;

        Intent in = getIntent();
        Bundle extra = in.getExtras();
        if (extra != null) {
            userId = extra.getString("com.brinotro.xdddev.yuan.String");
            user = UserDao.getUserByID(userId);
            type = extra.getInt("com.brinotro.xdddev.yuan.Type");
        }

        // Both the id extra and a matching local user record are required, because titles and list
        // queries depend on them.
        if (userId == null || user == null) {
            finish();
            return;
        }
        
        choosedUserId = new ArrayList<String>();
        originalUsers = new ArrayList<String>();
        String titleMid = null;
        String titleRight = null;
        String titleLeft = user.getFullName();
        int leftButton = 1;
        switch (type) {
        case TYPE_SET_MANAGE:
            leftButton = 1;
            titleMid = getString(R.string.choose_teacher_title);
            titleRight = getString(R.string.common_ok);
            break;
        case TYPE_SHOW_STAFF:
            leftButton = 3;
            titleMid = getString(R.string.staff_list_title);
            break;
        // Any other type value closes the screen before a view is bound.
        default:
            finish();
            return;
        }

        mTitleActionBar = (TitleActionBar) findViewById(R.id.teacher_title);
        mTitleActionBar.setTitleActionBarListener(this);
        mTitleActionBar.setTitleActionBar(leftButton, titleLeft, 0, titleMid, titleRight);
        // Done starts disabled; isDoneEnable turns it on once the selection changes.
        mTitleActionBar.setRightButtonClickable(false);
        teacherList = (LinearLayout) findViewById(R.id.teacher_list);
        
        TextView setTeacherInfo = (TextView) findViewById(R.id.select_teacher_info);
        if (type != TYPE_SET_MANAGE) {
            //隐藏提示文字
            setTeacherInfo.setVisibility(View.GONE);
        } else {
            setTeacherInfo.setVisibility(View.VISIBLE);
            setTeacherInfo.setText(getString(R.string.set_teacher_info, titleLeft));
        }

        fetchSchoolTeacher();
    }
    
    private void initChoosedUser() {
        // Form masters in charge are left out, so they can never be unticked or sent in the
        // manager list.
        List<User> manager = UserDao.getUserInCharge(userId);
        for (int i = 0; i < manager.size(); i++) {
            if (!manager.get(i).isFormMaster()) {
                //班主任不显示在已选择框内
                choosedUserId.add(manager.get(i).id);
            }
        }
        // Copied after filtering, so the baseline matches exactly what the checkboxes start with.
        originalUsers.addAll(choosedUserId);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    private void fetchSchoolTeacher() {
        TaskUtil.TaskThread th = TaskUtil.executeProtocol(UserProtocol.getSchoolStaffProtocol(),
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int errorCode, XddException exception) {
                        // Runs even when the fetch fails, building the list from whatever the
                        // local DAOs already hold; the selection must be loaded first so the
                        // checkboxes can reflect it.
                        initChoosedUser();
                        initTeacherView();
                        closeProgressBar();
                        if (errorCode != 0) {
                            onException(errorCode, exception, -1);
                        }
                    }
        });
        // Registered with the base activity and bound to the progress bar, which closeProgressBar
        // hides on completion.
        registerThread(th);
        startProgressBar(R.string.progress_get_teachers_list, th);
    }
    
    private void initTeacherView() {
        // Cleared first because this is called again on each edit toggle, which would otherwise
        // duplicate rows.
        teacherList.removeAllViews();
        List<Map<String, Object>> mArrayList = new ArrayList<Map<String, Object>>();
        List<User> userList;
        if (type == TYPE_SHOW_STAFF) {
            if (user.orgType == 3) {
                //班级教师列表
                userList = UserDao.getUserInCharge(userId);
            } else if (user.orgType == 2){
                //年级全体教师
                userList = UserDao.getUsersInGrade(userId);
            } else{
                //获取全校教师列表
                userList = UserDao.getTeacherInSchool();
            }
        } else {
            //获取全校教师列表
            userList = UserDao.getTeacherInSchool();
        }
        // Masters are skipped, and the rest are sorted by their lowercase full pinyin of the name.
        if (userList != null && userList.size() > 1) {
            for (User u : userList) {
                if (!u.isMaster()) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("user", u);
                    map.put("pinyin", HanziToPinyin.getFullTokenLowerString(u.getFullName()));
                    mArrayList.add(map);
                }
            }
            Collections.sort(mArrayList, PinyinSortUtil.getPinyinSortAdvacedFromMap());
            PinyinSortUtil.getSortedConnectionsIndexMap(mArrayList);
        } else if (userList != null && userList.size() == 1) {
            // A lone master leaves the list empty; a lone other user is added without pinyin,
            // since no sort is needed.
            if (userList.get(0).isMaster()) return;
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("user", userList.get(0));
            mArrayList.add(map);
        }

        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int j = 0; j < mArrayList.size(); j++) {
            User u = (User) mArrayList.get(j).get("user");
            if (u == null) continue;
            if (inflater != null) {
                View userView = inflater.inflate(R.layout.teacher_item, null);
                // 初始化头像
                ImageView icon = (ImageView) userView.findViewById(R.id.teacher_icon);
                // Rows are inflated with no parent, then appended to teacherList below.
                ImageLoader.loadUserIcon(icon, this, u);

                // 初始化昵称
                TextView userName = (TextView) userView.findViewById(R.id.teacher_name);
                EmotionManager.dealContent(userName, u.getFullName());

                // 设置Tag
                userView.setTag(u.id);

                if (type == TYPE_SET_MANAGE) {
                    //显示复选框
                    CheckBox cbTeacher = (CheckBox) userView.findViewById(R.id.cb_teacher);
                    cbTeacher.setVisibility(View.VISIBLE);
                    // The checkbox itself does not take clicks; the whole row toggles it so the
                    // selection list stays in step.
                    cbTeacher.setClickable(false);
                    if (choosedUserId.contains(u.id)) {
                        cbTeacher.setChecked(true);
                    }
                    //监听筐点击事件
                    userView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CheckBox cb = (CheckBox) v.findViewById(R.id.cb_teacher);
                            if (cb.isChecked()) {
                                cb.setChecked(false);
                                choosedUserId.remove((String)v.getTag());
                            } else {
                                cb.setChecked(true);
                                choosedUserId.add((String)v.getTag());
                            }
                            // The done button is re-evaluated after every toggle, so undoing a
                            // change disables it again.
                            if (isDoneEnable()) {
                                mTitleActionBar.setRightButtonClickable(true);
                            } else {
                                mTitleActionBar.setRightButtonClickable(false);
                            }
                        }
                    });
                } else {
                    userView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            
                        }
                    });
                }

                // 如果是最后一个，则隐藏边框线
                if (j == mArrayList.size() - 1) {
                    userView.findViewById(R.id.line).setVisibility(View.GONE);
                }

                teacherList.addView(userView);
            }
            // Checked after each row is added, so it ends reflecting the final count; with no
            // rows, the previous visibility is kept.
            int count = teacherList.getChildCount();
            if (count == 0) {
                teacherList.setVisibility(View.GONE);
            } else {
                teacherList.setVisibility(View.VISIBLE);
            }

        }
    }
    
    /**
     * True when the sizes differ or some chosen id is not in the original set; for example,
     * original [a,b] with chosen [a,c] is true, and chosen [b,a] is false.
     */
    private boolean isDoneEnable() {
        boolean enabled = true;
        if (originalUsers.size() == choosedUserId.size()) {
            for (int i = 0; i < choosedUserId.size(); i++) {
                if (!originalUsers.contains(choosedUserId.get(i))) {
                    return enabled;
                }
            }
            enabled = false;
        }
        return enabled;
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton flags) {
        if (flags == TitleActionBar.TitleButton.LEFT) {
            finish();
        } else if (flags == TitleActionBar.TitleButton.RIGHT) {
            if (type == TYPE_SET_MANAGE) {
                //设置圈管理员
                TaskUtil.TaskThread th = TaskUtil.executeProtocol(ClassProtocol.setManagerProtocol(choosedUserId, userId),
                        new SetManageProtocolCompletion());
                startProgressBar(R.string.processing_setting_permission, th);
            } else {
                //辞职或者完成
                if (isEditing) {
                    isEditing = false;
                    mTitleActionBar.setRightText(getString(R.string.dismiss_teacher));
                } else {
                    isEditing = true;
                    mTitleActionBar.setRightText(getString(R.string.common_done));
                }
                // Rebuilds the rows after the label change.
                initTeacherView();
            }
        }
    }

    private class SetManageProtocolCompletion implements TaskUtil.ProtocolCompletion {
        @Override
        public void onComplete(int errorCode, XddException exception) {
            // Ignores results that arrive after the activity is no longer showing.
            if (!isShowing()) return;

            closeProgressBar();
            if (errorCode == 0) {
                Profile profile = ProfileDao.getCurrent();
                // If the current user gained or lost a role here, their profile is refetched, and
                // that path finishes the activity instead.
                if (originalUsers.contains(profile.id)
                        || choosedUserId.contains(profile.id)) {
                    //触发profile更新
                    updateProfile();
                    return;
                }
                finish();
            } else if (errorCode == 404) {
                //没能找到圈的话
                new AlertDialog.Builder(TeacherActivity.this)
                    .setMessage(R.string.class_not_exist)
                    .setNeutralButton(R.string.common_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    TeacherActivity.this.finish();
                                }
                            }).show();
                return;
            } else {
                // Other failures report the error and keep the screen open so the user can retry.
                onException(errorCode, exception, R.string.set_manager_failed);
            }
        }
    }
    
    /**
     * Finishes the activity whether or not the refetch succeeds.
     */
    private void updateProfile() {
        TaskUtil.executeProtocol(ProfileProtocol.getFetchProtocol(),
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int errorCode, XddException exception) {
                        finish();
                    }
                });
    }
}
