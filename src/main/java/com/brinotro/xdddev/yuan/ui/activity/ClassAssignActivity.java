/*
 * Runs one list picker for four jobs: assigning classes to a staff member, choosing a branch
 * school, choosing a class for a student, or choosing a staff role. onCreate reads the mode and
 * the first selection from the intent, or from saved state after recreation, and hands that
 * selection to ClassAssignAdapter. It then fills the adapter with local classes, which are fetched
 * from the server when none are stored, or with branch schools or fixed role labels. The right
 * title button either sends the assignment and updates the local user, or returns the one picked
 * id to the caller.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.dao.SchoolDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.entity.School;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ClassProtocol;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.adapter.ClassAssignAdapter;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * One screen serves four picking modes, chosen by the "com.brinotro.xdddev.yuan.Type" extra. Only
 * TYPE_ASSIGN_CLASS_TO_STAFF sends a request to the server. The other modes hand the single picked
 * id back to the caller through setResult.
 */
public class ClassAssignActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * Key under which the adapter's selected ids are saved in onSaveInstanceState and read back in
     * onCreate and onRestoreInstanceState.
     */
    private static final String SAVED_BUNDLE_KEY_CLASS_USER_ID_LIST = "saved.bundle.key.class_user_id_list";
    private ClassAssignAdapter mAdapter;
    private ListView mClassListView;
    private TextView tvNoneClasses;
    private Profile mProfile;
    private String userId;
    private String schoolId;
    private String classId;
    private int roleType;
    /**
     * First selection given to the adapter. It stays null when nothing is preselected, for example
     * for a staff user without chargeOf, or in school mode without a school_id extra.
     */
    private ArrayList<String> currentSelectedIds;
    private TitleActionBar mTitleActionBar;
    public static final int TYPE_ASSIGN_CLASS_TO_STAFF = 1;
    public static final int TYPE_SELECT_SCHOOL = 2;
    public static final int TYPE_SELECT_CLASS_FOR_STUDENT = 3;
    public static final int TYPE_SELECT_ROLE_FOR_STAFF = 4;
    /**
     * Bundle.getInt gives 0 when the extra is missing. No case of either switch in onCreate then
     * matches, so no data is loaded.
     */
    public int selectType = 0;

    /**
     * Handles the result of the class assignment request that sendAssignClassRequest starts.
     */
    private class SetManageProtocolCompletion implements TaskUtil.ProtocolCompletion {

        @Override
        public void onComplete(int result, XddException e) {
            // When isShowing is false nothing is done, so no dialog or finish is attempted on a
            // screen that is no longer shown.
            if (isShowing()) {
                closeProgressBar();
                if (result == 0) {
                    // On success the local user's charge is set to the adapter's selected ids
                    // before closing, so later screens read the new assignment from UserDao.
                    UserDao.updateUserChargeOf(userId, mAdapter.getSelectedIds());
                    finish();
                } else if (result == 403) {
                    new AlertDialog.Builder(ClassAssignActivity.this)
                             .setMessage(R.string.admin_setting_failed_user_class)
                             .setNeutralButton(
                                 R.string.common_ok,
                                 new DialogInterface.OnClickListener() {
                                     @Override
                                     public void onClick(DialogInterface dialog, int which) {
                                         dialog.dismiss();
                                         finish();
                                     }
                                 }).show();
                } else if (result == 400) {
                    new AlertDialog.Builder(ClassAssignActivity.this)
                             .setMessage(R.string.admin_setting_failed_user_wrong_class)
                             .setNeutralButton(
                                 R.string.common_ok,
                                 new DialogInterface.OnClickListener() {
                                     @Override
                                     public void onClick(DialogInterface dialog, int which) {
                                         dialog.dismiss();
                                         finish();
                                     }
                                 }).show();
                } else {
                    onException(result, e, R.string.admin_setting_error_user_class);
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.survey_choose_class_activity);
        // mInitViewFail comes from BaseActivity. When it is set, the rest of setup is skipped and
        // the screen stays empty.
        if (!mInitViewFail) {
            Bundle extras = getIntent().getExtras();
            // Without extras no mode can be chosen, so the screen closes.
            if (extras == null) {
                finish();
                return;
            }
            mProfile = ProfileDao.getCurrent();
            selectType = extras.getInt("com.brinotro.xdddev.yuan.Type");
            switch (selectType) {
                case TYPE_ASSIGN_CLASS_TO_STAFF:
                    userId = extras.getString("com.brinotro.xdd.medal_grid.student_id");
                    // The screen closes when the user id is missing, when the user is not stored
                    // locally, or when the current profile may not assign classes to that user.
                    if (userId == null) {
                        finish();
                        return;
                    }
                    User user = UserDao.getUserByID(userId);
                    if (user == null || !mProfile.canAssignClassForStaff(user)) {
                        finish();
                        return;
                    }
                    // Classes are listed from the school of the user being edited.
                    schoolId = user.schoolId;
                    curTitle = getString(R.string.student_edit_assign_class);
                    // Saved state wins over the user's stored charge, so picks made before a
                    // rotation survive. The new ArrayList keeps adapter edits from changing
                    // user.chargeOf in place.
                    if (savedInstanceState != null) {
                        currentSelectedIds = savedInstanceState
                            .getStringArrayList(SAVED_BUNDLE_KEY_CLASS_USER_ID_LIST);
                    } else {
                        if (user.hasChargeOf()) {
                            currentSelectedIds = new ArrayList<String>(user.chargeOf);
                        }
                    }
                    break;
                case TYPE_SELECT_SCHOOL:
                    curTitle = getString(R.string.transfer_school_selectSchool);
                    // In school mode school_id is the school already chosen by the caller and is
                    // shown as preselected.
                    schoolId = extras.getString("com.brinotro.xdd.school_id");
                    if (savedInstanceState != null) {
                        currentSelectedIds = savedInstanceState
                            .getStringArrayList(SAVED_BUNDLE_KEY_CLASS_USER_ID_LIST);
                    } else {
                        if (schoolId != null) {
                            currentSelectedIds = new ArrayList<String>();
                            currentSelectedIds.add(schoolId);
                        }
                    }
                    break;
                case TYPE_SELECT_CLASS_FOR_STUDENT:
                    curTitle = getString(R.string.transfer_school_selectClass);
                    schoolId = extras.getString("com.brinotro.xdd.school_id");
                    classId = extras.getString("com.brinotro.xdd.class_id");
                    // Class mode cannot list classes without a school, so the screen closes.
                    if (schoolId == null) {
                        finish();
                        return;
                    }
                    if (savedInstanceState != null) {
                        currentSelectedIds = savedInstanceState
                            .getStringArrayList(SAVED_BUNDLE_KEY_CLASS_USER_ID_LIST);
                    } else {
                        if (classId != null) {
                            currentSelectedIds = new ArrayList<String>();
                            currentSelectedIds.add(classId);
                        }
                    }
                    break;
                case TYPE_SELECT_ROLE_FOR_STAFF:
                    curTitle = getString(R.string.transfer_school_setUserRole);
                    roleType = extras.getInt("com.brinotro.xdd.role_type");
                    if (savedInstanceState != null) {
                        currentSelectedIds = savedInstanceState
                            .getStringArrayList(SAVED_BUNDLE_KEY_CLASS_USER_ID_LIST);
                    } else {
                        // The role is preselected by its string form, the same form
                        // stringToRoleType parses back when the result is returned.
                        currentSelectedIds = new ArrayList<String>();
                        currentSelectedIds.add(roleTypeToString());
                    }
                    break;
            }

            mTitleActionBar = ((TitleActionBar) findViewById(R.id.survey_choose_class_title));
            mTitleActionBar.setTitleActionBar(1, preTitle,
                preTitlePicId, curTitle, getString(R.string.common_ok));
            mTitleActionBar.setTitleActionBarListener(this);

            mAdapter = new ClassAssignAdapter(this);
            // The selection is set before any data is loaded. The loaders in the second switch
            // fill the adapter afterwards.
            mAdapter.setSelectedIds(currentSelectedIds);
            mClassListView = (ListView) findViewById(R.id.survey_choose_class_list);
            mClassListView.setAdapter(mAdapter);
            tvNoneClasses = (TextView) findViewById(R.id.tv_school_none_created_classes);
            mClassListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mAdapter.itemClicked(view, position);
                }
            });
            // Data is loaded only after the adapter and list exist, because every loader writes
            // into mAdapter.
            switch (selectType) {

                case TYPE_ASSIGN_CLASS_TO_STAFF:
                    fetchClasses(false);
                    break;
                case TYPE_SELECT_SCHOOL:
                    loadSchools();
                    break;
                case TYPE_SELECT_CLASS_FOR_STUDENT:
                    fetchClasses(false);
                    classId = extras.getString("com.brinotro.xdd.class_id");
                    break;
                case TYPE_SELECT_ROLE_FOR_STAFF:
                    roleType = extras.getInt("com.brinotro.xdd.role_type");
                    loadRoleType();
                    break;
            }
        }
    }

    /**
     * Tests roleType in the order master, admin, form master, doctor, teacher and appends the
     * matching User value, giving its text form. When none matches, the result is an empty string.
     */
    private String roleTypeToString() {
        StringBuilder roleName = new StringBuilder();
        if (User.isMaster(roleType)) {
            roleName.append(User.getWhoMaster());
        } else if (User.isAdmin(roleType)) {
            roleName.append(User.getWhoAdmin());
        } else if (User.isFormMaster(roleType)) {
            roleName.append(User.getWhoFormMaster());
        } else if (User.isDoctor(roleType)) {
            roleName.append(User.getWhoDoctor());
        } else if (User.isTeacher(roleType)) {
            roleName.append(User.getWhoTeacher());
        }
        return roleName.toString();
    }

    /**
     * Inverse of roleTypeToString: parses a base-10 number into roleType. Any text that is not a
     * number, including an empty string, gives the teacher role. For example, a selected id of
     * "abc" returns the teacher role.
     */
    private void stringToRoleType(String name) {
        try {
            roleType = Integer.parseInt(name, 10);
        } catch (NumberFormatException e) {
            roleType = User.getWhoTeacher();
        }
    }

    private void loadSchools() {
        List<School> temp;
        // Lists the branch schools of the current profile's school. schoolId tells the adapter
        // which one to mark.
        temp = SchoolDao.getBranchSchools(ProfileDao.getCurrent().schoolId, -1);
        mAdapter.loadSchools(temp, schoolId);
        mAdapter.notifyDataSetChanged();
    }

    private void loadRoleType() {
        // The labels are added in the same order that roleTypeToString checks the roles.
        List<String> temp = new ArrayList<String>();
        temp.add(getResources().getString(R.string.common_master));
        temp.add(getResources().getString(R.string.common_admin));
        temp.add(getResources().getString(R.string.common_form_master));
        temp.add(getResources().getString(R.string.common_doctor));
        temp.add(getResources().getString(R.string.common_teacher));
        mAdapter.loadRoleType(temp);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * forceUpdate is true only after a server refresh. It shows the local list even when it is
     * empty; otherwise an empty result would call refreshClasses again without end.
     */
    private void fetchClasses(boolean forceUpdate) {
        final List<ClassEntity> classes = ClassDao.getSchoolClasses(schoolId, false);
        if (forceUpdate) {
            updateAdapterWithClasses(classes);
            return;
        } else if (classes == null || classes.size() <= 0) {
            refreshClasses();
        } else {
            updateAdapterWithClasses(classes);
        }
    }

    /**
     * Fetches the school's classes from the server, then rereads them locally through
     * fetchClasses(true). When the adapter is still empty, the list is hidden and a no-classes
     * message is shown.
     */
    private void refreshClasses() {
        ClassProtocol protocol = ClassProtocol.getFetchClassBySchoolProtocol(schoolId);
        TaskUtil.TaskThread task = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int result, XddException e) {
                closeProgressBar();
                if (result == 0) {
                    fetchClasses(true);
                    if (mAdapter.getCount() == 0) {
                        mClassListView.setVisibility(View.GONE);
                        tvNoneClasses.setText(getResources().getString(
                            R.string.school_none_created_class));
                        tvNoneClasses.setVisibility(View.VISIBLE);
                    }
                } else {
                    onException(result, e, -1);
                }
            }
        });
        // The progress bar is tied to the task returned by executeProtocol and is closed in the
        // completion.
        startProgressBar(R.string.common_processing, task);
    }

    /**
     * Only the two class modes load classes: staff mode uses one adapter overload, student mode
     * the other with false. The adapter is notified in every case.
     */
    private void updateAdapterWithClasses(List<ClassEntity> classes) {
        if (selectType == TYPE_ASSIGN_CLASS_TO_STAFF) {
            mAdapter.loadClasses(classes);
        } else if (selectType == TYPE_SELECT_CLASS_FOR_STUDENT) {
            mAdapter.loadClasses(classes, false);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Treats each selected adapter id as a class user id, looks the class up with
     * ClassDao.getClassByUserId and collects its ClassEntity.id. Ids without a local class are
     * dropped. With no selection the result is an empty list.
     */
    public List<String> getSelectedClassId() {
        List<String> classIds = new ArrayList<String>();
        if (mAdapter.getSelectedIds() != null) {
            for (String id : mAdapter.getSelectedIds()) {
                ClassEntity classEnity = ClassDao.getClassByUserId(id);
                if (classEnity != null) {
                    classIds.add(classEnity.id);
                }
            }
        }
        return classIds;
    }

    /**
     * Sends the mapped class ids for userId. SetManageProtocolCompletion handles the reply.
     */
    public void sendAssignClassRequest() {
        TaskUtil.TaskThread task = TaskUtil.executeProtocol(ClassProtocol.AssignClassProtocol(
            getSelectedClassId(), userId), new SetManageProtocolCompletion());
        startProgressBar(R.string.processing_setting_class, task);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the adapter's live selection, including clicks made since creation, not the first
        // currentSelectedIds.
        if (outState != null) {
            outState.putStringArrayList(SAVED_BUNDLE_KEY_CLASS_USER_ID_LIST,
                mAdapter.getSelectedIds());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, which has already passed this saved list to the adapter.
        currentSelectedIds = savedInstanceState
            .getStringArrayList(SAVED_BUNDLE_KEY_CLASS_USER_ID_LIST);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * In staff mode the right button keeps its state, so any selection, even an empty one, can be
     * sent. The other modes turn the button on or off as the caller asks.
     */
    public void setRightButtonState(boolean enable) {
        if (selectType != TYPE_ASSIGN_CLASS_TO_STAFF) {
            mTitleActionBar.setRightButtonClickable(enable);
        }
    }

    /**
     * Expects exactly one selected id; the assert is checked only when assertions are enabled.
     * Each mode returns the id under the same key it read as input, and role mode converts it back
     * to an int first. super.onBackPressed then closes the screen with that result.
     */
    public void setSelectItem() {
        List<String> ids = mAdapter.getSelectedIds();
        assert (ids.size() == 1);
        if (selectType == TYPE_SELECT_SCHOOL) {
            Intent intent = new Intent();
            intent.putExtra("com.brinotro.xdd.school_id", ids.get(0));
            setResult(RESULT_OK, intent);
        } else if (selectType == TYPE_SELECT_CLASS_FOR_STUDENT) {
            Intent intent = new Intent();
            intent.putExtra("com.brinotro.xdd.class_id", ids.get(0));
            setResult(RESULT_OK, intent);
        } else if (selectType == TYPE_SELECT_ROLE_FOR_STAFF) {
            Intent intent = new Intent();
            stringToRoleType(ids.get(0));
            intent.putExtra("com.brinotro.xdd.role_type", roleType);
            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton btnType) {
        switch (btnType) {
            case LEFT:
                // Closes without calling setResult, so the caller gets Android's default result,
                // RESULT_CANCELED, unless a result was set earlier.
                super.onBackPressed();
                break;
            case RIGHT:
                if (selectType == TYPE_ASSIGN_CLASS_TO_STAFF) {
                    sendAssignClassRequest();
                } else {
                    setSelectItem();
                }
                break;
        }
    }

}
