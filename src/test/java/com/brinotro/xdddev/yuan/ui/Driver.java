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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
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
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Follows the next activity the app starts; fails if it starts none. */
    public static Activity follow() {
        Intent intent = nextStarted(10);
        if (intent == null) {
            throw new AssertionError("the app started no activity");
        }
        return launch(intent);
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
