/*
 * Shows one screen that lists either the students of a class or the staff of a school, chosen by
 * the Int extra that onCreate reads into mOpState. Students are first read locally through the
 * adapter, then fetched from the server, then read locally again. Staff are fetched from the
 * server on every resume and then loaded by school id. The load and delete callbacks close the
 * progress bar and, on success, reload the adapter and call updateUi, which syncs the count, the
 * empty text and the buttons. Deleting goes through a single confirm dialog, adding staff goes
 * through a popup that starts AddClassActivity with a type code, and a list footer emails the list
 * after a format check.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.DictionaryDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.dao.StudentDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.SchoolProtocol;
import com.brinotro.xdddev.yuan.protocol.StudentProtocol;
import com.brinotro.xdddev.yuan.protocol.UserProtocol;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.adapter.StudentsAdapter;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;
import com.brinotro.xdddev.yuan.util.ViewUtils;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements TitleActionBarListener so the title bar's back and add buttons arrive in
 * onActionButtonClicked.
 */
public class StudentListActivity extends BaseActivity implements
        TitleActionBar.TitleActionBarListener {

    /**
     * Result code that a screen started with ADD_STUDENT_ACTIVITY_REQUEST may return;
     * RESULT_FIRST_USER is 1, so this is 2, and onActivityResult closes this screen when it
     * arrives.
     */
    public static final int ACTIVITY_RESULT_DELETED = Activity.RESULT_FIRST_USER + 1;

    /**
     * Type code handed to AddClassActivity by startAddStaffActivity; each popup button sets it
     * just before starting (master 2, teacher 3, admin 4, form master 5, doctor 6), so it holds
     * the last choice.
     */
    private int addStaffType;

    /**
     * Request code for adding students; only this code is checked for ACTIVITY_RESULT_DELETED.
     */
    private static final int ADD_STUDENT_ACTIVITY_REQUEST = 1;

    /**
     * The three modes read from the Int extra into mOpState; isNormalStaffType, isStudentType and
     * isHQStaffType test them, and isStaffType covers both staff modes.
     */
    public static final int STATE_STAFF_MANAGE = 0;

    public static final int STATE_STUDENT_MANAGE = 1;

    public static final int STATE_STAFF_MANAGE_HQ = 2;

    /**
     * -1 matches no mode, so every mode check is false until onCreate reads the extra, and also
     * when the extra is missing.
     */
    private int mOpState = -1;

    private Button mBtnAddStudent;

    private Button mBtnEditStudent;

    private ListView mListView;

    private StudentsAdapter mAdapter;

    private AlertDialog deleteConfirmDialog;

    /**
     * Toggled by the edit button and pushed to the adapter through setDeleteMode.
     */
    private boolean isInDeleteMode;

    /**
     * Id of the class being listed; it is set only in student mode, from the class found for the
     * user id extra, and is used for loading, fetching, inviting and the add screen.
     */
    public String classId;

    private ClassEntity mClass;

    private TitleActionBar mTitleActionBar;

    private TextView mTextStuCount;

    private TextView mTextListEmpty;

    private TextView mTextClass;

    /**
     * User id from the String extra; in student mode it resolves both the class and the class name
     * shown above the list.
     */
    private String clsUserId;

    private PopupWindow mPopupWindow;

    /**
     * Rows last read by the adapter's loadData; the field is reassigned to whatever loadData
     * returns, and the adapter is always handed a copy rather than this list itself.
     */
    private List<Map<String, Object>> mStudentList = new ArrayList<Map<String, Object>>();

    /**
     * Profile from ProfileDao.getCurrent; the edit permission and the school ids are read from it.
     */
    private Profile pf;

    // 判断 是否可 从网络上装载学生列表
    private boolean mLoadFinish = true;

    private TextView mBtnSendEmail;

    /**
     * Footer row holding the email button; it is hidden while students are in delete mode.
     */
    private View footerView;
    /**
     * The email dialog currently open; both its cancel button and the send completion dismiss it
     * through this field.
     */
    private AlertDialog sengdEmailDialog;
    /**
     * Inflated content of the email dialog; sendEmailListener reads the address from it when the
     * send button is pressed.
     */
    private View sendEmailView;

    /**
     * School whose staff are listed, set only in the staff modes and required by
     * startAddStaffActivity.
     */
    private String schoolId;

    /**
     * Only the two known modes set curTitle; otherwise it is left unchanged.
     */
    private void setTitleStub() {
        if (isStaffType()) {
            curTitle = getString(R.string.staff_manage);
        } else if (isStudentType()) {
            curTitle = getString(R.string.stu_list_title);
        }
    }

    /**
     * In student mode the add button opens AddClassActivity for this class, and visibility follows
     * canEditStudent. In the staff modes adding goes through the title bar, so only the edit
     * button is wired.
     */
    private void setAddButtonStub() {
        mBtnAddStudent = (Button) findViewById(R.id.stu_list_add_student);
        mBtnEditStudent = (Button) findViewById(R.id.stu_list_edit);

        if (isStudentType()) { // 设置添加学生功能
            mBtnAddStudent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent it = new Intent(StudentListActivity.this,
                            AddClassActivity.class);
                    // Type 1 with the class id is the student case; staff adds use the same extra
                    // keys with other type codes and the school id.
                    it.putExtra("com.brinotro.xdddev.yuan.Int", 1);
                    it.putExtra("com.brinotro.xdddev.yuan.String", classId);
                    // Started for a result so that a class deleted on that screen can close this
                    // one through ACTIVITY_RESULT_DELETED.
                    startActivityForResultWithTitle(it,
                            ADD_STUDENT_ACTIVITY_REQUEST, curTitle);
                }
            });
            mBtnEditStudent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // footerView is read only on click, and addFooterView sets it later in
                    // onCreate, before any tap can happen; the email footer is hidden while
                    // deleting.
                    isInDeleteMode = !isInDeleteMode;
                    if (isInDeleteMode) {
                        footerView.setVisibility(View.GONE);
                        mBtnEditStudent.setText(R.string.common_done);
                    } else {
                        footerView.setVisibility(View.VISIBLE);
                        mBtnEditStudent.setText(R.string.stu_list_edit);
                    }
                    // The adapter learns the mode only here, and notifyDataSetChanged redraws the
                    // rows to match it.
                    mAdapter.setDeleteMode(isInDeleteMode);
                    mAdapter.notifyDataSetChanged();
                }
            });
            // Without edit rights both buttons are hidden; updateUi repeats this check after each
            // load.
            if (pf.canEditStudent()) {
                setEditAndAddButtonVisibility(true);
            } else {
                setEditAndAddButtonVisibility(false);
            }
        } else if (isStaffType()) {
            // Staff are added through the title bar's right button and its popup, so the add
            // button stays hidden here.
            mBtnAddStudent.setVisibility(View.GONE);
            mBtnEditStudent.setText(R.string.stu_list_edit);
            mBtnEditStudent.setVisibility(View.VISIBLE);
            mBtnEditStudent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isInDeleteMode = !isInDeleteMode;
                    if (isInDeleteMode) {
                        mBtnEditStudent.setText(R.string.common_done);
                    } else {
                        mBtnEditStudent.setText(R.string.stu_list_edit);
                    }
                    mAdapter.setDeleteMode(isInDeleteMode);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void setEditAndAddButtonVisibility(boolean isVisible) {
        if (isVisible) {
            mBtnAddStudent.setVisibility(View.VISIBLE);
            mBtnEditStudent.setVisibility(View.VISIBLE);
        } else {
            mBtnAddStudent.setVisibility(View.GONE);
            mBtnEditStudent.setVisibility(View.GONE);
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below; when BaseActivity's mInitViewFail
        // is set, the rest of the set-up is skipped.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_list_activity);

        if (mInitViewFail)
            return;

        Bundle bundle = getIntent().getExtras();
        // 当前用户信息
        pf = ProfileDao.getCurrent();
        // With no current profile there is no permission or school to work with, so the screen
        // closes.
        if (pf == null) {
            finish();
            return;
        }
        if (bundle != null) {
            // A missing Int extra gives -1, which matches no mode.
            mOpState = bundle.getInt("com.brinotro.xdddev.yuan.Int", -1);
            String userId = bundle.getString("com.brinotro.xdddev.yuan.String");
            clsUserId = userId;

            // 重设 classId 为新选择的班级班级id
            if (isStudentType()) {
                // A user id that maps to no class closes the screen, since every student query
                // needs classId.
                mClass = ClassDao.getClassByUserId(userId);
                if (mClass == null) {
                    finish();
                    return;
                }
                classId = mClass.id;
            }
            if (isStaffType()) {
                // HQ mode uses the profile's own schoolId only for an HQ profile; any other
                // profile, and normal staff mode, falls back to getCurrentSchoolId.
                if (isHQStaffType() && pf.isFromHq) {
                    schoolId = pf.schoolId;
                } else {
                    schoolId = pf.getCurrentSchoolId();
                }
            }
        } else {
            // No extras means no mode or id to show, so the screen closes.
            finish();
            return;
        }

        setTitleStub();
        // Students get title bar type 3 with no right text; staff get type 1 with an add label,
        // whose button opens the popup through onActionButtonClicked.
        int titleType = 3;
        String rightTileString = null;
        if (isStaffType()) {
            titleType = 1;
            rightTileString = getResources().getString(R.string.common_add);
        }
        mTitleActionBar = (TitleActionBar) findViewById(R.id.title_bar);
        mTitleActionBar.setTitleActionBarListener(this);
        mTitleActionBar.setTitleActionBar(titleType, preTitle, preTitlePicId,
                curTitle, 0, rightTileString, 0);

        mTextStuCount = (TextView) findViewById(R.id.stu_list_student_count);
        // Shows a loading label until updateUi writes the real count.
        mTextStuCount.setText(R.string.loading_label);
        mTextListEmpty = (TextView) findViewById(R.id.stu_list_empty_text);

        mListView = (ListView) findViewById(R.id.students_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Each adapter item is a map whose "user" entry holds the row data; a row without
                // that entry does nothing when clicked.
                Map<String, Object> m = (Map<String, Object>) mAdapter
                        .getItem(position);
                StudentsAdapter.AdapterData obj = null;
                if (m != null) {
                    obj = (StudentsAdapter.AdapterData) m.get("user");
                }
                if (obj != null) {
                    // The profile screen opens only for users found in local storage, with the
                    // class id added only in student mode; onResume reloads the list when the user
                    // comes back.
                    User usr = UserDao.getUserByID(obj.userId);
                    if (usr != null) {
                        Intent it = new Intent(StudentListActivity.this,
                                EditStudentProfileActivity.class);
                        it.putExtra("com.brinotro.xdd.medal_grid.student_id",
                                obj.userId);
                        if (isStudentType())
                            it.putExtra("com.brinotro.xdd.class_id", classId);
                        startActivityForResult(it, 60);
                    }
                }
            }
        });

        // Runs after the profile and mOpState are known, since both decide which buttons show.
        setAddButtonStub();

        if (isStudentType()) {
            mTextClass = (TextView) findViewById(R.id.stu_list_class);
            mTextClass.setVisibility(View.VISIBLE);
            // In student mode the class name comes from the user record for clsUserId and passes
            // through EmotionManager.dealContent before display.
            User user = UserDao.getUserByID(clsUserId);
            EmotionManager.dealContent(mTextClass, user.getFullName());
        }

        // The footer is added before setAdapter, which older ListView versions require.
        addFooterView();

        // The adapter is built with the mode so that it can load either students or staff.
        mAdapter = new StudentsAdapter(this, mOpState);
        mListView.setAdapter(mAdapter);
    }

    private void addFooterView() {
        // Inflated with the application context and no parent; the footer's email button opens
        // showSendEmailDialog in every mode.
        footerView = LayoutInflater.from(XddApp.context).inflate(
                R.layout.student_list_bottom, null);
        mBtnSendEmail = (TextView) footerView
                .findViewById(R.id.stu_list_button_email);
        mBtnSendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSendEmailDialog();
            }
        });
        mListView.addFooterView(footerView);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Staff are refetched from the server on every resume. A student load starts only when no
        // network fetch is pending, because mLoadFinish stays false from the start of
        // fetchStudents until its completion.
        if (isStaffType()) {
            fetchStaff();
        } else if (mLoadFinish) { // 学生列表
            loadStudent(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a deleted class reported by the add screen closes this one; all other results go to
        // BaseActivity.
        if (requestCode == ADD_STUDENT_ACTIVITY_REQUEST
                && resultCode == ACTIVITY_RESULT_DELETED) { // 班级被删除了，退出界面
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void fetchStaff() {
        // HQ mode fetches only for an HQ profile; otherwise nothing is loaded and the count keeps
        // its loading label.
        if (isHQStaffType()) {
            ProfileDao.getCurrent();
            if (pf.isFromHq) {
                TaskUtil.TaskThread thread = TaskUtil.executeProtocol(UserProtocol
                        .getSchoolHQStaffProtocol(pf.schoolId),
                        new TaskUtil.ProtocolCompletion() {
                            @Override
                            public void onComplete(int errorCode,
                                    XddException ex) {
                                closeProgressBar();
                                // After an error is reported, the adapter still reloads staff for
                                // schoolId and updateUi still runs.
                                if (errorCode != 0) {
                                    onException(errorCode, ex, -1);
                                }
                                mAdapter.loadStaff(schoolId);
                                mAdapter.notifyDataSetChanged();
                                updateUi();
                            }
                        });

                // A progress bar shows on every staff fetch, unlike the student path, which shows
                // one only while the list is empty.
                startProgressBar(R.string.loading_label, thread);
                registerThread(thread);
            }
        } else if (isNormalStaffType()) {
            TaskUtil.TaskThread thread = TaskUtil.executeProtocol(UserProtocol
                    .getSchoolStaffProtocol(), new TaskUtil.ProtocolCompletion() {
                @Override
                public void onComplete(int errorCode, XddException ex) {
                    closeProgressBar();

                    if (errorCode != 0) {
                        onException(errorCode, ex, -1);
                    }
                    mAdapter.loadStaff(schoolId);
                    mAdapter.notifyDataSetChanged();
                    updateUi();
                }
            });

            startProgressBar(R.string.loading_label, thread);
            registerThread(thread);
        }
    }

    // localOnly 判断 是否可 从网络上装载学生列表
    private void loadStudent(final boolean localOnly) {

        // The task fills mStudentList through mAdapter.loadData, and the completion copies it into
        // the adapter. With localOnly false it then calls fetchStudents, whose success calls
        // loadStudent(true), so one full pass is a local read, a network fetch and a local
        // re-read; the true flag stops the cycle.
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {

            @Override
            public void execute() throws Exception {
                mStudentList.clear();
                mStudentList = mAdapter.loadData(classId);
            }
        }, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errorCode, XddException ex) {
                // A null result never reaches the adapter, so whatever it already held is still
                // shown. An empty one empties it, as when the last student has left the class.
                if (mStudentList != null) {
                    mAdapter.loadStudent(new ArrayList<Map<String, Object>>(
                            mStudentList));
                }
                closeProgressBar();
                mAdapter.notifyDataSetChanged();
                updateUi();

                if (!localOnly) {
                    // Set false before the fetch so that onResume starts no second one meanwhile.
                    mLoadFinish = false;
                    fetchStudents();
                }
            }
        });
        // The progress bar and the hidden empty text appear only when nothing is listed yet; with
        // rows already shown, the reload runs quietly.
        if (mAdapter.getStudentCount() <= 0) {
            startProgressBar(R.string.loading_label, thread);
            mTextListEmpty.setVisibility(View.GONE);
        }
        registerThread(thread);

    }

    private void fetchStudents() {
        // Fetches the class's students from the server; on success the rows are re-read through
        // loadStudent(true).
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(StudentProtocol
                .getFetchAllProtocol(classId), new TaskUtil.ProtocolCompletion() {

            @Override
            public void onComplete(int errorCode, XddException ex) {
                // Cleared whatever the outcome, so the next onResume can load again.
                mLoadFinish = true;
                if (errorCode == 0) {
                    loadStudent(true);
                } else if (errorCode == 404) {
                    Toast.makeText(StudentListActivity.this,
                            R.string.class_not_exist, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    onException(errorCode, ex, -1);
                }
                closeProgressBar();
            }
        });
        if (mAdapter.getStudentCount() <= 0) {
            startProgressBar(R.string.loading_label, thread);
            mTextListEmpty.setVisibility(View.GONE);
        }
        registerThread(thread);
    }

    private void showDeleteConfirmDialog(final String id) {
        // Only one confirm dialog exists at a time. While it is open the field is non-null and
        // further taps are ignored, and its dismiss listener clears the field so the next tap
        // builds a fresh dialog bound to that row's id.
        if (deleteConfirmDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setPositiveButton(
                    R.string.common_confirm,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The mode picks staff or student deletion.
                            if (isStaffType()) {
                                doDeleteStaff(id);
                            } else {
                                doDeleteStudent(id);
                            }
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.common_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            if (isStaffType()) {
                builder.setMessage(R.string.staff_list_delete_confirmation);
            } else {
                builder.setMessage(R.string.stu_list_delete_confirmation);
            }
            deleteConfirmDialog = builder.create();
            deleteConfirmDialog
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            deleteConfirmDialog = null;
                        }
                    });
            deleteConfirmDialog.show();
        }
    }

    /**
     * Public entry for a row's delete action; it goes straight to the confirm dialog.
     */
    public void onDeleteClicked(String id, boolean isTeacher) {
        showDeleteConfirmDialog(id);
    }

    private void doDeleteStudent(final String id) {
        // Deletes a student on the server, then reloads the class's rows through the adapter.
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(StudentProtocol
                .getDeleteProtocl(id), new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errorCode, XddException ex) {
                closeProgressBar();
                if (errorCode == 0) {
                    mStudentList.clear();
                    mStudentList = mAdapter.loadData(classId);
                    if (mStudentList != null) {
                        mAdapter.loadStudent(new ArrayList<Map<String, Object>>(
                                mStudentList));
                    }
                    mAdapter.notifyDataSetChanged();
                    updateUi();

                } else if (errorCode == 404) {
                    // A 404 is taken to mean the student is already gone on the server, so the
                    // local record is removed by user id and the rows are reloaded; unlike the
                    // success branch, rows reach the adapter only when some remain.
                    StudentDao.deleteByStudentUserId(id);
                    mStudentList.clear();
                    mStudentList = mAdapter.loadData(classId);
                    if (mStudentList != null && mStudentList.size() > 0) {
                        mAdapter.loadStudent(new ArrayList<Map<String, Object>>(
                                mStudentList));
                    }
                    mAdapter.notifyDataSetChanged();
                    updateUi();
                } else {
                    onException(errorCode, ex, -1);
                }
            }
        });

        // The progress bar shows the deleting label until the completion closes it.
        startProgressBar(R.string.common_net_delete, thread);
        registerThread(thread);
    }

    private void doDeleteStaff(final String id) {
        // The user is removed from local storage only after the server confirms, and staff for
        // schoolId are then reloaded; any error, including 404, goes to onException.
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(SchoolProtocol
                .deleteStaffProtocol(schoolId, id), new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errorCode, XddException ex) {
                closeProgressBar();
                if (errorCode == 0) {
                    UserDao.deleteUserById(id);
                    mAdapter.loadStaff(schoolId);
                    mAdapter.notifyDataSetChanged();
                    updateUi();

                } else {
                    onException(errorCode, ex, -1);
                }
            }
        });

        startProgressBar(R.string.common_net_delete, thread);
        registerThread(thread);
    }

    /**
     * Example: in student mode with 3 students, the count format gets 3, the list shows, and both
     * buttons follow canEditStudent. With 0 students, the edit button and the list hide even for
     * an editor, while the add button stays visible.
     */
    private void updateUi() {
        String countString;
        int count;
        if (isStudentType()) {
            count = mAdapter.getStudentCount();
            countString = getString(R.string.stu_list_stu_count_format, count);
            if (pf.canEditStudent()) {
                setEditAndAddButtonVisibility(true);
            } else {
                setEditAndAddButtonVisibility(false);
            }
        } else {
            count = mAdapter.getStaffCount();
            countString = getString(R.string.staff_list_count_format, count);
        }
        mTextStuCount.setText(countString);
        // A count of 0 hides the edit button and the list and shows the empty text instead. Else
        // the edit button shows; for students the permission branch above has already set it.
        if (count == 0) {
            mBtnEditStudent.setVisibility(View.GONE);
            mTextListEmpty.setVisibility(View.VISIBLE);
            mTextListEmpty.setText(R.string.stu_list_empty);
            mListView.setVisibility(View.GONE);
        } else {
            if (!isStudentType()) {
                mBtnEditStudent.setVisibility(View.VISIBLE);
            }
            mTextListEmpty.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    private void showSendEmailDialog() {
        // The address field starts with the email saved for the current account id, which
        // SendEmialProtocolCompletion stores after a successful send; null is the default passed
        // for the lookup.
        String prefill = DictionaryDao.getString(
                "com.brinotro.dictionary.type.email", AccountDao
                        .getCurrentUserId(), null);
        // input
        sendEmailView = getLayoutInflater().inflate(
                R.layout.reset_password_dialog, null);
        // The reset-password dialog layout is reused here, with only its tip text replaced.
        EditText inputEdit = (EditText) sendEmailView
                .findViewById(R.id.reset_email);
        inputEdit.setText(prefill);
        TextView tipText = (TextView) sendEmailView
                .findViewById(R.id.dialog_tip);
        tipText.setText(getString(R.string.send_student_list_tip));

        // dialog
        sengdEmailDialog = new AlertDialog.Builder(this).setTitle(
                R.string.students_send_email).setView(sendEmailView)
                .setPositiveButton(R.string.emotion_delete_yes,
                        new sendEmailListener()).setNegativeButton(
                        R.string.common_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Cancel dismisses through the field, which holds the dialog this
                                // builder just showed.
                                sengdEmailDialog.dismiss();
                            }
                        }).show();
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton button) {
        // LEFT goes back; RIGHT acts only in the staff modes, where it opens the add popup.
        switch (button) {
        case LEFT:
            onBackPressed();
            break;
        case RIGHT:
            if (isStaffType()) {
                showPopupWindow();
            }
            break;
        default:
            break;
        }
    }

    public void startAddStaffActivity() {
        // Without a school id nothing starts. Otherwise AddClassActivity gets addStaffType and
        // schoolId in the extras that the student add fills with 1 and classId. It is not started
        // for a result, so the next onResume refetch shows the new staff member.
        if (schoolId == null || schoolId.length() == 0) {
            return;
        }
        Intent it = new Intent(StudentListActivity.this, AddClassActivity.class);
        it.putExtra("com.brinotro.xdddev.yuan.Int", addStaffType);
        it.putExtra("com.brinotro.xdddev.yuan.String", schoolId);
        startActivityWithTitle(it, curTitle, 0);
    }

    public void initPopupWindow() {
        // HQ mode uses staff_add_hq_layout and wires only master and admin; normal staff mode
        // inflates staff_add_layout instead and also wires form master, doctor and teacher.
        View popupView = LayoutInflater.from(this).inflate(
                R.layout.staff_add_hq_layout, null);
        if (isNormalStaffType()) {
            popupView = LayoutInflater.from(this).inflate(
                    R.layout.staff_add_layout, null);
        }
        mPopupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        // A background drawable is set so that outside touches dismiss the popup, which older
        // platform versions need.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        Button masterBtn = (Button) popupView.findViewById(R.id.add_master);
        masterBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each button stores its type code first, because startAddStaffActivity reads
                // addStaffType, then closes the popup.
                addStaffType = 2;
                startAddStaffActivity();
                mPopupWindow.dismiss();
            }
        });
        Button adminBtn = (Button) popupView.findViewById(R.id.add_admin);
        adminBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addStaffType = 4;
                startAddStaffActivity();
                mPopupWindow.dismiss();
            }
        });
        if (isNormalStaffType()) {
            Button formMasterBtn = (Button) popupView
                    .findViewById(R.id.add_form_master);
            formMasterBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    addStaffType = 5;
                    startAddStaffActivity();
                    mPopupWindow.dismiss();
                }
            });
            Button doctorBtn = (Button) popupView.findViewById(R.id.add_doctor);
            doctorBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    addStaffType = 6;
                    startAddStaffActivity();
                    mPopupWindow.dismiss();
                }
            });
            Button teacherBtn = (Button) popupView
                    .findViewById(R.id.add_teacher);
            teacherBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    addStaffType = 3;
                    startAddStaffActivity();
                    mPopupWindow.dismiss();
                }
            });
        }
    }

    public void showPopupWindow() {
        // The popup is built once and reused for later taps.
        if (mPopupWindow == null) {
            initPopupWindow();
        }
        int screenWidth = ViewUtils.getDisplayWidth(StudentListActivity.this);
        int width = getResources().getDimensionPixelSize(
                R.dimen.activity_filter_width);
        int marginTop = getResources().getDimensionPixelSize(
                R.dimen.activity_filter_top_margin);
        int marginRight = getResources().getDimensionPixelSize(
                R.dimen.activity_filter_right_margin);
        // x is an offset from the title bar's left edge that puts the popup's right side
        // marginRight from the screen's right edge: a 1080-pixel screen, a 400-pixel popup and a
        // 20-pixel margin give x = 660, spanning 660 to 1060 when the bar starts at 0.
        int x = screenWidth - width - marginRight;
        mPopupWindow.showAsDropDown(mTitleActionBar, x, marginTop);
    }

    private boolean isStudentType() {
        return mOpState == STATE_STUDENT_MANAGE;
    }

    /**
     * True for both staff modes, so titles, deletion, schoolId and the email target are shared
     * between them.
     */
    private boolean isStaffType() {
        return isNormalStaffType() || isHQStaffType();
    }

    private boolean isNormalStaffType() {
        return mOpState == STATE_STAFF_MANAGE;
    }

    private boolean isHQStaffType() {
        return mOpState == STATE_STAFF_MANAGE_HQ;
    }

    /**
     * Positive button of the email dialog: it checks the address, then sends a class invite in
     * student mode or the staff list in any other mode.
     */
    private class sendEmailListener implements
            DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            EditText inputEdit = (EditText) sendEmailView
                    .findViewById(R.id.reset_email);
            String email = inputEdit.getText().toString().trim();

            if (!email
                    .matches("^([a-zA-Z0-9_-])+(\\.([a-zA-Z0-9_-])+){0,}@([a-zA-Z0-9_-])+((\\.[a-zA-Z0-9_-]{2,3}){1,2})$")) {
                Toast.makeText(StudentListActivity.this,
                        R.string.stu_list_bad_email, Toast.LENGTH_LONG).show();
                return;
            }
            TaskUtil.TaskThread thread = null;
            // Any mode other than student sends to schoolId.
            if (isStudentType()) {
                thread = TaskUtil.executeProtocol(StudentProtocol
                        .getInviteProtocol(classId, email),
                        new SendEmialProtocolCompletion(email));
            } else {
                thread = TaskUtil.executeProtocol(SchoolProtocol
                        .sendStaffProtocol(schoolId, email),
                        new SendEmialProtocolCompletion(email));
            }

            startProgressBar(R.string.processing_reset, thread);
            registerThread(thread);
        }
    }

    /**
     * Completion shared by both email sends; it keeps the address so that the address is saved
     * only after success.
     */
    private class SendEmialProtocolCompletion implements TaskUtil.ProtocolCompletion {
        private String email;

        public SendEmialProtocolCompletion(String email) {
            this.email = email;
        }

        @Override
        public void onComplete(int errorCode, XddException ex) {
            closeProgressBar();
            // Closes the email dialog whatever the outcome.
            sengdEmailDialog.dismiss();
            if (errorCode == 0) {
                showEmailSendSuccDialog();
                // The saved address prefills the next email dialog for this account.
                DictionaryDao.save("com.brinotro.dictionary.type.email",
                        AccountDao.getCurrentUserId(), email);
            } else if (errorCode == 404) {
                // A 404 shows the class-deleted notice and closes the screen, in either mode.
                Toast.makeText(StudentListActivity.this,
                        R.string.class_deleted, Toast.LENGTH_LONG).show();
                finish();
            } else {
                // Other failures show a short send-failed toast before the shared error handling.
                activityToast.show(
                        getString(R.string.common_send_fail),
                        Toast.LENGTH_SHORT);
                onException(errorCode, ex, -1);
            }
        }
    }

    private void showEmailSendSuccDialog() {
        // Guarded by BaseActivity's isShowing(), so the success dialog is built only when that
        // check returns true.
        if (isShowing()) {
            new AlertDialog.Builder(this).setTitle(
                    R.string.send_email_success_toast_title).setMessage(
                    R.string.send_email_success_toast_content)
                    .setNegativeButton(R.string.common_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
        }
    }
}
