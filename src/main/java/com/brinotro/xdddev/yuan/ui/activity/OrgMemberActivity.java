/*
 * Shows the members of a class organization: the people in charge of it and the students bound to
 * it. onCreate loads the user named by the intent extra and the current profile. It closes the
 * screen unless that user belongs to the profile's current school and has orgType 3. It then works
 * out from the profile whether students may be seen, builds the lists from the local DAOs and
 * draws them. It also starts a background fetch of students and school staff, after which the
 * lists are rebuilt and redrawn. showAdmins and hideAdmins swap between the main member container
 * and the folded admin list.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.dao.SchoolDao;
import com.brinotro.xdddev.yuan.dao.StudentDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.entity.School;
import com.brinotro.xdddev.yuan.entity.Student;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.StudentProtocol;
import com.brinotro.xdddev.yuan.protocol.UserProtocol;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.adapter.OrgMemberAdapter;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;

import java.util.ArrayList;
import java.util.List;

public class OrgMemberActivity extends BaseActivity {
    /**
     * Key of the intent extra holding the id of the organization user to show; onCreate closes the
     * screen when it is absent or unknown.
     */
    public static final String EXTRA_USER_ID =
        "com.brinotro.xdd.org_member_activity.userid";
    
    /**
     * Organization user whose members are shown; set once in onCreate and read by updateUi,
     * buildMemberList and FetchUserTask.
     */
    private User mUser;
    private Profile mProfile;
    
    private View mViewMemberListContainer;
    
    private View mViewAdminArea;
    private View mViewAdminText;
    private View mViewAdminButtons;
    private TextView mTextAdmin;
    private Button mBtnAdmin1;
    private Button mBtnAdmin2;
    private TextView mTextListHeader;
    private ListView mListView;
    private TextView mTextListViewNone;
    private View mViewFoldedListContainer;
    private TextView mTextFoldedListHeader;
    private Button mBtnFoldedListHeaderButton;
    private ListView mFoldedListView;
    
    /**
     * Users in charge of mUser with form masters removed; replaced on every buildMemberList, and
     * updateUi reads its size, so it must be built first.
     */
    private List<User> mAdminList;
    private List<User> mMemberList = new ArrayList<User>();
    /**
     * One row per student of the class that has a non-empty bound user id.
     */
    private List<OrgMemberAdapter.UserItem> mStuMemberList = new ArrayList<OrgMemberAdapter.UserItem>();
    
    private OrgMemberAdapter mAdminAdapter;
    private OrgMemberAdapter mMemberAdapter;
    
    /**
     * String resource ids for the admin text and list header; the orgType 3 branch of onCreate
     * assigns them the same values again.
     */
    private int strResAdminFormat = R.string.member_class_admin_all_format;
    private int strResAdminFormatPl = R.string.member_class_admin_all_format_pl;
    private int strResAdminNone = R.string.member_class_admin_none;
    private int strResListHeaderFormat = R.string.member_class_list_header_format;
    private int strResListHeaderFormatPl = R.string.member_class_list_header_format_pl;
    
    /**
     * canSeeStudent is settled in onCreate before the first buildMemberList, which reads it to
     * decide whether the admin list is shown folded from the start.
     */
    private boolean canSeeStudent = false;
    private boolean canAddStudent = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.org_member_activity);
        
        // Returns without further setup when the inherited mInitViewFail flag is set.
        if (mInitViewFail) {
            return;
        }
        
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finish();
            return;
        }
        String id = bundle.getString(EXTRA_USER_ID);
        if (id == null) {
            finish();
            return;
        }
        mUser = UserDao.getUserByID(id);
        if (mUser == null) {
            finish();
            return;
        }
        
        mProfile = ProfileDao.getCurrent();
        School school = SchoolDao.getSchoolByID(mProfile.getCurrentSchoolId());
        // Type 1 users are refused; an orgType 1 user must be the school's own user; any other
        // needs a non-empty topOrgUserId equal to school.userId. A class user whose topOrgUserId
        // matches the current school passes this check.
        if (mUser.type == 1) {
            finish();
            return;
        } else if (mUser.orgType == 1) {
            if (!mUser.id.equals(school.userId)) {
                finish();
                return;
            }
        } else if (mUser.topOrgUserId == null || mUser.topOrgUserId.length() <= 0 ||
                   !mUser.topOrgUserId.equals(school.userId)) {
            finish();
            return;
        }
        
        curTitle = mUser.getFullName();
        
        mViewMemberListContainer =
                findViewById(R.id.member_list_contiainer);
        
        mViewAdminArea = findViewById(R.id.member_list_admin_area);
        mViewAdminText = findViewById(R.id.member_list_admin_item);
        mTextAdmin = (TextView) findViewById(R.id.member_admin_item_text);
        mViewAdminButtons = findViewById(R.id.member_list_admin_item_buttons);
        mBtnAdmin1 = (Button) findViewById(R.id.member_list_admin_btn_1);
        mBtnAdmin2 = (Button) findViewById(R.id.member_list_admin_btn_2);
        mTextListHeader = (TextView) findViewById(R.id.member_list_header_text);
        mListView = (ListView) findViewById(R.id.member_list);
        mTextListViewNone = (TextView) findViewById(R.id.member_list_none_text);
        
        mViewFoldedListContainer =
                findViewById(R.id.member_folded_list_container);
        mTextFoldedListHeader = (TextView) findViewById(R.id.member_folded_list_header_text);
        mBtnFoldedListHeaderButton = (Button) findViewById(R.id.member_folded_list_header_btn);
        mFoldedListView = (ListView) findViewById(R.id.member_folded_list);
        
        // The adapter is attached empty here; updateUi fills it once students exist.
        mMemberAdapter = new OrgMemberAdapter(this);
        mListView.setAdapter(mMemberAdapter);
        
        // Only orgType 3 continues. canAddStudent holds when the profile is in charge of this
        // user; canSeeStudent holds for masters, admins or that same in-charge case.
        if (mUser.orgType == 3) {
            canAddStudent = mProfile != null && mProfile.isChargeOf(mUser.id);
            canSeeStudent =
                    mProfile != null && (mProfile.isMaster() || mProfile.isAdmin() || canAddStudent);
            if (canSeeStudent) {
                mListView.setVisibility(View.VISIBLE);
                mTextListViewNone.setVisibility(View.GONE);
            } else {
                mListView.setVisibility(View.GONE);
                mTextListViewNone.setVisibility(View.VISIBLE);
                mTextListViewNone
                        .setText(R.string.member_class_not_admin);
                mViewFoldedListContainer.setVisibility(View.VISIBLE);
                mBtnFoldedListHeaderButton.setVisibility(View.GONE);
            }
            strResAdminFormat = R.string.member_class_admin_all_format;
            strResAdminFormatPl = R.string.member_class_admin_all_format_pl;
            strResAdminNone = R.string.member_class_admin_none;
            strResListHeaderFormat = R.string.member_class_list_header_format;
            strResListHeaderFormatPl = R.string.member_class_list_header_format_pl;
        } else {
            finish();
            return;
        }
        // buildMemberList must precede updateUi because updateUi reads mAdminList; fetchUsers
        // later refreshes both from newly fetched data.
        buildMemberList();
        updateUi();
        fetchUsers();
    }
    
    private void updateUi() {
        int count;
        int res;
        
        // update admin
        
        count = mAdminList.size();
        // The folded header uses the singular form only for exactly one admin, so 0 and 2 both use
        // the plural.
        if (mUser.orgType == 3) {
            res = R.string.member_class_folded_list_header_format_pl;
            if (count == 1) {
                res = R.string.member_class_folded_list_header_format;
            }
            mTextFoldedListHeader.setText(getString(res, count));
        }
        
        // With 0 admins a none text is shown; 1 or 2 appear as name buttons; 3 or more show a
        // count text, for example the plural format with 3, which opens the folded list.
        if (canSeeStudent) {
            if (count <= 0) {
                // none admin
                mViewAdminButtons.setVisibility(View.GONE);
                mViewAdminText.setVisibility(View.VISIBLE);
                mTextAdmin.setText(strResAdminNone);
                
            } else if (count <= 2) {
                // show with buttons
                mViewAdminText.setVisibility(View.GONE);
                mViewAdminButtons.setVisibility(View.VISIBLE);
                
                String name = mAdminList.get(0).getFullName();
                EmotionManager.dealContent(mBtnAdmin1, name);
                if (count == 2) {
                    mBtnAdmin2.setVisibility(View.VISIBLE);
                    name = mAdminList.get(1).getFullName();
                    EmotionManager.dealContent(mBtnAdmin2, name);
                } else {
                    mBtnAdmin2.setVisibility(View.GONE);
                }
            } else {
                // show list area
                mViewAdminButtons.setVisibility(View.GONE);
                mViewAdminText.setVisibility(View.VISIBLE);
                res = strResAdminFormatPl;
                if (count == 1) {
                    res = strResAdminFormat;
                }
                mTextAdmin.setText(getString(res, count));
                // These listeners are set again on each updateUi with three or more admins,
                // replacing the earlier ones.
                mViewAdminText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAdmins();
                    }
                });
                mBtnFoldedListHeaderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideAdmins();
                    }
                });
            }
        } else {
            mViewAdminArea.setVisibility(View.GONE);
        }
        
        // update member list
        
        count = mStuMemberList.size();
        // Swaps the not-admin message for the empty-list text only when students are visible.
        if (canSeeStudent) {
            mTextListViewNone.setText(R.string.member_class_list_none);
        }
        // The header count uses the singular form for exactly 1 and the plural for all other
        // counts, including 0.
        res = strResListHeaderFormatPl;
        if (count == 1) {
            res = strResListHeaderFormat;
        }
        mTextListHeader.setText(getString(res, count));
        
        
        // Visibility is changed here only when students may be seen; otherwise the state set in
        // onCreate stays.
        if (canSeeStudent) {
            if (count <= 0) {
                mTextListViewNone.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            } else {
                mTextListViewNone.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                // orgType 3 shows student rows; other types would show mMemberList as teacher
                // rows.
                if (mUser.orgType == 3) {
                    mMemberAdapter.setStudentItems(mStuMemberList);
                } else {
                    mMemberAdapter.setTeacherItems(mMemberList);
                }
                mMemberAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Students without a bound user id are skipped; each added row pairs the looked-up user with
     * the student's own name.
     */
    private void addBindStudent(List<OrgMemberAdapter.UserItem> userL, Student stu) {
        String userId = stu.userId;
        if (userId != null && userId.length() > 0) {
            userL.add(new OrgMemberAdapter.UserItem(UserDao.getUserByID(userId), stu.name));
        }
    }
    /**
     * Rebuilds the admin list, and for a class the student rows, from local DAOs; it runs once in
     * onCreate and again after each successful fetch.
     */
    private void buildMemberList() {
        mAdminList = UserDao.getUserInCharge(mUser.id);
        List<User> tmpL = new ArrayList<User>();
        // Form masters are gathered first and removed after the loop, so the list is not changed
        // while it is iterated.
        for (User u : mAdminList) {
            if (u.isFormMaster()) {
                tmpL.add(u);
            }
        }
        if (tmpL.size() != 0) {
            mAdminList.removeAll(tmpL);
        }
        if (mUser.orgType == 1) {
            mMemberList = UserDao.getUserInSchool();
        } else if (mUser.orgType == 3) {
            ClassEntity clss = ClassDao.getClassByUserId(mUser.id);
            // When no class record exists, mStuMemberList keeps its earlier contents.
            if (clss != null) {
                String classId = clss.id;
                List<Student> studentList = StudentDao.getStudentsByClassId(classId);
                List<OrgMemberAdapter.UserItem> usrs = new ArrayList<OrgMemberAdapter.UserItem>();
                for (Student stu : studentList) {
                    addBindStudent(usrs, stu);
                }
                mStuMemberList = usrs;
                // When students are hidden, the admin list is already visible in the folded
                // container, so its adapter is created on the first build; later builds only
                // refresh it.
                if (!canSeeStudent && mAdminAdapter == null && mAdminList != null) {
                    mAdminAdapter = new OrgMemberAdapter(this);
                    mFoldedListView.setAdapter(mAdminAdapter);
                    mAdminAdapter.setTeacherItems(mAdminList);
                    mAdminAdapter.notifyDataSetChanged();
                } else if (mAdminAdapter != null) {
                    mAdminAdapter.setTeacherItems(mAdminList);
                    mAdminAdapter.notifyDataSetChanged();
                }
            }
        } else {
            mMemberList = new ArrayList<User>();
        }
    }
    
    /**
     * The adapter is created on first show and reused afterwards; buildMemberList keeps it current
     * after fetches.
     */
    private void showAdmins() {
        mViewFoldedListContainer.setVisibility(View.VISIBLE);
        mViewMemberListContainer.setVisibility(View.GONE);
        if (mAdminAdapter == null) {
            // first show, build list
            mAdminAdapter = new OrgMemberAdapter(this);
            mFoldedListView.setAdapter(mAdminAdapter);
            mAdminAdapter.setTeacherItems(mAdminList);
            mAdminAdapter.notifyDataSetChanged();
        }
    }
    
    private void hideAdmins() {
        mViewFoldedListContainer.setVisibility(View.GONE);
        mViewMemberListContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Runs FetchUserTask on a task thread behind a progress bar tied to that thread. On code 0 it
     * rebuilds and redraws from the DAOs; other codes go to onException.
     */
    private void fetchUsers() {
        AbstractTask task = new FetchUserTask();
        final TaskUtil.ProtocolCompletion finishCb = new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, XddException exception) {
                closeProgressBar();
                if (code == 0) {
                    buildMemberList();
                    updateUi();
                } else {
                    onException(code, exception, -1);
                }
            }
        };
        TaskUtil.TaskThread th = TaskUtil.executeProtocol(task, finishCb);
        startProgressBar(R.string.member_list_fetching_staff, th);
        registerThread(th);
    }
    
    /**
     * Fetches the class's students and then the school staff; the completion callback rereads both
     * through the DAOs.
     */
    private class FetchUserTask extends AbstractTask {
        @Override
        public void execute() throws Exception {
            // The class id comes from the local class record of the shown user.
            String classId = ClassDao.getClassByUserId(mUser.id).id;
            // fetch class students
            StudentProtocol.getFetchAllProtocol(classId).execute();
            
            // fetch school staff
            UserProtocol.getSchoolStaffProtocol().execute();
            
        }
    }
}
