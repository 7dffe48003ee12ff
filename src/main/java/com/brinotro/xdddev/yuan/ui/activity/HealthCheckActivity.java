/*
 * Shows and edits one class's daily health check records, then submits them to the server. Each
 * resume, or each time connectivity returns, runs a background LoadStudentTask. The task fetches
 * check-in ids and health checks, or falls back to empty lists and sets isLoadedFromLocal when the
 * network fails. It then builds adapter items under LOCK, and the completion callback applies them
 * in updateUI under the same lock. Per-status counts live in mCounts and follow row edits through
 * onItemHealthChanged. Detail text is edited in MultilineEditorActivity and written back in
 * onActivityResult, and the modified flag decides whether leaving needs confirmation.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.StudentDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.HealthCheck;
import com.brinotro.xdddev.yuan.entity.Student;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.exception.XddNetworkException;
import com.brinotro.xdddev.yuan.protocol.DailyCheckProtocol;
import com.brinotro.xdddev.yuan.protocol.StudentProtocol;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.adapter.HealthCheckAdapter;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;
import com.brinotro.xdddev.yuan.util.LogUtils;
import com.brinotro.xdddev.yuan.util.ToastTextUtil;
import com.brinotro.xdddev.yuan.views.LettersSelectionBar;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 编辑具体的保健情况
 */
public class HealthCheckActivity extends BaseActivity implements LettersSelectionBar.OnLetterSelectedListener {
    /**
     * Key for the class id in the launching intent and in saved state, and also the key under
     * which onActivityResult reads the edited detail text.
     */
    private static final String EXTRA_STRING = "com.brinotro.xdddev.yuan.String";
    /**
     * Saved-state key for mHealthCheckList. Restoring it lets a recreated activity keep
     * unsubmitted edits.
     */
    private static final String SAVED_BUNDLE_HEALTH_CHECK_LIST =
        "com.brinotro.xdddev.health_check_activity.health_check_list";
    private static final String SAVED_BUNDLE_HEALTH_CHECK_MODIFIED =
        "com.brinotro.xdddev.health_check_activity.health_check_modified";
    private static final String SAVED_BUNDLE_EDITING_POSITION =
        "com.brinotro.xdddev.health_check_activity.editing_position";
    /**
     * Despite its name, this key stores mEditingUserId, a user id string, not an index.
     */
    private static final String SAVED_BUNDLE_EDITING_INDEX =
        "com.brinotro.xdddev.health_check_activity.editing_index";

    private static final int DIALOG_EXIT_CONFIRMATION = 10;
    /**
     * Request code for the detail editor, matched in onActivityResult.
     */
    private static final int REQUEST_EDIT_HEALTH_CHECK_DETAIL = 50;

    /**
     * Static, so it is shared by every instance. It guards the fields LoadStudentTask writes on
     * its worker thread and updateUI reads on completion.
     */
    private static final Object LOCK = new Object();

    private TitleActionBar mTitleActionBar;

    private LettersSelectionBar letterIndexBar;
    private TextView toastTv;
    /**
     * Left margin for the floating letter label, read once from ToastTextUtil and applied on every
     * letter selection.
     */
    private int toastLetterMarginLeft;
    private final NetworkStateListener mListener = new NetworkStateListener();

    private HealthCheckAdapter mAdapter;
    private TextView mTextDesc;
    private TextView mTextEmpty;
    private ListView mListView;

    /**
     * Counts per health status, indexed by status type 0 to 2. It is replaced from the adapter in
     * updateUI and adjusted one step at a time in onItemHealthChanged.
     */
    private int[] mCounts = new int[] { 0, 0, 0 };
    private String mClassId;
    private String mClassName;
    /**
     * True when the last load hit a network failure and used empty fallback lists. While true,
     * submit is disabled and the description shows a load-failure message.
     */
    private boolean isLoadedFromLocal = false;
    private boolean modified = false;
    /**
     * Row position and user id of the record open in the detail editor. Both are saved across
     * recreation.
     */
    private int mEditingPosition = -1;
    private String mEditingUserId = null;
    private final List<Student> mStudents = new ArrayList<Student>();
    /**
     * Null means not fetched yet. A non-null list, for example one restored from saved state,
     * stops LoadStudentTask from refetching health checks.
     */
    private List<HealthCheck> mHealthCheckList = null;
    private List<String> mCheckedInIds = null;
    /**
     * Items built off the UI thread and handed to the adapter only in updateUI.
     */
    private List<HealthCheckAdapter.HealthCheckItem> mAdapterItemsTemp = null;

