/*
 * Runs a one-shot storage cleanup behind a confirmation dialog. On creation it cancels the
 * low-storage notification and shows the dialog at once. Confirming starts
 * StorageCleanHelper.cleanAllCachedFiles and shows a progress bar; the finish listener closes the
 * bar and the activity. The mCleaning flag makes the dialog's dismiss listener close the activity
 * on every other way out.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.util.NotificationUtil;
import com.brinotro.xdddev.yuan.util.StorageCleanHelper;

public class StorageCleanerDialogActivity extends BaseActivity {
    /**
     * Managed dialog id, matched in onCreateDialog.
     */
    private static final int DIALOG_ID_STORAGE_CLEAN_CONFIRM = 11;
    /**
     * Set only after cleanup returns a thread to track. While it is set, dismissing the dialog
     * leaves finishing to the cleanup listener.
     */
    private boolean mCleaning;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_chooser_activity);

        NotificationUtil.cancelStorageRunningLowNotification();
        // showDialog with this id reaches onCreateDialog, the managed-dialog path of Activity.
        showDialog(DIALOG_ID_STORAGE_CLEAN_CONFIRM);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch (id) {
            case DIALOG_ID_STORAGE_CLEAN_CONFIRM:
                AlertDialog ad = new AlertDialog.Builder(this)
                        .setMessage(R.string.storage_clean_confirmation)
                        .setPositiveButton(R.string.common_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        TaskUtil.TaskThread thread = StorageCleanHelper.cleanAllCachedFiles(
                                                0, new StorageCleanHelper.OnStorageCleanedListener() {
                                                    @Override
                                                    public void onStorageCleaned() {
                                                        // The cleanup listener closes the progress bar and
                                                        // then finishes the activity.
                                                        closeProgressBar();
                                                        finish();
                                                    }
                                                });
                                        // The progress bar is shown only when the helper returned
                                        // a thread to track. The button closes the dialog after
                                        // this click, so the end of cleaning finishes the activity.
                                        if (thread != null) {
                                            mCleaning = true;
                                            startProgressBar(R.string.storage_cleaning_processing, thread);
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.common_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // This dismissal reaches the dismiss listener with
                                        // mCleaning false, so the activity finishes.
                                        dialog.dismiss();
                                    }
                                }).create();
                // A dismissal finishes this activity, by cancel, back or confirm, unless cleaning
                // has started; then the end of cleaning finishes it.
                ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!mCleaning) {
                            finish();
                        }
                    }
                });
                d = ad;
                break;
            default:
                // Any other id is left to the base implementation.
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }
}
