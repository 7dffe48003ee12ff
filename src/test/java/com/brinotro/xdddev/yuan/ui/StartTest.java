/*
 * Follows app start from the launcher intent: RootActivity, then SplashActivity, then the
 * introduction, sign-in or home depending on stored state. Driver.follow steps to each next
 * screen. The tests cover the one-time introduction flag in XddApp.preferences and a splash ad
 * served by the backend. They also cover back on home finishing the task through a new intent to
 * RootActivity, and a forum intent to home selecting its forum tab.
 */
package com.brinotro.xdddev.yuan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.WithBackend;
import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.ui.activity.HomeActivity;
import com.brinotro.xdddev.yuan.ui.activity.IntroductionActivity;
import com.brinotro.xdddev.yuan.ui.activity.SignInActivity;
import com.brinotro.xdddev.yuan.ui.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Launcher -> splash -> introduction / sign-in / home, and leaving the app from home. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends WithBackend {

    private static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the manifest's launcher activity rather than naming one, so each test starts
        // where the launcher would.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void firstStartShowsIntroductionOnceThenSignIn() {
        assertTrue(Driver.launch(launcherIntent()) instanceof RootActivity);
        assertTrue(Driver.follow() instanceof SplashActivity);
        Activity intro = Driver.follow();
        assertTrue(intro instanceof IntroductionActivity);
        intro.findViewById(R.id.introduction_start).performClick();
        Intent signIn = Driver.nextStarted(1);
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        assertTrue(signIn.getBooleanExtra("com.brinotro.xdd.show_intro", false));
        assertTrue(Driver.launch(signIn) instanceof SignInActivity);
        // The flag is checked after the sign-in screen is launched and must then read false; true
        // is the default, so a missing flag fails.
        assertFalse(XddApp.preferences.getBoolean("com.brinotro.xdd.show_intro", true));

        // A second start skips the introduction: root, then splash, then sign-in.
        Driver.launch(launcherIntent());
        Driver.follow();
        assertTrue(Driver.follow() instanceof SignInActivity);
    }

    @Test
    public void signedInStartOpensHomeWithAndWithoutAd() throws Exception {
        Driver.register(backend, "13800000001", "secret1");
        Driver.launch(launcherIntent());
        Driver.follow();
        assertTrue(Driver.follow() instanceof HomeActivity);

        // The ad URL points at the backend; it is cleared in finally, so the following tests see
        // no ad even if an assertion here fails.
        backend.setSplashAd(backend.url() + "ad.png");
        try {
            Driver.launch(launcherIntent());
            Activity splash = Driver.follow();
            // Polls up to 30 × 100 ms until the ad container is visible.
            for (int i = 0; i < 30 && splash.findViewById(R.id.ll_wel).getVisibility() != View.VISIBLE; i++) {
                Driver.idle(100);
            }
            assertEquals(View.VISIBLE, splash.findViewById(R.id.ll_wel).getVisibility());
            assertTrue(Driver.follow() instanceof HomeActivity);
        } finally {
            backend.setSplashAd(null);
        }
    }

    @Test
    public void backOnHomeFinishesTheTaskThroughRoot() throws Exception {
        Driver.register(backend, "13800000002", "secret1");
        ActivityController<RootActivity> root = Robolectric.buildActivity(RootActivity.class, launcherIntent()).setup();
        // The root is paused and stopped as if covered by the next screen, so the later restart
        // and resume act like returning to it.
        root.pause().stop();
        Driver.follow();
        Activity home = Driver.follow();
        home.onBackPressed();
        assertTrue(home.isFinishing());
        Intent exit = Driver.nextStarted(1);
        assertEquals(RootActivity.class.getName(), exit.getComponent().getClassName());
        // Delivering the exit intent and bringing the root back is what must finish it.
        root.newIntent(exit).restart().resume();
        assertTrue(root.get().isFinishing());
    }

    @Test
    public void leavingAForumScreenReturnsToHomesForumTab() throws Exception {
        Driver.register(backend, "13800000003", "secret1"); // home opens after sign-in: its manage tab reads the profile
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // startForumActivity starts an intent aimed at HomeActivity itself. Delivering it through
        // newIntent must select the forum tab, which is checked by the tab's text colour.
        home.get().startForumActivity();
        Intent forum = Driver.nextStarted(1);
        assertEquals(HomeActivity.class.getName(), forum.getComponent().getClassName());
        home.newIntent(forum);
        TextView tab = (TextView) home.get().findViewById(R.id.home_tab_forum);
        assertEquals(home.get().getResources().getColor(R.color.home_tab_selected), tab.getCurrentTextColor());
    }
}
