/*
 * Tests the screen that receives a QR login uuid from the backend. Confirming starts home with the
 * first-import extra, finishes the screen and moves the backend's state for that uuid to 2.
 * Cancelling finishes the screen and leaves state 3. Each case takes a fresh uuid from qrLogin, so
 * the two states are checked independently.
 */
package com.brinotro.xdddev.yuan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.WithBackend;
import com.brinotro.xdddev.yuan.ui.activity.HomeActivity;
import com.brinotro.xdddev.yuan.ui.activity.ScanFinishConfirmActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Confirming or cancelling a web sign-in after its QR code was scanned. */
@RunWith(RobolectricTestRunner.class)
public class ScanFinishConfirmTest extends WithBackend {

    private static Activity confirmScreen(String uuid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanFinishConfirmActivity.class);
        // The uuid travels under the extra key "uuid", the key that StudentsTest also reads from
        // the intent the scan flow starts.
        return Driver.launch(intent.putExtra("uuid", uuid));
    }

    @Test
    public void confirmSignsTheWebPageInAndCancelRefusesIt() throws Exception {
        Driver.register(backend, "13800000031", "secret1");

        String confirmed = backend.qrLogin();
        Activity screen = confirmScreen(confirmed);
        screen.findViewById(R.id.confirm_signin).performClick();
        Intent home = Driver.nextStarted(5);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("com.brinotro.xdd.yuan.first.import", false));
        assertTrue(screen.isFinishing());
        assertEquals(2, backend.qrState(confirmed));

        String cancelled = backend.qrLogin();
        screen = confirmScreen(cancelled);
        screen.findViewById(R.id.common_cancel).performClick();
        // Cancelling starts no activity, so finishing is polled for, up to 50 × 100 ms.
        for (int i = 0; i < 50 && !screen.isFinishing(); i++) {
            Driver.idle(100);
        }
        assertTrue(screen.isFinishing());
        assertEquals(3, backend.qrState(cancelled));
    }
}
