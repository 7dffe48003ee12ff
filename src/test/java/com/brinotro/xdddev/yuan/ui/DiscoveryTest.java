/*
 * Tests the Discovery tab of HomeActivity under Robolectric against the backend that WithBackend
 * holds. Each test seeds that backend through backend.discovery, opens tab 3 with discoveryTab,
 * taps into the tab's grids and follows each started activity with Driver. It then lets fake time
 * pass until the screen or the backend reaches the expected state. signInAndLocate runs before
 * every test: it registers a fresh account and gives the location service a fixed network fix. The
 * recycler, count and row helpers reach into list screens whether they use an AdapterView or a
 * RecyclerView.
 */
package com.brinotro.xdddev.yuan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.NearKindergarten.activity.FamilyLocationActivity;
import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.WithBackend;
import com.brinotro.xdddev.yuan.newadd.activity.FamilyArchActivity;
import com.brinotro.xdddev.yuan.newadd.activity.MyCommunitionActivity;
import com.brinotro.xdddev.yuan.ui.activity.HomeActivity;
import com.brinotro.xdddev.yuan.ui.activity.SignInActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The Discovery tab: ads, articles, daily check-in, and the add-ons of its grid. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest extends WithBackend {

    /**
     * Static, so the counter outlives the per-test instances JUnit creates. It is incremented
     * before each use, so the first number handed out is 13900000101 and no registration or code
     * sign-in in one run of the class repeats a number.
     */
    private static long mobiles = 13900000100L;
    /**
     * Root view of the fragment tagged "tab3", set by discoveryTab; tapGrid, carousel and the
     * check-in test read it, so discoveryTab must run first.
     */
    private View tab;

    @Before
    public void signInAndLocate() throws Exception {
        pointNewsUrlAtBackend();
        // Per Driver.register, the new kindergarten's master becomes the current account, so every
        // test starts signed in under its own number.
        Driver.register(backend, String.valueOf(++mobiles), "secret1");
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted up front, so the app's location requests are not
        // refused.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(22.54);
        location.setLongitude(113.95);
        // Stamps the fix with the current wall-clock time rather than leaving its time unset.
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Enables the network provider and sets its last known location; this fix coincides with
        // the first kindergarten the nearby test adds (113.95, 22.54).
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    /**
     * With 10 seconds, Driver.until polls up to 100 times, 100 ms of fake time apart, then fails
     * with "timed out".
     */
    private static void until(Callable<Boolean> condition) throws Exception {
        Driver.until(10, condition);
    }

    /**
     * Builds HomeActivity with EXTRA_TAB 3 and runs it through create, start and resume before
     * looking up the fragment's view. It returns the controller so a test can pause, stop or
     * destroy the tab.
     */
    private ActivityController<HomeActivity> discoveryTab() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra(HomeActivity.EXTRA_TAB, 3)).setup();
        tab = home.get().getSupportFragmentManager().findFragmentByTag("tab3").getView();
        return home;
    }

    /**
     * The click carries a null view and uses the position as the id too. Driver.follow then
     * launches whatever activity the click started, failing if none starts within 10 seconds.
     */
    private Activity tapGrid(int grid, int position) {
        ((AdapterView<?>) tab.findViewById(grid)).performItemClick(null, position, position);
        return Driver.follow();
    }

    private static RecyclerView recycler(Activity a, int id) {
        // The view with the given id is a container whose first child holds the list. The loop
        // scans that child's children for the first RecyclerView and expects one to be there.
        ViewGroup swipe = (ViewGroup) ((ViewGroup) a.findViewById(id)).getChildAt(0);
        for (int i = 0; ; i++) {
            if (swipe.getChildAt(i) instanceof RecyclerView) {
                return (RecyclerView) swipe.getChildAt(i);
            }
        }
    }

    private static int count(Activity a, int id) {
        View list = a.findViewById(id);
        if (list instanceof AdapterView) {
            // An AdapterView with no adapter yet counts as 0, so polling with until keeps waiting
            // instead of throwing.
            return ((AdapterView<?>) list).getAdapter() == null ? 0 : ((AdapterView<?>) list).getAdapter().getCount();
        }
        return recycler(a, id).getAdapter().getItemCount();
    }

    /** The shown row at position, after a layout pass. */
    private static View row(Activity a, int id, int position) {
        RecyclerView rv = recycler(a, id);
        // Robolectric lays nothing out on its own, so the list is measured and laid out at an
        // exact 480 by 3000 pixels to bind rows first. getChildAt takes a child index, which
        // matches the adapter position only while the list sits at its top and the row fits in
        // 3000 pixels.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 3000);
        return rv.getChildAt(position);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Signs in to the small-app service with the code it sends; returns the screen the sign-in opens. */
    private Activity signInByCode(final Activity login) throws Exception {
        // A fresh number per sign-in, taken from the same counter as the registrations.
        final String mobile = String.valueOf(++mobiles);
        Driver.type(login, R.id.near_login_mobile, mobile);
        login.findViewById(R.id.near_login_get_code).performClick();
        // Waits both for the backend to hold a code for the number and for the get-code button to
        // turn unclickable, so the request has gone through before the code is typed.
        until(() -> backend.lastVcode(mobile) != null && !login.findViewById(R.id.near_login_get_code).isClickable());
        Driver.type(login, R.id.near_login_code, backend.lastVcode(mobile));
        login.findViewById(R.id.near_login_submit).performClick();
        Activity next = Driver.follow();
        // A successful sign-in closes the login screen as it opens the next one.
        assertTrue(login.isFinishing());
        return next;
    }

    @Test
    public void tappingOneOfTwoAdsOpensItsPage() throws Exception {
        // The page is built with mode=web; the test expects the WebView to load exactly this URL.
        String page = backend.url() + "wenzhang/" + backend.discovery.addArticle("春季招生", "园长", "欢迎报名") + "?mode=web";
        String ad = backend.discovery.addAd(backend.url() + "files/ad1.png", "url", page);
        // An ad with neither a type nor a target, used for the visit-only case.
        String noTarget = backend.discovery.addAd(backend.url() + "files/ad2.png", null, null);
        ActivityController<HomeActivity> home = discoveryTab();
        ViewPager pager = carousel();
        // One indicator point per ad: two ads give two points.
        assertEquals(2, ((ViewGroup) tab.findViewById(R.id.ll_points)).getChildCount());
        // an ad without a target: its visit counts and nothing opens
        pager.getChildAt(1).performClick();
        until(() -> backend.discovery.adVisits(noTarget) == 1);
        // nextStarted(1) waits at most one second of fake time for a started activity.
        assertNull(Driver.nextStarted(1));
        pager.getChildAt(0).performClick();
        Activity web = Driver.follow();
        assertEquals(page, shadowOf((WebView) web.findViewById(R.id.web_view_liu)).getLastLoadedUrl());
        assertEquals(1, backend.discovery.adVisits(ad));

        // the tab left before the visit is answered: nothing opens
        pager.getChildAt(0).performClick();
        // The tab is destroyed right after the click, before the visit reply arrives; the visit is
        // still counted on the backend, but nothing may open.
        home.pause().stop().destroy();
        until(() -> backend.discovery.adVisits(ad) == 2);
        assertNull(Driver.nextStarted(1));

        // every ad taken down: the next visit of the tab keeps the ads it shows
        home = discoveryTab();
        pager = carousel();
        backend.discovery.removeAd(ad);
        backend.discovery.removeAd(noTarget);
        // Pausing and resuming lets the tab reload after the ads are removed. Moving the pager two
        // pages ahead then checks that the two points are still shown.
        home.pause().resume();
        Driver.idle(1000);
        pager.setCurrentItem(pager.getCurrentItem() + 2);
        assertEquals(2, ((ViewGroup) tab.findViewById(R.id.ll_points)).getChildCount());
    }

    private ViewPager carousel() throws Exception {
        final ViewPager pager = (ViewPager) tab.findViewById(R.id.single_viewpage);
        // The pager counts as ready only once it has an adapter and at least one page view.
        until(() -> pager.getAdapter() != null && pager.getChildCount() > 0);
        return pager;
    }

    @Test
    public void articlesRefreshLoadMoreReadAndShare() throws Exception {
        // Twelve articles exceed the first page of 10, so loading more has rows left to fetch.
        for (int i = 1; i <= 12; i++) {
            backend.discovery.addArticle("文章" + i, "老师", "内容" + i);
        }
        discoveryTab();
        final FamilyArchActivity list = (FamilyArchActivity) tapGrid(R.id.gridview, 0);
        until(() -> count(list, R.id.recycler_view) == 10);
        list.getData(false); // what scrolling to the end does
        until(() -> count(list, R.id.recycler_view) >= 12); // (other tests of this class add articles too)
        String id = backend.discovery.addArticle("新文章", "园长", "今天");
        // A refresh starts over at 10 rows, with the article added last expected in row 0.
        list.getData(true); // what pulling down does
        until(() -> count(list, R.id.recycler_view) == 10
                && "新文章".equals(((TextView) row(list, R.id.recycler_view, 0).findViewById(R.id.tv_arch_name)).getText()));

        row(list, R.id.recycler_view, 0).performClick();
        Activity article = Driver.follow();
        // Read inside the app, the article opens with mode=app; the shared text below carries the
        // mode=web link instead.
        assertEquals(backend.url() + "wenzhang/" + id + "?mode=app",
                shadowOf((WebView) article.findViewById(R.id.arch_webview)).getLastLoadedUrl());
        article.findViewById(R.id.article_share).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((GridView) popup.getContentView().findViewById(R.id.share_platform)).performItemClick(null, 2, 2);
        Intent share = Driver.nextStarted(2);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("新文章"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("wenzhang/" + id + "?mode=web"));
        assertFalse(popup.isShowing());
    }

    @Test
    public void checkingInShowsTheDialogAndASecondTimeTheServersMessage() throws Exception {
        discoveryTab();
        tab.findViewById(R.id.common_title_right_clickable).performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View decor = dialog.getWindow().getDecorView();
        java.util.ArrayList<View> word = new java.util.ArrayList<View>();
        decor.findViewsWithText(word, "我知道了", View.FIND_VIEWS_WITH_TEXT);
        // Driver.tap dispatches a real down and up to the top-most window at the view's centre.
        // This exercises the dialog's actual touch target rather than calling performClick.
        Driver.tap(word.get(0)); // where the word shows
        until(() -> !dialog.isShowing());
        // Mode 0 is MODE_PRIVATE; the app keeps the check-in state in the "data" file.
        final android.content.SharedPreferences data = RuntimeEnvironment.getApplication().getSharedPreferences("data", 0);
        // Defaulting to true means an absent or still-true value keeps the wait going; only a
        // stored false ends it.
        until(() -> data.contains("CHECKINSTATES") && !data.getBoolean("CHECKINSTATES", true)); // the state read back
        tab.findViewById(R.id.common_title_right_clickable).performClick();
        // A second check-in gets the server's refusal shown as a toast, and the button stays
        // visible.
        until(() -> "发送过于频繁".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.common_title_right_clickable).getVisibility());
    }

    @Test
    public void nearbyKindergartensSignInListOpenFavouriteThenStraightToTheList() throws Exception {
        backend.discovery.addKindergarten("科技园幼儿园", "深圳市南山区科技园", 113.95, 22.54);
        backend.discovery.addKindergarten("福田幼儿园", "深圳市福田区", 114.06, 22.54);
        discoveryTab();
        Activity login = tapGrid(R.id.gridview2, 0);
        // A wrong code on a number that requested none must be refused with the mismatch toast
        // before the real sign-in.
        Driver.type(login, R.id.near_login_mobile, "13900009999");
        Driver.type(login, R.id.near_login_code, "000000");
        login.findViewById(R.id.near_login_submit).performClick();
        until(() -> "验证码不匹配,请重新输入".equals(ShadowToast.getTextOfLatestToast()));
        final Activity list = signInByCode(login);
        until(() -> count(list, R.id.discovery_list) == 2);
        AdapterView<?> schools = (AdapterView<?>) list.findViewById(R.id.discovery_list);
        // getView is called on the adapter directly, since the AdapterView has never been laid
        // out.
        View first = schools.getAdapter().getView(0, null, schools);
        assertEquals("科技园幼儿园", ((TextView) first.findViewById(R.id.poi_text)).getText());
        schools.performItemClick(null, 0, 0);
        final Activity detail = Driver.follow();
        until(() -> "科技园幼儿园".equals(text(detail, R.id.school_detile_name)));
        detail.findViewById(R.id.school_detile_favourite).performClick();
        until(() -> "已收藏".equals(text(detail, R.id.school_detile_favourite)));
        // Tapping the list again opens a new detail screen, which must load the favourite and its
        // count from the backend.
        schools.performItemClick(null, 0, 0);
        final Activity again = Driver.follow();
        until(() -> "已收藏".equals(text(again, R.id.school_detile_favourite)) && "1人收藏".equals(text(again, R.id.school_detile_favourite_count)));

        // Once signed in, the same grid entry skips the login and opens FamilyLocationActivity
        // directly.
        assertEquals(FamilyLocationActivity.class, tapGrid(R.id.gridview2, 0).getClass());
    }

    @Test
    public void toysSignInListDetailAndComments() throws Exception {
        backend.discovery.addToy("王妈妈", "深圳市南山区", "book", "绘本十本", "30", "120", backend.url() + "files/b.png");
        backend.discovery.addToy("李爸爸", "深圳市福田区", "toy", "积木", "50", "200", backend.url() + "files/t.png");
        discoveryTab();
        final Activity list = signInByCode(tapGrid(R.id.gridview2, 1));
        until(() -> count(list, R.id.discovery_recycler) >= 2);
        // The toy added last is expected in row 0.
        assertEquals("积木", ((TextView) row(list, R.id.discovery_recycler, 0).findViewById(R.id.tv_toy_name)).getText());
        row(list, R.id.discovery_recycler, 0).performClick();
        final Activity detail = Driver.follow();
        assertEquals("toyAndbook", detail.getIntent().getStringExtra("toySelectType"));
        until(() -> "积木".equals(text(detail, R.id.toy_detail_name)));
        Driver.type(detail, R.id.toy_detail_input, "九成新吗？");
        // Sending the typed question must add exactly one comment view containing its text.
        detail.findViewById(R.id.toy_detail_send).performClick();
        final ViewGroup comments = (ViewGroup) detail.findViewById(R.id.toy_detail_comments);
        until(() -> comments.getChildCount() == 1);
        assertTrue(((TextView) comments.getChildAt(0)).getText().toString().contains("九成新吗？"));
    }

    @Test
    public void recruitmentSignInAndTheJobList() throws Exception {
        backend.discovery.addJob("阳光幼儿园", "英语老师", "6000元/月", "深圳市南山区");
        discoveryTab();
        final Activity jobs = signInByCode(tapGrid(R.id.gridview2, 2));
        until(() -> count(jobs, R.id.discovery_list) == 1);
        AdapterView<?> list = (AdapterView<?>) jobs.findViewById(R.id.discovery_list);
        View row = list.getAdapter().getView(0, null, list);
        // A job row shows the title and salary separated by two spaces.
        assertEquals("英语老师  6000元/月", ((TextView) row.findViewById(android.R.id.text1)).getText());
    }

    @Test
    public void theSignInScreensCommunityLinkListsMyCommunications() throws Exception {
        backend.discovery.addToy("王妈妈", "深圳市南山区", "toy", "滑板车", "80", "300", backend.url() + "files/s.png");
        Activity signIn = Driver.launch(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class));
        signIn.findViewById(R.id.tv_communition).performClick();
        Activity community = Driver.follow();
        // Signed out of the toy market, the community screen starts its sign-in and finishes at
        // once.
        assertTrue(community.isFinishing()); // signed out of the toy market: its sign-in comes first
        Activity empty = signInByCode(Driver.follow());
        // After that sign-in, the app returns to MyCommunitionActivity, the list the link names.
        assertEquals(MyCommunitionActivity.class, empty.getClass()); // back to the list the link names
        discoveryTab();
        final Activity toys = tapGrid(R.id.gridview2, 1);
        until(() -> count(toys, R.id.discovery_recycler) == 1);
        row(toys, R.id.discovery_recycler, 0).performClick();
        Activity detail = Driver.follow();
        ((TextView) detail.findViewById(R.id.toy_detail_title).findViewById(R.id.common_title_right_clickable)).performClick();
        final Activity talk = Driver.follow();
        Driver.type(talk, R.id.toy_detail_input, "还在吗？");
        talk.findViewById(R.id.toy_detail_send).performClick();
        until(() -> ((ViewGroup) talk.findViewById(R.id.toy_detail_comments)).getChildCount() == 1);

        // The earlier sign-in screen is reused; now signed in, its link lists the one toy just
        // commented on.
        signIn.findViewById(R.id.tv_communition).performClick();
        final Activity mine = Driver.follow();
        until(() -> count(mine, R.id.discovery_recycler) == 1);
        assertEquals("滑板车", ((TextView) row(mine, R.id.discovery_recycler, 0).findViewById(R.id.tv_comment_title)).getText());
        // An entry in this list shows no edit area.
        assertEquals(View.GONE, row(mine, R.id.discovery_recycler, 0).findViewById(R.id.ll_edit_comment).getVisibility());
    }
}
