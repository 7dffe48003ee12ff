/*
 * Drives kindergarten registration in Robolectric against the backend inherited from WithBackend.
 * Before each test a fake network location in Shenzhen is set, so the editor's city field can
 * resolve. Each test reaches the editor and waits in located for the city to show. It then fills
 * the school name, mobile and password through toRegisterStep. One test goes all the way: it
 * requests a code, reads it back from the backend, confirms, taps through the guide popup and
 * lands on home as the new current account. The other checks the alerts for an empty school name
 * and for a too-short code.
 */
package com.brinotro.xdddev.yuan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.WithBackend;
import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.ui.activity.EditKindgergartenActivity;
import com.brinotro.xdddev.yuan.ui.activity.HomeActivity;
import com.brinotro.xdddev.yuan.ui.activity.SignInActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Registering a kindergarten from the sign-in screen, located in Shenzhen. */
@RunWith(RobolectricTestRunner.class)
public class RegisterKindergartenTest extends WithBackend {

    @Before
    public void locateInShenzhen() {
        Application app = RuntimeEnvironment.getApplication();
        // Both coarse and fine location are granted, so the app's permission check passes
        // whichever of the two it asks for.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(22.54);
        location.setLongitude(114.06);
        // The fix is stamped with the current time rather than left at zero.
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled and also given a last known location, so a lookup
        // through LocationManager can return the Shenzhen fix.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    /** Waits until the located city shows, then closes any notice the lookup left. */
    private static Activity located(Activity editor) {
        TextView city = (TextView) editor.findViewById(R.id.current_city).findViewById(R.id.current_province_content);
        // Polls at most 100 times at 100 ms, about 10 s, and stops as soon as the text reads 深圳市;
        // the assert below fails if the lookup never finished.
        for (int i = 0; i < 100 && !"深圳市".equals(city.getText().toString()); i++) {
            Driver.idle(100);
        }
        assertEquals("深圳市", city.getText().toString());
        // One more second of idle time passes before dismissing, so a notice raised after the city
        // appears is already open when it is closed.
        Driver.idle(1000);
        Driver.dismissAlert();
        return editor;
    }

    private static void toRegisterStep(Activity editor, String mobile, String password) {
        Driver.type(editor, R.id.input_kindergarten, "阳光幼儿园");
        // The first next step needs only the school name; the mobile and password fields are typed
        // on the step it opens.
        editor.findViewById(R.id.btn_next_step).performClick();
        Driver.type(editor, R.id.input_mobile_number, mobile);
        Driver.type(editor, R.id.input_set_password, password);
    }

    @Test
    public void registeredMasterLandsOnHome() {
        Activity signIn = Driver.launch(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class));
        signIn.findViewById(R.id.btn_register).performClick();
        Activity editor = located(Driver.follow());
        assertTrue(editor instanceof EditKindgergartenActivity);
        toRegisterStep(editor, "13800000021", "secret1");
        editor.findViewById(R.id.btn_get_code).performClick();
        // The backend records the code it generated for this number; the loop polls up to 50 × 100
        // ms until lastVcode is non-null, and that same value is typed next.
        for (int i = 0; i < 50 && backend.lastVcode("13800000021") == null; i++) {
            Driver.idle(100);
        }
        Driver.type(editor, R.id.input_code, backend.lastVcode("13800000021"));
        editor.findViewById(R.id.btn_next_step).performClick();
        PopupWindow popup = null;
        // The popup is fetched inside the loop because there may be none at first; the loop ends
        // once the latest popup window is showing, after about 5 s at most.
        for (int i = 0; i < 50 && (popup == null || !popup.isShowing()); i++) {
            Driver.idle(100);
            popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        }
        popup.getContentView().findViewById(R.id.guide_button3).performClick();
        Intent home = Driver.nextStarted(1);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The default is false, so the assertion fails if the first-signin extra is missing.
        assertTrue(home.getBooleanExtra("com.brinotro.xdd.yuan.first.signin", false));
        assertEquals("13800000021", AccountDao.getCurrent().accountString);
    }

    @Test
    public void missingSchoolNameAndShortCodeGetTheirAlerts() {
        Activity editor = located(Driver.launch(new Intent(RuntimeEnvironment.getApplication(), EditKindgergartenActivity.class)));
        // An empty school name raises the incomplete-information alert. It is dismissed so the
        // next alertMessage reads the new alert, not this one.
        Driver.type(editor, R.id.input_kindergarten, "");
        editor.findViewById(R.id.btn_next_step).performClick();
        assertEquals(editor.getString(R.string.edit_kindergarten_incomplete_information), Driver.alertMessage());
        Driver.dismissAlert();

        toRegisterStep(editor, "13800000022", "secret1");
        // Three digits are typed without requesting a code first, and the invalid-code alert is
        // expected.
        Driver.type(editor, R.id.input_code, "123");
        editor.findViewById(R.id.btn_next_step).performClick();
        assertEquals(editor.getString(R.string.security_bind_mobile_invalid_code), Driver.alertMessage());
    }
}
