/*
 * Lets the user pick a class to move a student into. It reads the current class id and student id
 * from the intent and finishes at once if either is missing. A tapped row stores its class id in
 * mNewClassId and opens a confirm dialog. Confirming runs a background task that performs the
 * transfer and then refetches the old class's students. On success, it returns RESULT_OK with the
 * new class id to the caller and finishes.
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
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ClassProtocol;
import com.brinotro.xdddev.yuan.protocol.StudentProtocol;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.adapter.ClassAdapter;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

public class TransferActivity extends BaseActivity {
    
    private String mUserId;
    
    /**
     * Class the student is leaving; also passed to ClassAdapter and used for the student refetch
     * after the transfer.
     */
    private String mOldClassId;
    
    /**
     * Set on row tap before the dialog opens and read later by the transfer task and the result
     * intent, so it always holds the last tapped class.
     */
    private String mNewClassId;
    
    /**
     * Stays null if the student is not in UserDao; the dialog then uses the message without a
     * name.
     */
    private String mUserName;
    
    private AlertDialog transferDialog;
    
    private TitleActionBar mTitleActionBar;
    
    private ListView mListView;
    
    private ClassAdapter mAdapter;
    
    private TextView tvNoneClasses;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.transfer_activity);
        // When the inherited mInitViewFail flag is set, none of the fields or listeners below are
        // set up.
        if (!mInitViewFail) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                mOldClassId = bundle.getString("com.brinotro.xdddev.yuan.String");
                mUserId = bundle.getString("com.brinotro.xdd.medal_grid.student_id");
            }
            // Both extras are required; without either, the activity finishes before any view is
            // bound.
            if (mOldClassId == null || mUserId == null) {
                finish();
                return;
            }
            User selectedUser = UserDao.getUserByID(mUserId);
            if (selectedUser != null) {
                mUserName = selectedUser.getFullName();
            }
            
            mTitleActionBar = (TitleActionBar)findViewById(R.id.title_bar_transfer);
            mTitleActionBar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {
                
                @Override
                public void onActionButtonClicked(TitleActionBar.TitleButton button) {
                    switch (button) {
                        case LEFT:
                            // The left title button behaves like the system back button.
                            onBackPressed();
                            break;
                        default:
                            break;
                    }
                }
            });
            
            mTitleActionBar.setTitleActionBar(3, preTitle,
                    preTitlePicId, getString(R.string.stu_list_transfer_class), 0, null, 0);
            
            tvNoneClasses = (TextView)findViewById(R.id.tv_school_none_created_classes);
            mAdapter = new ClassAdapter(mOldClassId);
            mListView = (ListView)findViewById(R.id.transfer_lv);
            mListView.setAdapter(mAdapter);
            // Checked only once at creation: an empty adapter hides the list and shows the
            // no-classes text instead.
            if (mAdapter.getCount() == 0) {
                mListView.setVisibility(View.GONE);
                tvNoneClasses.setText(getResources().getString(R.string.school_none_created_class));
                tvNoneClasses.setVisibility(View.VISIBLE);
            }
            
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    ClassEntity ce = (ClassEntity) mAdapter.getItem(position);
                    // A null item is ignored, so no dialog opens and mNewClassId is left
                    // unchanged.
                    if (ce != null) {
                        mNewClassId = ce.id;
                        showTransferAlertDialog(ce);
                    }
                }
            });
        }
    }
    
    private void showTransferAlertDialog(ClassEntity classEntity) {
        final String[] items = { getString(R.string.common_ok), getString(R.string.common_cancel) };
        
        // Picks the message format: with a known name, both the student's name and the class name
        // fill the string; otherwise only the class name does.
        String title = "";
        if (mUserName != null) {
            title = getString(R.string.stu_list_transfer_to_class_with_name, mUserName, classEntity.name);
        } else {
            title = getString(R.string.stu_list_transfer_to_class, classEntity.name);
        }
        transferDialog = new AlertDialog.Builder(this).setMessage(title)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Starts the background transfer before closing the dialog; the task runs
                        // independently of the dialog.
                        transferClass();
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        transferDialog.show();
    }
    
    private void transferClass() {
        TaskUtil.TaskThread mGetOthers = TaskUtil.executeProtocol(new AbstractTask() {
            
            @Override
            public void execute() throws Exception {
                // Runs in order: if the transfer call throws, the refetch of the old class's
                // students is skipped and the task ends with that exception.
                ClassProtocol.transferClassProtocol(mOldClassId, mNewClassId, mUserId).execute();
                StudentProtocol.getFetchAllProtocol(mOldClassId).execute();
            }
        }, new TaskUtil.ProtocolCompletion() {
            
            @Override
            public void onComplete(int errorCode, XddException exception) {
                // The progress bar is closed before either branch, so it is dismissed on success
                // and failure alike.
                closeProgressBar();
                if (errorCode == 0) {
                    Intent data = new Intent();
                    // The caller receives the destination class id under the class_id key with
                    // RESULT_OK.
                    data.putExtra("com.brinotro.xdd.class_id", mNewClassId);

                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    onException(errorCode, exception, -1);
                }
            }
        });
        // Started after executeProtocol returns so the progress bar can be linked to the running
        // thread.
        startProgressBar(R.string.common_processing, mGetOthers);
        registerThread(mGetOthers);
    }
    
    
}