    private class LoadStudentTask extends AbstractTask {
        @Override
        public void execute() throws Exception {
            synchronized (LOCK) {
                // A previous fallback load left empty lists in place. Clearing them forces this
                // run to retry both network fetches.
                if (isLoadedFromLocal) {
                    mCheckedInIds = null;
                    mHealthCheckList = null;
                }
                isLoadedFromLocal = false;

                // Check-in ids are fetched only when missing, so a later load reuses ids from an
                // earlier successful fetch.
                if (mCheckedInIds == null) {
                    DailyCheckProtocol checkInProtocol = DailyCheckProtocol.getCheckInStatusProtocol(mClassId);
                    try {
                        checkInProtocol.execute();
                        mCheckedInIds = checkInProtocol.getUserIdResult();
                    } catch (XddNetworkException e) {
                        isLoadedFromLocal = true;
                        // A network failure is not reported as an error. It yields an empty list
                        // and the fallback flag, and the load still completes. Other exceptions
                        // propagate out of execute().
                        mCheckedInIds = new ArrayList<String>();
                    }
                }

                if (mHealthCheckList == null) {
                    StudentProtocol protocol = StudentProtocol.getFetchAllProtocol(mClassId);
                    DailyCheckProtocol healthProtocol = DailyCheckProtocol.getHealthCheckProtocol(mClassId);
                    try {
                        // If the student fetch fails, the health check fetch is skipped and both
                        // are treated as one network failure. The students themselves are read
                        // from StudentDao below, not from this protocol.
                        protocol.execute();
                        healthProtocol.execute();
                        mHealthCheckList = healthProtocol.getHealthCheckResult();
                    } catch (XddNetworkException e) {
                        isLoadedFromLocal = true;
                        mHealthCheckList = new ArrayList<HealthCheck>();
                    }
                }

                // Rebuilt on every load so the student list matches StudentDao for this class.
                mStudents.clear();
                mStudents.addAll(StudentDao.getStudentByClassIdSorted(mClassId));

                // Keeps buildItems from ever getting a null id list.
                if (mCheckedInIds == null) {
                    mCheckedInIds = new ArrayList<String>();
                }
                mAdapterItemsTemp = mAdapter.buildItems(mStudents, mHealthCheckList, mCheckedInIds);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.health_check_activity);

        // Stops setup when BaseActivity reports that the content view failed to initialise.
        if ( mInitViewFail ) return;

        // The intent supplies the class id, but saved state below takes precedence on recreation.
        mClassId = getIntent().getStringExtra(EXTRA_STRING);
        modified = false;
        if (savedInstanceState != null) {
            mClassId = savedInstanceState.getString(EXTRA_STRING);
            mHealthCheckList = (List<HealthCheck>) savedInstanceState.getSerializable(SAVED_BUNDLE_HEALTH_CHECK_LIST);
            modified = savedInstanceState.getBoolean(SAVED_BUNDLE_HEALTH_CHECK_MODIFIED, false);
            mEditingPosition = savedInstanceState.getInt(SAVED_BUNDLE_EDITING_POSITION, -1);
            mEditingUserId = savedInstanceState.getString(SAVED_BUNDLE_EDITING_INDEX);
        }
        // Without a class id nothing can be loaded, so the activity explains why and closes.
        if (mClassId == null || mClassId.length() <= 0) {
            Toast.makeText(this, getString(R.string.check_health_error_no_class_specified), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // An unknown class gets an empty name, which only affects the description text.
        final ClassEntity cls = ClassDao.getClassById(mClassId);
        if (cls != null) {
            mClassName = cls.name;
        } else {
            mClassName = "";
        }

        curTitle = getString(R.string.check_health_title);

        mTitleActionBar = (TitleActionBar)findViewById(R.id.title_bar);
        mTitleActionBar.setTitleActionBar(1, null, R.drawable.ic_menu, curTitle, 0, getString(R.string.check_health_done), 0);
        mTitleActionBar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {
            @Override
            public void onActionButtonClicked(TitleActionBar.TitleButton btn) {
                switch (btn) {
                case LEFT:
                    onBackPressed();
                    break;
                case RIGHT:
                    confirmSubmit(); // 完成, 提交到后台
                    break;
                default:
                    break;
                }
            }
        });

        mTextDesc = (TextView) findViewById(R.id.health_check_desc);
        mTextDesc.setText(R.string.check_health_loading);

        mTextEmpty = (TextView) findViewById(R.id.health_check_no_item);
        mListView = (ListView) findViewById(R.id.health_check_list);
        mAdapter = new HealthCheckAdapter(this);
        mListView.setAdapter(mAdapter);

        // 字母索引
        letterIndexBar = (LettersSelectionBar) findViewById(R.id.people_select_bar);
        // Letter taps on the index bar arrive in onLetterSelected.
        letterIndexBar.setOnLetterSelectedListener(this);
        letterIndexBar.setBarTextColor(Color.BLACK);

        toastTv = (TextView) findViewById(R.id.toastLetter);

        initToastLetter();
        setToastLetterParas();
    }

    private void initToastLetter() {
        toastLetterMarginLeft = ToastTextUtil.getToastTextLeftMargin();
    }

    private void setToastLetterParas() {
        toastTv.setTextSize(30);
        toastTv.setTypeface(Typeface.DEFAULT_BOLD);
        toastTv.setTextColor(Color.BLACK);
    }

    /**
     * 网络状态监听器
     */
    private class NetworkStateListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a regained connection triggers a reload. Loss of connectivity is ignored.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if (!noConnectivity) {
                    loadStudents();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is active only between onResume and onPause. Loading on every resume also
        // refreshes after returning from the detail editor.
        registerReceiver(mListener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        loadStudents();
    }

    @Override
    public void onPause() {
        try {
            // unregisterReceiver throws if the receiver is not registered. The exception is
            // printed and pause continues.
            unregisterReceiver(mListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_STRING, mClassId);
        // The cast requires the list object to be Serializable.
        outState.putSerializable(SAVED_BUNDLE_HEALTH_CHECK_LIST, (Serializable) mHealthCheckList);
        outState.putBoolean(SAVED_BUNDLE_HEALTH_CHECK_MODIFIED, modified);
        // The editing position and user id are written only when set. Reads default to -1 and
        // null, so absent keys restore the unset state.
        if (mEditingPosition != -1) {
            outState.putInt(SAVED_BUNDLE_EDITING_POSITION, mEditingPosition);
        }
        if (mEditingUserId != null) {
            outState.putString(SAVED_BUNDLE_EDITING_INDEX, mEditingUserId);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Repeats the restore done in onCreate. It runs before onResume, so these values are in
        // place before loadStudents starts.
        mClassId = savedInstanceState.getString(EXTRA_STRING);
        mHealthCheckList = (List<HealthCheck>) savedInstanceState.getSerializable(SAVED_BUNDLE_HEALTH_CHECK_LIST);
        modified = savedInstanceState.getBoolean(SAVED_BUNDLE_HEALTH_CHECK_MODIFIED, false);
        mEditingPosition = savedInstanceState.getInt(SAVED_BUNDLE_EDITING_POSITION, -1);
        mEditingUserId = savedInstanceState.getString(SAVED_BUNDLE_EDITING_INDEX);
    }

    @Override
    public void onBackPressed() {
        // Unsaved changes turn back into a leave-or-stay dialog instead of closing at once.
        if (modified) {
            showDialogEx(DIALOG_EXIT_CONFIRMATION);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_EDIT_HEALTH_CHECK_DETAIL:
            // A cancelled edit leaves the record and the modified flag unchanged.
            if (resultCode == Activity.RESULT_CANCELED) {
                // do nothing if it is cancelled
                return;
            }
            if (data != null) {
                String detail = data.getStringExtra(EXTRA_STRING);
                if (detail == null) {
                    detail = "";
                }
                // The record is looked up by user id rather than position, so it is still found
                // after a reload reorders or rebuilds the rows.
                if (mEditingUserId != null) {
                    HealthCheck hc = mAdapter.getHealthCheckByUserId(mEditingUserId);
                    if (hc != null) {
                        hc.detail = detail;
                        modified = true;
                    }
                }
            } else {
                LogUtils.e("No data.");
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_EXIT_CONFIRMATION:
            return new AlertDialog.Builder(this).setMessage(R.string.check_health_exit_confirmation)
                .setPositiveButton(R.string.check_in_out_i_will_leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Leaving from this dialog discards all edits without submitting.
                        finish();
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.check_in_out_stay_here, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();
        default:
            return super.onCreateDialog(id);
        }
    }

    private void confirmSubmit() {
        submitResult();
    }

    private void submitResult() {
        // An absent or empty list, for example after an empty load in updateUI, gives a toast
        // instead of a submit.
        if (mHealthCheckList == null || mHealthCheckList.size() == 0) {
            activityToast.show(R.string.check_health_no_student_selected, Toast.LENGTH_SHORT);
            return;
        }
        // The confirmation message embeds the three status counts from mCounts.
        new AlertDialog.Builder(this).setMessage(
            getString(R.string.check_health_confirm_message_format, mCounts[0],
                mCounts[1], mCounts[2]))
            .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    final DailyCheckProtocol dcProtocol = DailyCheckProtocol.submitHealthCheckProtocol(mClassId, mHealthCheckList);
                    TaskUtil.executeProtocol(dcProtocol, new TaskUtil.ProtocolCompletion() {
                        public void onComplete(int status, XddException ex) {
                            // Status 0 and 403 both close the screen. Status 400 keeps it open so
                            // the user can correct and resubmit. Any other status goes to
                            // onException.
                            if (status == 0) {
                                Toast.makeText(HealthCheckActivity.this, R.string.check_health_submitted,
                                    Toast.LENGTH_LONG).show();
                                finish();
                            } else if (status == 400) {
                                activityToast.show(R.string.check_health_error_bad_param, Toast.LENGTH_LONG);
                            } else if (status == 403) {
                                Toast.makeText(HealthCheckActivity.this, R.string.check_health_error_not_charge_of,
                                    Toast.LENGTH_LONG).show();
                                finish();
                            } else {
                                onException(status, ex, -1);
                            }
                        }
                    });
                }
            }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            }).show();
    }

    void setTextDesc() {
        // After a fallback load the counts are not meaningful, so only the failure message is
        // shown. Otherwise the text depends on whether the adapter reports any students.
        if (!isLoadedFromLocal) {
            final int checkedCount = mAdapter.getStudentCount();
            // With 30 students in the class and a non-zero adapter count, the full format gets the
            // name, 30, that count and the three mCounts values. With a zero count, only the name
            // and 30 are used.
            if (checkedCount != 0) {
                EmotionManager.dealContent(mTextDesc, getString(R.string.check_health_desc_format, mClassName,
                    mStudents.size(), checkedCount, mCounts[0],
                    mCounts[1], mCounts[2]));
            } else {
                EmotionManager.dealContent(mTextDesc, getString(R.string.check_health_desc_empty_format, mClassName,
                    mStudents.size()));
            }
        } else {
            mTextDesc.setText(R.string.check_in_out_failed_to_load_kids);
        }
    }

    void setSubmitButtonStatus() {
        // Submit is enabled only after a load that used no fallback and produced at least one row.
        mTitleActionBar.setRightButtonClickable(!isLoadedFromLocal && mAdapter.getCount() != 0);
    }

    private void updateUI() {
        // An empty or missing build leaves the adapter's current items alone. Otherwise setItems
        // returns the list that becomes the one submitted.
        if (mAdapterItemsTemp != null && mAdapterItemsTemp.size() > 0) {
            mHealthCheckList = mAdapter.setItems(mAdapterItemsTemp, mHealthCheckList);
        }
        mAdapter.notifyDataSetChanged();

        setTextDesc();
        setSubmitButtonStatus();
        if (mAdapter.getCount() == 0) {
            // The empty label appears only for a real empty result. A fallback empty result relies
            // on the failure text in the description instead.
            mTextEmpty.setVisibility(isLoadedFromLocal ? View.GONE : View.VISIBLE);
            mListView.setVisibility(View.GONE);
            letterIndexBar.setVisibility(View.GONE);
            // Resets to an empty list so submitResult reports nothing to submit.
            mHealthCheckList = new ArrayList<HealthCheck>();
        } else {
            mTextEmpty.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            letterIndexBar.setVisibility(View.VISIBLE);
            // Counts are recomputed from the fresh items, and the description is set again because
            // the earlier setTextDesc call used the old counts.
            mCounts = mAdapter.countStatus();
            setTextDesc();
            // Returns the list to the row that was last opened for editing.
            if (mEditingPosition != -1) {
                mListView.smoothScrollToPosition(mEditingPosition);
            }
        }
    }

    private void loadStudents() {
        // The completion runs updateUI under LOCK so it never reads fields while another
        // LoadStudentTask is writing them.
        final TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new LoadStudentTask(),
            new TaskUtil.ProtocolCompletion() {
                @Override
                public void onComplete(int status, XddException ex) {
                    if (status == 0) { // 执行成功
                        synchronized (LOCK) {
                            updateUI();
                        }
                    } else { // 一些异常的处理
                        onException(status, ex, -1);
                        mTextDesc.setText(R.string.check_in_out_failed_to_load_kids);
                    }
                    // The progress bar is closed on both success and failure.
                    closeProgressBar();
                }
            });
        // The progress bar appears only when no records are present yet, so reloads over existing
        // data run without blocking the screen.
        if (mHealthCheckList == null || mHealthCheckList.size() <= 0) {
            startProgressBar(R.string.check_health_loading, thread);
        }
    }

    /**
     * 编辑详细情况
     */
    public void editDetail(int position) {
        // A position that maps to no record, such as a non-record row, is ignored.
        final HealthCheckAdapter.HealthCheckItem item = mAdapter.getRealItem(position);
        if (item == null) {
            return;
        }
        // Both are remembered: the user id to apply the result, and the position to scroll back
        // after the reload that follows resume.
        mEditingPosition = position;
        mEditingUserId = item.healthCheck.userId;
        Intent intent = new Intent(this, MultilineEditorActivity.class);
        intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.title_text",
            getString(R.string.check_health_edit_title));
        intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.brief_text",
            getString(R.string.check_health_edit_brief_format, item.name));
        intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.hint_text",
            getString(R.string.check_health_edit_hint));
        intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.input_text", item.healthCheck.detail);
        intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.text_max_length", 500); //字符长度限制

