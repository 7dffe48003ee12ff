/*
 * Base screen that the app's activities extend. It bundles lifecycle bookkeeping, navigation,
 * progress dialogs, error handling and input checks. onCreate reads title and back-key extras from
 * the launching intent, and the startActivity…WithTitle helpers write the same extras for the next
 * screen; every launch and finish applies the slide animations from the four getters. onResume and
 * onPause work as a pair: they toggle isShowing, report to the analytics agent, register or
 * unregister the push receiver, and interrupt tasks added through registerThread. The progress-bar
 * methods store a message, a thread and a cancel flag in shared fields, then call showDialog,
 * whose onCreateDialog callback reads those fields to build the dialog.
 */
package com.brinotro.xdddev.yuan.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.Account;
import com.brinotro.xdddev.yuan.entity.PushNotification;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.newadd.utils.StatusBarUtils;
import com.brinotro.xdddev.yuan.protocol.ScanCodeCaptureProtocol;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.system.XThread;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.task.util.TaskUtil.TaskThread;
import com.brinotro.xdddev.yuan.ui.activity.CameraActivity;
import com.brinotro.xdddev.yuan.ui.activity.ChatEntryActivity;
import com.brinotro.xdddev.yuan.ui.activity.HomeActivity;
import com.brinotro.xdddev.yuan.ui.activity.NoteDetailsActivity;
import com.brinotro.xdddev.yuan.ui.activity.SignInActivity;
import com.brinotro.xdddev.yuan.ui.activity.SplashActivity;
import com.brinotro.xdddev.yuan.ui.activity.UserProfileActivity;
import com.brinotro.xdddev.yuan.ui.activity.UserTimelineActivity;
import com.brinotro.xdddev.yuan.ui.widget.KAlertDialog;
import com.brinotro.xdddev.yuan.ui.widget.RoundProgressBar;
import com.brinotro.xdddev.yuan.util.ConnectivityUtil;
import com.brinotro.xdddev.yuan.util.LogUtils;
import com.brinotro.xdddev.yuan.util.NotificationUtil;
import com.brinotro.xdddev.yuan.util.StorageCleanHelper;
import com.brinotro.xdddev.yuan.util.StorageCleanHelper.OnStorageCleanedListener;
import com.brinotro.xdddev.yuan.util.StorageUtil;
import com.brinotro.xdddev.yuan.util.UmengAnalyticsUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * <ul>
 * 统一定义退出，释放内存等操作
 * <li>动画控制：
 * <ul>
 * <li>{@link #getStartInAnimation()}</li>
 * <li>{@link #getStartOutAnimation()}</li>
 * <li>{@link #getFinishInAnimation()}</li>
 * <li>{@link #getFinishOutAnimation()}</li>
 * </ul>
 * </li>
 * </ul>
 */
public abstract class BaseActivity extends FragmentActivity implements BaseConstants {

    public static final int FORCE_TO_STOP_RECORDER = 300;

    //录音最大时长
    public static final int MAX_AUDIO_RECORD_DURATION_IN_MS = 723000;
    //录音最大文件大小，单位：B
    public static final int MAX_AUDIO_RECORD_FILE_SIZE_IN_BYTES = 10 * 1024 * 1024;
    /**
     * Title passed in by the launching screen through the title extra. It is replaced by the back
     * label when the screen was opened from a notification.
     */
    protected String preTitle;
    /**
     * Picture title id from the launching intent. It stays 0 when the extra is absent, because
     * getInt defaults to 0.
     */
    protected int preTitlePicId = 0;
    /**
     * Title picture that the no-title startActivityWithTitle overloads pass on. The -1 default
     * fails their picid > 0 test, so curTitle is used instead.
     */
    public int curTitlePicId = -1;
    /**
     * Text title passed on by those overloads. When it is null, no title extra is written.
     */
    public String curTitle;
    /**
     * Set when setContentView throws, so subclasses can skip view setup for a screen that is
     * already finishing. onDestroy resets it.
     */
    public boolean mInitViewFail = false;
    public ActivityToast activityToast;
    /**
     * True from onCreate or onResume until onPause. The 401 dialog, the offline prompt and input
     * alerts are shown only while it holds, and the push receiver ignores broadcasts otherwise.
     */
    private boolean isShowing;
    //按返回键时是否直接退出
    protected boolean quitDirectly;
    //异步请求线程
    private final List<TaskThread> threads = new ArrayList<TaskUtil.TaskThread>();
    /**
     * Registered in onResume and unregistered in onPause, so only the screen in the foreground
     * handles notifications.
     */
    private final PushReceiver pushReceiver = new PushReceiver();
    /**
     * Kept so a repeated 401 error replaces the previous dialog instead of stacking a second one,
     * and so onDestroy can dismiss it.
     */
    private Dialog mDialog401;
    /**
     * Managed-dialog id last passed to showDialog: 1 is the spinner, 2 the horizontal bar and 13
     * the round bar. It becomes -1 after certain failures, and closeProgressBar then skips
     * removal.
     */
    private int dialogId;
    /**
     * String resource id for the progress text. A value of 0 selects the default processing text
     * in both dialog builders.
     */
    private int message;
    /**
     * Set by getProgressBarDialog for ids 1 and 2 and cleared by closeProgressBar.
     * setProgressBarProgress writes to it only while it is non-null.
     */
    public ProgressDialog progressDialog;
    /**
     * Round bar taken from the id 13 dialog layout. Its max is set to 100.
     */
    private RoundProgressBar roundProgressBar;
    /**
     * Read by the dialog key listeners. The back key closes the dialog and interrupts the thread
     * only when this is true.
     */
    private boolean isCancelable;
    /**
     * Task interrupted when the user backs out of a cancelable progress dialog.
     * setProgressBarThread can swap it while the dialog is open.
     */
    private XThread thread;
    /**
     * Filter built once for the push receiver with the UI receiver priority. The priority orders
     * this receiver among other receivers of the same broadcast.
     */
    private final IntentFilter intentFilter = NotificationUtil.getIntentFilter(NotificationUtil.RECEIVER_PRIORITY_UI);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are null for a launch without any extras, so the title fields keep their defaults
        // in that case.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            preTitle = bundle.getString("com.brinotro.xdddev.yuan.title");
            preTitlePicId = bundle.getInt("com.brinotro.xdddev.yuan.title.picid");
            boolean fromNotification = bundle.getBoolean("com.brinotro.xdddev.yuan.notify", false);
            // Opening from a notification overrides any passed title with the generic back label.
            if (fromNotification) {
                preTitle = getString(R.string.common_back);//如果从通知页面过来
            }
            // When set, the back key exits through ExitApp instead of only finishing this screen.
            quitDirectly = bundle.getBoolean("com.brinotro.xdddev.yuan.notify_foreground", false);
        }
        activityToast = new ActivityToast(this);
        isShowing = true;
        LogUtils.d("BaseActivity onCreate: " + getClass().getSimpleName());
    }

    /**
     * Called after every successful setContentView. Subclasses can override it to change or skip
     * the status-bar colouring.
     */
    protected void setStatusBar() {
          /*沉浸式状态栏*/
        StatusBarUtils.setColor(this, getResources().getColor(R.color.new_window_color));
    }

    @Override
    protected void onStart() {
        LogUtils.d("BaseActivity onStart: " + getClass().getSimpleName());
        super.onStart();
    }

    @Override
    protected void onRestart() {
        LogUtils.d("BaseActivity onReStart: " + getClass().getSimpleName());
        super.onRestart();
    }

    @Override
    protected void onStop() {
        LogUtils.d("BaseActivity onStop: " + getClass().getSimpleName());
        super.onStop();
        //仅清理线程引用，而不实际停止线程
        threads.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mInitViewFail = false;
        // Dismissing the 401 dialog before the window goes away avoids leaking it when the screen
        // is destroyed while the dialog is up.
        if (mDialog401 != null && mDialog401.isShowing()) {
            mDialog401.dismiss();
            LogUtils.d("destroy the 401 dialog");
        }
        LogUtils.d("BaseActivity onDestroy: " + getClass().getSimpleName());
    }

    @Override
    public void setContentView(int layoutResID) {
        // Any inflation failure is caught: the trace is printed, mInitViewFail is set and the
        // screen finishes instead of crashing. setStatusBar runs only after a successful inflate.
        try {
            super.setContentView(layoutResID);
            setStatusBar();
        } catch (Exception e) {
            e.printStackTrace();
            mInitViewFail = true;
            finish();
        }
    }

    @Override
    protected void onPause() {
        LogUtils.d("BaseActivity onPause: " + getClass().getSimpleName());
        super.onPause();
        // Clearing the flag first stops the dialogs gated on it from opening for a screen that is
        // leaving.
        isShowing = false;
        activityToast.hide();
        // Interrupting only asks each registered task to stop. A task that ignores interruption
        // keeps running.
        for (TaskThread thread : threads) {
            if (thread != null && thread.isAlive()) {
                thread.interrupt();
            }
        }
        // RootActivity is left out of analytics and of the push receiver, matching the same check
        // in onResume.
        if (getClass() != RootActivity.class) {
            try {
                MobclickAgent.onPause(this);
            } catch (Exception e) {
                LogUtils.e(e.getMessage(), e);
            }
            try {
                // Unregistering throws IllegalArgumentException when the receiver is not
                // registered, for instance when onResume stopped before registerReceiver. That
                // case is ignored.
                unregisterReceiver(pushReceiver);
            } catch (IllegalArgumentException e) {
                //Receiver not registered
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.d("BaseActivity onResume: " + getClass().getSimpleName());
        isShowing = true;
        if (getClass() != RootActivity.class) {
            try {
                MobclickAgent.onResume(this);
            } catch (Exception e) {
                LogUtils.e(getClass().getSimpleName(), e.getMessage(), e);
            }
            // Comes after the caught analytics call, so a failure there does not skip
            // registration.
            registerReceiver(pushReceiver, intentFilter);
            // The offline prompt is deferred to the next screen that resumes, except the splash
            // and home screens. offlinePrompt clears the flag once all its conditions hold.
            if (XddApp.offlineModePrompted
                    && getClass() != SplashActivity.class
                    && getClass() != HomeActivity.class) {
                offlinePrompt();
            }
        }
    }

    /**
     * Enter animation for the screen revealed by finish. Subclasses can override any of the four
     * getters: closing slides from the right, opening from the left.
     */
    protected int getFinishInAnimation() {
        return R.anim.pull_slide_right_in;
    }

    protected int getFinishOutAnimation() {
        return R.anim.pull_slide_right_out;
    }

    protected int getStartInAnimation() {
        return R.anim.pull_slide_left_in;
    }

    protected int getStartOutAnimation() {
        return R.anim.pull_slide_left_out;
    }

    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition must follow finish or a start call to take effect, so the
        // slide is applied right after super.finish().
        overridePendingTransition(getFinishInAnimation(), getFinishOutAnimation());
    }

    @Override
    public void onBackPressed() {
        // quitDirectly comes from the notify_foreground extra read in onCreate.
        if (quitDirectly) {
            ExitApp();
        } else {
            finish();
        }
    }

    /**
     * 统一Activity的跳转，并携带标题参数，可设置标题
     *
     * @param intent Activity中的Intent
     */
    public void startActivityWithTitle(Intent intent, String title) {
        // A null title writes no extra, so the next screen's preTitle stays null.
        if (title != null) {
            intent.putExtra("com.brinotro.xdddev.yuan.title", title);
        }
        startActivity(intent);
    }

    /**
     * 统一Activity的跳转，并携带标题参数，可显示图片标题
     *
     * @param intent Activity中的Intent
     */
    public void startActivityWithTitle(Intent intent, String title, int picid) {
        // A positive picture id wins over the text. An empty title is skipped, so with picid 0 and
        // title "" no title extra is written.
        if (picid > 0) {
            intent.putExtra("com.brinotro.xdddev.yuan.title.picid", picid);
        } else if (title != null && title.length() > 0) {
            intent.putExtra("com.brinotro.xdddev.yuan.title", title);
        }
        startActivity(intent);
    }

    /**
     * 统一Activity的跳转，并携带标题参数
     *
     * @param intent Activity中的Intent
     */
    public void startActivityWithTitle(Intent intent) {
        // Forwards this screen's curTitle and curTitlePicId to the next screen.
        startActivityWithTitle(intent, curTitle, curTitlePicId);
    }

    /**
     * 打开Activity时，提示无网络连接
     */
    public void offlinePrompt() {
        // All four checks must hold: the screen is visible, there is no network, a current account
        // exists, and that account is not a demo. Otherwise the flag stays set and the next
        // resumed screen tries again.
        if (isShowing && !ConnectivityUtil.isNetworkAvailable() && AccountDao.getCurrent() != null && !AccountDao.getCurrent().isDemo()) {
            // The flag is cleared before the dialog is shown, so the prompt is one-shot even if
            // show() throws.
            XddApp.offlineModePrompted = false;
            try {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.alert_offline_title)
                        .setMessage(R.string.alert_offline_message)
                        .setNeutralButton(R.string.common_ok, new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            } catch (Exception e) {
                //有时在在onResume中提示，Activity还没有显示，造成程序崩溃。此处忽略
            }
        }
    }

    /**
     * 统一的异常处理函数
     *
     * @param code           异常代码
     * @param err            异常
     * @param customErrorMsg 自定义消息描述
     */
    public void onException(int code, XddException err, int customErrorMsg) {
        // Known codes are matched exactly. Any other code falls to default, where the toast is
        // chosen by priority.
        switch (code) {
            case 401:
                // Only a visible screen shows the re-sign-in dialog; a hidden one ignores the 401.
                if (isShowing) {
                    // The old dialog is dismissed first, so this screen never has two 401 dialogs
                    // open.
                    if (mDialog401 != null && mDialog401.isShowing())
                        mDialog401.dismiss();
                    // The dialog is not cancelable, so the user must press OK, which leads to
                    // sign-in.
                    mDialog401 = new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle(R.string.alert_unauthorized_title)
                            .setMessage(R.string.alert_unauthorized_message)
                            .setNeutralButton(R.string.common_ok, new Dialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(BaseActivity.this, SignInActivity.class);
                                    // The account string is read before the account is deleted
                                    // below. Reversing the order would lose it.
                                    Account curAcc = AccountDao.getCurrent();
                                    if (curAcc != null) {
                                        intent.putExtra("com.brinotro.xdddev.yuan.String", curAcc.accountString);
                                    }
                                    // Request code 1 is the one onActivityResult logs as a
                                    // successful re-sign-in.
                                    startActivityForResult(intent, 1);
                                    AccountDao.deleteCurrentAccountByUserId();
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
                break;

            // This code only logs and shows nothing to the user.
            case 50000:
                LogUtils.d("Task Aborted");
                break;

            case 10001:
            // Both codes show the generic error toast and report err to analytics. A reporting
            // failure is caught, so the toast still stands.
            case 30000:
                activityToast.show(R.string.err_generic_error_message, Toast.LENGTH_SHORT);
                try {
                    UmengAnalyticsUtil.errorReport(err);
                } catch (Exception e) {
                    LogUtils.d("Umeng report failed.");
                }
                break;

            case 90001:
                // This code shows the save-failed toast only.
                activityToast.show(R.string.err_save_file_failed, Toast.LENGTH_SHORT);
                break;

            default:
                // Priority from lowest to highest: the generic message, the network message for
                // codes 10000–19999, the message from err, then customErrorMsg when positive.
                // Example: code 12000 with an empty message and customErrorMsg -1 gives the
                // network toast. Code 20000 with message "x" and customErrorMsg 0 sets toastMsg to
                // -1 and toasts "x".
                int toastMsg = R.string.err_generic_error_message;
                if (code >= 10000
                        && code <= 19999) {
                    toastMsg = R.string.err_generic_network_exception;
                }
                // err must be non-null here, because getVellaMessage is called on it without a
                // check.
                String message = err.getVellaMessage();
                if (message != null && message.length() > 0) {
                    // -1 marks that the message text is shown instead of a string resource.
                    toastMsg = -1;
                }
                if (customErrorMsg > 0) {
                    toastMsg = customErrorMsg;
                }
                if (toastMsg > 0) {
                    activityToast.show(toastMsg, Toast.LENGTH_SHORT);
                } else if (message != null && message.length() > 0) {
                    activityToast.show(message, Toast.LENGTH_SHORT);
                } else {
                    activityToast.show(R.string.err_generic_error_message, Toast.LENGTH_SHORT);
                }
                break;
        }
    }

    /**
     * 统一Activity的跳转，并携带标题参数
     *
     * @param intent Activity中的Intent
     */
    public void startActivityForResultWithTitle(Intent intent, int requestCode, String title) {
        // Same as startActivityWithTitle but with a request code. Only a null title is skipped.
        if (title != null) {
            intent.putExtra("com.brinotro.xdddev.yuan.title", title);
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * 统一Activity的跳转，并携带标题参数
     *
     * @param intent Activity中的Intent
     */
    public void startActivityForResultWithTitle(Intent intent, int requestCode, String title, int picId) {
        // The picture id wins. Unlike the non-result overload, an empty title string is still
        // written.
        if (picId > 0) {
            intent.putExtra("com.brinotro.xdddev.yuan.title.picid", picId);
        } else if (title != null) {
            intent.putExtra("com.brinotro.xdddev.yuan.title", title);
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * 控制Activity的跳转动画，兼容Intent跳转
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // On success the opening slide animation is applied. Launch failures become toasts or logs
        // instead of crashes.
        try {
            super.startActivityForResult(intent, requestCode);
            overridePendingTransition(getStartInAnimation(), getStartOutAnimation());
        } catch (ActivityNotFoundException e1) {
            // The request code picks the toast: 22 shows the album failure, 21 the camera failure
            // (entryCamera uses 21) and 40 the map-app failure. Any other code shows a fixed
            // English text.
            if (requestCode == 22) {
                Toast.makeText(this, R.string.album_open_failed, Toast.LENGTH_LONG).show();
            } else if (requestCode == 21) {
                Toast.makeText(this, R.string.camera_open_failed, Toast.LENGTH_LONG).show();
            } else if (requestCode == 40) {
                Toast.makeText(this, R.string.timeline_unable_to_start_map_app, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "can't find this activity!", Toast.LENGTH_LONG).show();
            }
            LogUtils.d(String.valueOf(requestCode));
        } catch (RuntimeException e2) {
            //do nothing, prevent crash
            LogUtils.d(String.valueOf(requestCode));
        }
    }

    /**
     * 统一Activity的跳转，并携带标题参数
     *
     * @param intent Activity中的Intent
     */
    public void startActivityForResultWithTitle(Intent intent, int requestCode) {
        startActivityForResultWithTitle(intent, requestCode, curTitle, curTitlePicId);
    }

    /**
     * 处理Activity返回结果，注意，暂只处理返回值为RESULT_OK的情况
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for request 1, from the 401 dialog, is handled, and only by logging.
        // super runs for every result so fragments still receive theirs.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    LogUtils.i("Resign in success!");
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 退出应用程序
     */
    public void ExitApp() {
        Intent intent = new Intent(XddApp.context, RootActivity.class);
        // CLEAR_TOP with SINGLE_TOP removes every activity above RootActivity in the task and
        // delivers the intent to the existing RootActivity instead of creating a new one. The true
        // flag extra travels with it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.brinotro.xdddev.yuan.flag", true);
        startActivity(intent);
        // finish() sets the closing slide, and the following overridePendingTransition(0, 0)
        // replaces it, so the exit has no animation.
        finish();
        overridePendingTransition(0, 0);
        // The app is then marked as in the background and the image cache is cleared.
        XddApp.setBackground();
        releaseMemory();
    }

    private void releaseMemory() {
        //retrieve memory
        ImageLoader.clear();
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * 注册异步请求，用于在页面暂离时中断
     */
    public void registerThread(TaskThread thread) {
        // There is no duplicate check, so a thread added twice is interrupted twice.
        threads.add(thread);
    }

    public Activity getActivityParent() {
        // When this activity is embedded in a parent activity, dialogs are built on the parent's
        // context; otherwise on this one.
        return getParent() != null ? getParent() : this;
    }


    public void startProgressBar(int message, XThread t) {
        // This overload is cancelable by default.
        startProgressBar(message, t, true);
    }

    /**
     * 开始进度条〈可设置当前进度条是否可以被取消> <br/>
     * 当点击回退键时，自动取消进度条和异步线程
     *
     * @param t            线程
     * @param message      进度条信息
     * @param isCancelable 当前进度条是否可被取消
     */
    synchronized public void startProgressBar(int message, XThread t, boolean isCancelable) {
        // The fields are stored before showDialog because onCreateDialog reads them while building
        // the dialog. synchronized keeps concurrent start and close calls on this object from
        // interleaving.
        this.message = message;
        thread = t;
        this.isCancelable = isCancelable;
        try {
            dialogId = 1;
            // showDialog reuses a cached dialog for the same id. closeProgressBar's removeDialog
            // discards it, so the next start rebuilds it with the new message.
            showDialog(dialogId);
        } catch (Exception e) {
            LogUtils.e("aa", "aaaaaaaaaaaaaaaaaaaaa");
        }
    }

    synchronized public void setProgressBarThread(XThread t) {
        // Swaps the task that the open dialog's back key will interrupt, without reshowing the
        // dialog.
        thread = t;
    }

    synchronized public void closeProgressBar() {
        try {
            // Skipped once a failure has marked the id -1. Otherwise the cached dialog is
            // dismissed and discarded.
            if (dialogId != -1) {
                removeDialog(dialogId);
                // Cleared so setProgressBarProgress stops writing to the discarded dialog.
                progressDialog = null;
            }
        } catch (Exception e) {
            LogUtils.d("closeProgressBar", "Dialog is not present");
            // A failed removal marks the id -1, so later calls do not try again.
            dialogId = -1;
        }
    }

    /**
     * 设置ProgressDialog的当前进度
     *
     * @param numerator 当前进度的分子值
     */
    public void setProgressBarProgress(int numerator) {
        // Each bar's value is clamped into 0..max: with max 100, 130 becomes 100 and -5 becomes 0.
        // The value clamped for the first bar is what the second bar receives, and both are
        // updated when both exist.
        if (progressDialog != null) {
            int denominator = progressDialog.getMax();
            if (numerator < 0) {
                numerator = 0;
            } else if (numerator > denominator) {
                numerator = denominator;
            }
            progressDialog.setProgress(numerator);
        }
        if (roundProgressBar != null) {
            int denominator = roundProgressBar.getMax();
            if (numerator < 0) {
                numerator = 0;
            } else if (numerator > denominator) {
                numerator = denominator;
            }
            roundProgressBar.setProgress(numerator);
        }
    }

    /**
     * 开始圆形进度条
     */
    synchronized public void startRoundProgressBar(int message, XThread t) {
        this.message = message;
        thread = t;
        // This bar is always cancelable and uses dialog id 13.
        isCancelable = true;
        try {
            dialogId = 13;
            showDialog(dialogId);
        } catch (Exception e) {
            // -1 lets closeProgressBar skip removing a dialog that never showed.
            dialogId = -1;
        }
    }

    /**
     * 开始水平进度条
     */
    synchronized public void startHorizontalProgressBar(int message, XThread t) {
        this.message = message;
        thread = t;
        // The horizontal bar is always cancelable, uses id 2 and gets max 100, so
        // setProgressBarProgress can drive it.
        isCancelable = true;
        try {
            dialogId = 2;
            showDialog(dialogId);
        } catch (Exception e) {
            dialogId = -1;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog calls this only the first time an id is shown or after removeDialog. Ids
        // other than 1, 2 and 13 fall to the framework default.
        if (id == 13) {
            return getRoundProgressBarDialog();
        } else if (id == 1 || id == 2) {
            return getProgressBarDialog(id);
        }
        return super.onCreateDialog(id);
    }

    /**
     * 获取圆形ProgressDialog
     *
     * @return
     */
    private Dialog getRoundProgressBarDialog() {
        View view = LayoutInflater.from(getActivityParent()).inflate(R.layout.timeline_down_video, null);
        roundProgressBar = (RoundProgressBar) view
                .findViewById(R.id.roundProgressBar);
        TextView view_message = (TextView) view.findViewById(R.id.video_message);
        // A message of 0 falls back to the default processing text.
        view_message.setText(getString(message != 0 ? message : R.string.processing_refresh));
        roundProgressBar.setMax(100);
        AlertDialog alertDialog = new KAlertDialog.Builder(getActivityParent())
                .setView(view).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        boolean processed = false;
                        // The back key closes the dialog and interrupts the stored thread only
                        // when isCancelable. Otherwise false is returned and the key is not
                        // consumed here.
                        if (keyCode == KeyEvent.KEYCODE_BACK && isCancelable) {
                            closeProgressBar();
                            // isCancelled keeps an already cancelled task from being interrupted
                            // again.
                            if (thread != null && !thread.isCancelled()) {
                                thread.interrupt();
                            }
                            processed = true;
                        }
                        return processed;
                    }
                }).create();
        // Touches outside do not dismiss the dialog, so only the back-key path can cancel it.
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    /**
     * 获取ProgressBar
     *
     * @param id
     * @return
     */
    private Dialog getProgressBarDialog(int id) {
        // Stored in the field so setProgressBarProgress can reach it.
        progressDialog = new ProgressDialog(getActivityParent());
        if (id == 1) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        } else {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Max 100 matches the round bar, so the same 0..100 value drives either bar.
            progressDialog.setMax(100);
        }
        progressDialog.setMessage(getString(message != 0 ? message : R.string.processing_refresh));

        // Not cancelable, so the framework's own back handling does not dismiss it; the key
        // listener below decides instead.
        progressDialog.setCancelable(false);


        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean processed = false;
                if (keyCode == KeyEvent.KEYCODE_BACK && isCancelable) {
                    closeProgressBar();
                    if (thread != null && !thread.isCancelled()) {
                        thread.interrupt();
                    }
                    processed = true;
                }
                return processed;
            }
        });
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }

    /**
     * 显示对话框
     */
    public void showDialogEx(int id) {
        try {
            // Any exception from showDialog is dropped, so a failed show has no effect.
            showDialog(id);
        } catch (Exception e) {
            //忽略无法显示对话框的异常
        }
    }

    /**
     * 自定义的拍照机拍照，可定义返回的时间
     *
     * @param flag            拍照标识
     * @param lengthLimitType 拍照类型
     */
    public void entryCamera(int flag, int lengthLimitType) {
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra("com.brinotro.xdddev.yuan.flag", flag);
        intent.putExtra("com.brinotro.xdddev.camera_activity.length_limitation", lengthLimitType);
        // Uses request code 21, so a missing camera screen shows the camera-failure toast from
        // startActivityForResult.
        startActivityForResultWithTitle(intent, 21, curTitle, curTitlePicId);
    }

    /**
     * 发送一条短信至一个电话号码
     *
     * @param phoneNum
     */
    public void sendSMSTo(String phoneNum) {
        // Null or empty numbers do nothing. The smsto: URI lets the platform pick the messaging
        // app, and a failure to start it shows a toast.
        if (phoneNum != null && phoneNum.length() > 0) {
            try {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNum));
                startActivity(intent);
            } catch (Exception e) {
                activityToast.show(R.string.send_sms_fail, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * 拨打一个电话号码
     *
     * @param phoneNum
     */
    public void dialTo(String phoneNum) {
        if (phoneNum != null && phoneNum.length() > 0) {
            try {
                // ACTION_DIAL only opens the dialer with the number filled in; it does not place
                // the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum));
                startActivity(intent);
            } catch (Exception e) {
                activityToast.show(R.string.call_fail, Toast.LENGTH_LONG);
            }
        }
    }


    /**
     * 清理缓存，距上次清理超过一周时执行
     */
    protected boolean cleanCache() {
        boolean isTaskStarted = false;
        final long current = System.currentTimeMillis();
        // A missing timestamp reads as 0, so the first call always cleans.
        final long latestAutoCacheCleanTime = XddApp.preferences.getLong("com.brinotro.xdddev.cache_clean_timestamp", 0);
        // 604800000 ms is 7 × 24 × 3600 × 1000, which is one week.
        if (current - latestAutoCacheCleanTime > 604800000L) {
            TaskThread thread = StorageCleanHelper.cleanOldCachedFiles(0,
                    new OnStorageCleanedListener() {
                        @Override
                        public void onStorageCleaned() {
                            // The time captured before cleaning is saved only when the listener
                            // fires. If it never fires, the old timestamp stays and the next call
                            // tries again.
                            XddApp.preferences.edit().putLong("com.brinotro.xdddev.cache_clean_timestamp", current).commit();
                        }
                    });
            // Returns true only when a cleaning task was actually created.
            if (thread != null) {
                isTaskStarted = true;
            }
        }
        return isTaskStarted;
    }

    /**
     * 检查存储空间，剩余空间不足时提醒用户清理
     */
    public boolean checkStorageSpace() {
        boolean isStorageRunningLow = false;
        // Short-circuit: storage fullness is checked only when no clean was started, so a clean
        // that has just started suppresses the low-storage notice.
        if (!cleanCache() && StorageUtil.isStorageNearlyFull()) {
            NotificationUtil.showStorageRunningLowNotification();
            isStorageRunningLow = true;
        }
        return isStorageRunningLow;
    }

    /**
     * 跳到某个用户的主页，如果该用户是个人用户，则跳到个人用户档，否则跳到公共账号首页
     *
     * @param userId
     */
    public void showUser(String userId) {
        // The secretary id goes to a single-user chat screen instead of a profile. Calling equals
        // on the stored id also copes with a null userId.
        if (AccountDao.secretaryId.equals(userId)) {
            Intent intent = new Intent(this, ChatEntryActivity.class);
            intent.putExtra("com.brinotro.xdd.chat_entry_activity.single_flag", true);
            intent.putExtra("com.brinotro.xdd.chat_entry_activity.del_flag", false);
            intent.putExtra("com.brinotro.xdd.chat_entry_activity.talk_flag", true);
            intent.putExtra("com.brinotro.xdd.chat_entry_activity.single_user_id", userId);
            startActivityWithTitle(intent, curTitle, curTitlePicId);
            return;

        }
        // user is dereferenced directly, so the id must resolve to a stored user.
        User user = UserDao.getUserByID(userId);
        // Type 2 leads to the timeline screen; any other type leads to the profile screen.
        if (user.type == 2) {//跳转到公共账号
            Intent intent = new Intent(this, UserTimelineActivity.class);
            intent.putExtra("com.brinotro.xdddev.yuan.String", userId);
            startActivityWithTitle(intent, curTitle, curTitlePicId);
        } else {//跳转到个人
            Intent intent = new Intent(this, UserProfileActivity.class);
            intent.putExtra("com.brinotro.xdddev.yuan.String", userId);
            startActivityWithTitle(intent, curTitle, curTitlePicId);
        }
    }

    /**
     * 显示评论
     *
     * @param id
     * @param showKeyboard
     * @param showNewest
     */
    public void showComments(String id, boolean showKeyboard, boolean showNewest) {
        Intent intent = new Intent(this, NoteDetailsActivity.class);
        intent.putExtra("com.brinotro.xdddev.yuan.noteid", id);
        intent.putExtra("com.brinotro.xdddev.note_details.show_keyboard", showKeyboard);
        intent.putExtra("com.brinotro.xdddev.note_details.show_latest", showNewest);
        // Request code 14 lets this screen tell the comments result apart in onActivityResult.
        startActivityForResultWithTitle(intent, 14, curTitle, curTitlePicId);
    }

    /**
     * 此处try-catch一下，忽略分发触摸事件时抛出的异常
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // If dispatch throws, the event is reported as consumed (true) instead of crashing.
        boolean isDis = true;
        try {
            isDis = super.dispatchTouchEvent(ev);
        } catch (Exception e) {
        }
        return isDis;
    }

    /**
     * Accepts any non-empty text of exactly 11 characters, so "12345" fails with the length
     * message. Every failure opens a dialog whose OK button refocuses the field.
     */
    public boolean isValidMobile(final EditText editor, int type) {
        Editable text = editor.getText();
        boolean valid = false;
        int hint;
        if (text != null && text.length() > 0) {
            String message = text.toString();
            if (message.length() != 11) {
                hint = R.string.security_bind_mobile_invalid_length;
                showAlertDialog(getString(hint), editor);
            } else {
                valid = true;
            }
        } else {
            // For empty input, the hint names an email or a mobile number according to type.
            hint = type == BaseActivity.TYPE_EMAIL ? R.string.security_bind_editor_hint_email
                    : R.string.security_bind_editor_hint_mobile;
            new KAlertDialog.Builder(BaseActivity.this)
                    .setMessage(hint)
                    .setNeutralButton(R.string.common_ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    reInput(editor);
                                }
                            }).show();
        }
        return valid;
    }

    public void reInput(EditText editor) {
        // Focuses the field and selects all its text so typing replaces it, then asks the keyboard
        // to appear.
        editor.requestFocus();
        editor.selectAll();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editor, 0);
    }

    public void showAlertDialog(String message, final EditText editor) {
        // Shown only while the screen is visible. OK dismisses the dialog and calls reInput on the
        // field.
        if (isShowing()) {
            new KAlertDialog.Builder(BaseActivity.this)
                    .setMessage(message)
                    .setNeutralButton(R.string.common_ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    reInput(editor);
                                }
                            }).show();
        }
    }

    public boolean isValid(EditText editor, int type, boolean isSmsSent,
                           EditText editorCode) {
        Editable text = editor.getText();
        boolean valid = false;
        int hint;
        if (text != null && text.length() > 0) {
            String message = text.toString();

            // Email input is checked only against the pattern below. Any other type is treated as
            // a mobile number.
            if (type == BaseActivity.TYPE_EMAIL) {

                String matchEmailRex = "^([a-zA-Z0-9_-])+(\\.([a-zA-Z0-9_-])+){0,}@([a-zA-Z0-9_-])+((\\.[a-zA-Z0-9_-]{2,3}){1,2})$";
                boolean isEmailValid = message.matches(matchEmailRex);
                if (!isEmailValid) {
                    showAlertDialog(getString(R.string.common_email_invalid), editor);
                } else {
                    valid = true;
                }
            } else {

                // Once an SMS has been sent, the number field is not rechecked; only the code
                // field must be filled.
                if (isSmsSent) {
                    if (validCode(editorCode)) {
                        valid = true;
                    }
                } else {
                    // Length is checked before the pattern so each failure has its own message.
                    // "1234" fails on length, while "2000000000a" passes the length check but
                    // fails the pattern.
                    if (message.length() != 11) {
                        hint = R.string.security_bind_mobile_invalid_length;
                        showAlertDialog(getString(hint), editor);

                    } else {

                        // A leading 1 followed by ten digits. String.matches tests the whole
                        // string, so no anchors are needed.
                        boolean isNumber = message.matches("1[0-9]{10}");

                        if (isNumber) {
                            valid = true;
                        } else {
                            showAlertDialog(getString(R.string.security_bind_mobile_invalid_number), editor);
                        }
                    }
                }
            }
        } else {
            // For empty input, the same type-based hint dialog as in isValidMobile is shown.
            hint = type == BaseActivity.TYPE_EMAIL ? R.string.security_bind_editor_hint_email
                    : R.string.security_bind_editor_hint_mobile;
            new KAlertDialog.Builder(BaseActivity.this)
                    .setMessage(hint)
                    .setNeutralButton(R.string.common_ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    reInput(editor);
                                }
                            }).show();
        }
        return valid;
    }

    public boolean validCode(EditText editor) {
        // Non-empty text is enough; no length or digit rule applies.
        boolean valid = false;

        Editable text = editor.getText();

        if (text != null && text.length() > 0) {
            valid = true;
        } else {
            showAlertDialog(getString(R.string.security_bind_input_code), editor);
        }
        return valid;
    }

    /**
     * Passed as the type to isValidMobile and isValid. Only TYPE_EMAIL is compared, so any other
     * value counts as mobile.
     */
    public static final int TYPE_EMAIL = 1;
    public static final int TYPE_MOBILE = 2;

    /**
     * 换行（即插入一个“\n”）
     */
    public void insertEndOfLine(EditText editor) {
        // Does nothing unless the field has focus, so the selection read below belongs to this
        // field.
        if (editor.isFocused()) {
            int sStart = editor.getSelectionStart();
            int sEnd = editor.getSelectionEnd();

            LogUtils.d("PublishExpression", String.format("insertEndOfLine ENTER sStart = %d sEnd = %d", sStart, sEnd));
            Editable edit = editor.getText();
            if (edit != null) {

                // 添加文字的时候，把图片的标记也复制添加了，应该先把所有标记为ImageSpan的remove后在setText()
                ImageSpan[] spans = edit.getSpans(0, edit.length(), ImageSpan.class);

                for (ImageSpan span : spans) {
                    edit.removeSpan(span);
                }

                // Replaces the selection with the line break; with nothing selected, start equals
                // end and this is a plain insert. Example: selection 3..7 shrinks the text by 4,
                // adds 1 character, and the cursor goes to 4.
                edit.replace(sStart, sEnd, "\n");
                editor.setText(edit);

                int newCursor = sStart + 1;
                // If sStart + 1 lies past the end of the new text, the cursor falls back to
                // sStart.
                try {
                    editor.setSelection(newCursor);
                } catch (IndexOutOfBoundsException e) {
                    editor.setSelection(sStart);
                }
            }
        }
    }

    public void startForumActivity() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra(HomeActivity.EXTRA_TAB, HomeActivity.TAB_FORUM);
        // CLEAR_TOP with SINGLE_TOP brings an existing home screen forward with the forum tab
        // extra instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Acts only on the notification-received action, only while the screen is visible, and only if
     * the abort flag is not already set. Aborting stops delivery to lower-priority receivers of
     * the ordered broadcast.
     */
    private class PushReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d("PushReceiver received: " + intent);
            if (NotificationUtil.INTENT_ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())
                    && !getAbortBroadcast()
                    && isShowing()) {
                PushNotification notification = (PushNotification) intent
                        .getSerializableExtra(NotificationUtil.EXTRA_ACTION_NOTIFICATION_RECEIVED);
                // A subclass that returns true from onNotificationReceived consumes the broadcast.
                if (notification != null && onNotificationReceived(notification)) {
                    abortBroadcast();
                }
            }
        }

    }

    /**
     * 收到通知是的回调函数。子类重载此方法进行通知的自定义
     *
     * @param notification
     * @return 返回true表示消耗掉本次广播
     */
    protected boolean onNotificationReceived(PushNotification notification) {
        // The default consumes nothing, so the broadcast goes on to other receivers.
        return false;
    }

    /**
     * 取消二维码扫描
     */
    public void cancelScanCode(String sessionId) {
        // On protocol code 0 the screen finishes. Other codes go to onException with -1, so no
        // custom message applies.
        TaskThread thread = TaskUtil.executeProtocol(ScanCodeCaptureProtocol.cancelScanCode(sessionId), new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int protocolCode, XddException err) {
                if (protocolCode == 0) {
                    finish();
                } else {
                    onException(protocolCode, err, -1);
                }
            }
        });
        // The task is registered so leaving the screen interrupts it in onPause.
        registerThread(thread);
    }
}
