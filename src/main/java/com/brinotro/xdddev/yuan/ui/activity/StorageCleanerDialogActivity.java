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
    private static final int DIALOG_ID_STORAGE_CLEAN_CONFIRM = 11;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_chooser_activity);

        // The low-storage notification is cleared once the user has opened this prompt.
        NotificationUtil.cancelStorageRunningLowNotification();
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
                                                        closeProgressBar();
                                                        dialog.dismiss();
                                                    }
                                                });
                                        // The progress bar is shown only when the helper returned
                                        // a thread to track.
                                        if (thread != null) {
                                            startProgressBar(R.string.storage_cleaning_processing, thread);
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.common_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create();
                // Any dismissal finishes this activity, whether by cancel, back or the end of
                // cleaning.
                ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                d = ad;
                break;
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }
}