        startActivityForResult(intent, REQUEST_EDIT_HEALTH_CHECK_DETAIL);
    }

    /**
     * 健康状态属性值修改
     */
    public void onItemHealthChanged(int typeOld, int typeNew) {
        // Types outside 0 to 2 are skipped on either side. For example, from 1 to 2 with counts
        // {3,5,2} gives {3,4,3}, and from -1 to 0 only raises the first count.
        if (typeOld >= 0 && typeOld < 3) {
            --mCounts[typeOld];
        }
        if (typeNew >= 0 && typeNew < 3) {
            ++mCounts[typeNew];
        }
        setTextDesc();
        // Any status change marks the screen dirty, so back asks for confirmation.
        modified = true;
    }

    @Override
    public void onLetterSelected(char c, int yOff) {
        // Hides any label still showing before it is repositioned for the new letter.
        if (toastTv.getVisibility() == View.VISIBLE) {
            toastTv.setVisibility(View.GONE);
        }
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) toastTv.getLayoutParams();
        rl.leftMargin = toastLetterMarginLeft;
        // '#' and 'z' are lifted 40 pixels above the touch offset, other letters 10. With yOff
        // 300, 'z' gets a top margin of 260 and 'm' gets 290.
        if(c == '#' || Character.toLowerCase(c) == 'z'){
            rl.topMargin = yOff - 40;
        }else{
            rl.topMargin = yOff - 10;
        }
        toastTv.setLayoutParams(rl);
        toastTv.setText(c+"");
        toastTv.setVisibility(View.VISIBLE);

        // The label hides itself 400 ms after being shown, even if the finger stays down.
        XddApp.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toastTv.setVisibility(View.GONE);
            }
        }, 400);

        // -1 means no row for that letter, and the list stays where it is.
        int pos = mAdapter.getSelectedPosition(c);
        if (pos != -1) {
            mAdapter.setSelection(pos, mListView);
        }
    }

    @Override
    public void onLetterUp(char s, int yOff) {
        // Lifting the finger hides the label at once, without waiting for the delayed hide.
        toastTv.setVisibility(View.GONE);
    }
}
