package com.brinotro.xdddev.yuan.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.protocol.AccountProtocol;
import com.brinotro.xdddev.yuan.protocol.RegisterKindergartenProtocol;
import com.brinotro.xdddev.yuan.ui.activity.SignInActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Drives the app under Robolectric as a user would: runs the main looper in fake time while the
 * app's worker threads talk to the stand-in backend, and follows the activities the app starts.
 */
public final class Driver {

    private Driver() {
    }

    /** Lets 'millis' of fake time pass on the main looper, giving worker threads real time too. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(millis / 2 + 5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The next activity the app starts, waiting up to 'seconds' of fake time; null if none. */
    public static Intent nextStarted(int seconds) {
        for (int i = 0; i <= seconds * 10; i++) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            idle(100);
        }
        return null;
    }

    /** Lets fake time pass, 100 ms at a time for up to 'seconds', until 'done' holds; fails if it never does. */
    public static void until(int seconds, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < seconds * 10 && !done.call(); i++) {
            idle(100);
        }
        assertTrue("timed out", done.call());
    }

    /** Creates, starts and resumes the activity the intent names. */
    public static Activity launch(Intent intent) {
        return setup(intent).get();
    }

    private static ActivityController<? extends Activity> setup(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Follows the next activity the app starts; fails if it starts none. */
    public static Activity follow() {
        return launch(started());
    }

    /** The next activity the app starts; fails if it starts none. */
    private static Intent started() {
        Intent intent = nextStarted(10);
        if (intent == null) {
            throw new AssertionError("the app started no activity");
        }
        return intent;
    }

    /** The activities opened by start and followOver, the shown one last, each with the intent that started it. */
    private static final List<ActivityController<? extends Activity>> shown = new ArrayList<>();
    private static final List<Intent> shownBy = new ArrayList<>();

    /** Starts the first screen of a walk: back() returns through the screens the walk opens over it. */
    public static Activity start(Intent intent) {
        shown.clear();
        shownBy.clear();
        return over(intent);
    }

    /** Follows the next activity the app starts over the shown one, which pauses and stops as on a device. */
    public static Activity followOver() {
        return over(started());
    }

    private static Activity over(Intent intent) {
        ActivityController<? extends Activity> below = shown.isEmpty() ? null : shown.get(shown.size() - 1);
        if (below != null) {
            below.pause();
        }
        shown.add(setup(intent));
        shownBy.add(intent);
        if (below != null) {
            below.stop();
        }
        return shown.get(shown.size() - 1).get();
    }

    /** Back: the shown activity handles it (or has finished); the one below gets its result and resumes. */
    public static void back() {
        ActivityController<? extends Activity> top = shown.remove(shown.size() - 1);
        Intent startedBy = shownBy.remove(shownBy.size() - 1);
        if (!top.get().isFinishing()) {
            top.get().onBackPressed();
        }
        assertTrue("still open: " + top.get(), top.get().isFinishing());
        top.pause();
        ActivityController<? extends Activity> below = shown.get(shown.size() - 1);
        below.restart();
        shadowOf(below.get()).receiveResult(startedBy, shadowOf(top.get()).getResultCode(),
                shadowOf(top.get()).getResultIntent());
        below.resume();
        top.stop().destroy();
        idle(10);
    }

    /** A finger on the view's centre for 'millis', given to the top-most window as the device does. */
    public static void touch(View v, long millis) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        View window = topWindow();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(millis);
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(10);
    }

    public static void tap(View v) {
        touch(v, 50);
    }

    public static void longPress(View v) {
        touch(v, ViewConfiguration.getLongPressTimeout() + 100);
    }

    /** Drags a finger up the view's middle by 'dy' pixels (down when negative), as a scroll. */
    public static void drag(View v, int dy) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f + dy / 2f;
        View window = topWindow();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            idle(16);
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y - dy * i / 10f, 0));
        }
        idle(300);
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y - dy, 0));
        idle(500);
    }

    /** The window added last and still on screen. */
    private static View topWindow() {
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        return WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]);
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Signs out, then signs in again on the sign-in screen; returns the home screen it opens. */
    public static Activity signInAgain(String mobile, String password) throws Exception {
        AccountProtocol.signOut().execute();
        Activity signIn = launch(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class));
        type(signIn, R.id.login_name, mobile);
        type(signIn, R.id.edit_passwd, password);
        signIn.findViewById(R.id.btn_submit).performClick();
        return follow();
    }

    /** Waits until an alert shows and returns its message. */
    public static String alertMessage() {
        for (int i = 0; i < 100; i++) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
                return String.valueOf(shadowOf(dialog).getMessage());
            }
            idle(100);
        }
        throw new AssertionError("no alert shown");
    }

    /** Dismisses the alert on screen, if any. */
    public static void dismissAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        idle(10);
    }

    /** Registers a kindergarten through the app's protocols; its master becomes the current account. */
    public static void register(xddstub.Backend backend, String mobile, String password) throws Exception {
        RegisterKindergartenProtocol.getRegisterSchoolVcode(mobile).execute();
        AccountProtocol.getRegisterSchool(mobile, password, backend.lastVcode(mobile), "440300", "阳光幼儿园").execute();
    }

    /** The camera's picture of the QR code: drawn by zxing, as a JPEG. */
    public static byte[] qrPicture(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        Bitmap picture = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 400; y++) {
                picture.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        return jpeg.toByteArray();
    }
}
