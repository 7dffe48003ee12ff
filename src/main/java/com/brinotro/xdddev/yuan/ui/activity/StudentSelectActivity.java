/*
 * Issues a medal to selected students of one class. onCreate resolves the class from the class
 * user id passed in and starts loadStudents, which refreshes the student and medal lists on a task
 * thread and fills the list with student names. The right title button runs chooseMedal, which
 * collects the checked students and offers the medals in a dialog. Choosing a medal calls issue,
 * which sends the award and closes the screen on success.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.StudentDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.Student;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.MedalProtocol;
import com.brinotro.xdddev.yuan.protocol.StudentProtocol;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 颁发奖章：选出班里的学生，再选一枚奖章颁发给他们。
 */
public class StudentSelectActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * Class id used for both the server fetch and the local student query.
     */
    private String mClassId;
    private ListView mListView;
    /**
     * Kept in the same order as the list rows, so a checked position i maps to mStudents.get(i).
     */
    private final List<Student> mStudents = new ArrayList<Student>();
    /**
     * Created once with the activity; its medal names and ids are read after loadStudents has
     * executed it.
     */
    private final MedalProtocol mMedals = MedalProtocol.getMedalListProtocol();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_select_activity);
        if (mInitViewFail) {
            return;
        }
        ClassEntity cls = ClassDao.getClassByUserId(getIntent().getStringExtra("com.brinotro.xdd.medal_grid.class_user_id"));
        // An unknown class user id ends the activity before the title bar or list is set up.
        if (cls == null) {
            finish();
            return;
        }
        mClassId = cls.id;
        curTitle = getString(R.string.menu_medal_issuing);
        TitleActionBar bar = (TitleActionBar) findViewById(R.id.title_bar);
        bar.setTitleActionBar(1, preTitle, preTitlePicId, curTitle, getString(R.string.medal_issue_done));
        bar.setTitleActionBarListener(this);
        mListView = (ListView) findViewById(R.id.student_select_list);
        loadStudents();
    }

    private void loadStudents() {
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {
            @Override
            public void execute() throws Exception {
                // The two fetches run in sequence; if the student fetch throws, the medals are not
                // fetched and mStudents keeps its previous content.
                StudentProtocol.getFetchAllProtocol(mClassId).execute();
                mMedals.execute();
                // The list is rebuilt from the local store after the fetch rather than from the
                // reply itself.
                mStudents.clear();
                mStudents.addAll(StudentDao.getStudentByClassIdSorted(mClassId));
            }
        }, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, XddException e) {
                closeProgressBar();
                if (code == 0) {
                    List<String> names = new ArrayList<String>();
                    for (Student s : mStudents) {
                        names.add(s.name);
                    }
                    // Only names go to the adapter, so row order must stay in step with mStudents.
                    mListView.setAdapter(new ArrayAdapter<String>(StudentSelectActivity.this,
                            R.layout.student_select_item, names));
                } else {
                    onException(code, e, -1);
                }
            }
        });
        registerThread(thread);
        startProgressBar(R.string.loading_label, thread);
    }

    private void chooseMedal() {
        final ArrayList<String> userIds = new ArrayList<String>();
        SparseBooleanArray checked = mListView.getCheckedItemPositions();
        for (int i = 0; i < mStudents.size(); i++) {
            // checked is null when the list has no choice mode set, which counts as no selection.
            if (checked != null && checked.get(i)) {
                userIds.add(mStudents.get(i).userId);
            }
        }
        if (userIds.isEmpty()) {
            activityToast.show(R.string.check_health_no_student_selected, Toast.LENGTH_SHORT);
            return;
        }
        // With no medals there is nothing to pick, so a toast is shown instead of the dialog.
        if (mMedals.getMedalIds().isEmpty()) {
            activityToast.show(R.string.medal_issue_no_medal, Toast.LENGTH_SHORT);
            return;
        }
        new AlertDialog.Builder(this).setTitle(R.string.menu_medal_issuing)
                .setItems(mMedals.getMedalNames().toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // userIds is captured when chooseMedal runs, so the recipients are fixed
                        // when the dialog opens.
                        issue(mMedals.getMedalIds().get(which), userIds);
                    }
                }).setNegativeButton(R.string.common_cancel, null).show();
    }

    private void issue(String medalId, List<String> userIds) {
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(MedalProtocol.getIssueProtocol(medalId, userIds),
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int code, XddException e) {
                        closeProgressBar();
                        if (code == 0) {
                            Toast.makeText(StudentSelectActivity.this, R.string.medal_issue_issued, Toast.LENGTH_LONG).show();
                            // The screen closes only after a successful award; on failure it stays
                            // open so the user can try again.
                            finish();
                        } else {
                            onException(code, e, -1);
                        }
                    }
                });
        registerThread(thread);
        startProgressBar(R.string.common_processing, thread);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        switch (clicked) {
        case LEFT:
            onBackPressed();
            break;
        case RIGHT:
            chooseMedal();
            break;
        default:
            break;
        }
    }
}
