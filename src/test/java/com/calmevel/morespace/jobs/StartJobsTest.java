/*
 * Checks the app's start-up up to landing: the application's set-up, the splash delay, the
 * permissions gate, and the landing categories with paging and refresh. Splash timing is driven by
 * idleFor on the main looper, and the permission exchange between LandingActivity and
 * PermissionsActivity is played out by hand with started-for-result intents. The landing tests
 * seed categories in the Backend and count the title strip's children: 50 for a first page and 60
 * once the next page arrives. pullToRefresh is shared with SpaceManageJobsTest.
 */
package com.calmevel.morespace.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;

import com.calmevel.morespace.JobTestBase;
import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.controller.LauncherActivity;
import com.calmevel.morespace.controller.PermissionsActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.integration.LandingActivity;
import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import stubs.backend.Backend;

/** START-1..3 and SPACE-1: the app's start up to the landing screen. */
public class StartJobsTest extends JobTestBase {

    /** START-1: MainApplication.onCreate sets up Fresco, the WeChat and Weibo APIs and the social flags. */
    @Test
    public void applicationInitialises() {
        MainApplication app = MainApplication.getInstance();
        // The singleton must be the same object Robolectric created as the application, or
        // onCreate's set-up would not be the one under test.
        assertTrue(RuntimeEnvironment.getApplication() == app);
        assertTrue(Fresco.hasBeenInitialized());
        assertNotNull(app.getWxApi());
        assertNotNull(app.getWeiboApi());
        assertTrue(app.isWechatLogin());
        assertTrue(app.isWeiboLogin());
    }

    /** START-2 (landing branch): with no stored space the splash opens landing after 2 s. */
    @Test
    public void splashOpensLandingAfterTwoSeconds() {
        Activity splash = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // At 1.9 s the splash must not have started anything yet; the next 0.2 s takes it past 2
        // s.
        idleFor(1900);
        assertNull(Shadows.shadowOf(splash).peekNextStartedActivity());
        idleFor(200);
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself, so back from landing does not return to it.
        assertTrue(splash.isFinishing());
    }

    /** START-3: a missing permission opens the gate; "exit" in its denial dialog closes landing. */
    @Test
    public void permissionGateExitClosesCaller() {
        // Denying only CAMERA is enough to make landing open the gate.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        LandingActivity landing = start(LandingActivity.class);
        Intent gate = Shadows.shadowOf(landing).getNextStartedActivityForResult().intent;
        assertEquals(PermissionsActivity.class.getName(), gate.getComponent().getClassName());

        // The gate is built from the captured intent so that it sees the same extras landing sent.
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, gate).setup().get();
        // The denial is delivered by hand, because the activity waits for this callback and it
        // never arrives on its own under Robolectric.
        permissions.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button is the "exit" choice; it finishes the gate with RESULT_FIRST_USER.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(permissions.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, Shadows.shadowOf(permissions).getResultCode());

        // The result is passed back to landing by hand, and landing finishes in response to it.
        Shadows.shadowOf(landing).receiveResult(gate, Activity.RESULT_FIRST_USER, null);
        assertTrue(landing.isFinishing());
    }

    /** START-3: with every permission granted the gate is not opened. */
    @Test
    public void grantedPermissionsSkipTheGate() {
        LandingActivity landing = start(LandingActivity.class);
        // No permission has been denied, so landing starts nothing for a result.
        assertNull(Shadows.shadowOf(landing).getNextStartedActivityForResult());
    }

    /** SPACE-1: categories and their spaces from GET {admin}/hub/categories, with refresh and paging. */
    @Test
    public void landingShowsCategoriesWithPagingAndRefresh() {
        String games = Backend.createCategory("Games", "games", "#112233", "#445566");
        Backend.createSpace("chess", "Chess club", "Openings", null, games);
        Backend.createSpace("go", "Go players", "Stones", null, games);
        for (int i = 1; i < 60; i++) {
            // Games plus Category 1 to 59 make 60 categories: a first page of 50 and a second page
            // of 10.
            Backend.createCategory("Category " + i, "c" + i, "#101010", "#202020");
        }
        LandingActivity landing = start(LandingActivity.class);
        LinearLayout titles = (LinearLayout) landing.findViewById(R.id.landing_title_layout);
        waitFor("first page of categories", () -> titles.getChildCount() == 50);
        // A short idle lets the pager lay out its pages before their texts are read.
        idleFor(100);
        List<String> texts = visibleTexts(landing);
        assertTrue(texts.toString(), texts.contains("Games"));
        assertTrue(texts.toString(), texts.contains("Chess club"));
        assertTrue(texts.toString(), texts.contains("Go players"));

        // paging: reaching the middle page asks for the next page of categories
        ViewPager pager = (ViewPager) landing.findViewById(R.id.landing_view_pager);
        // Page 25 is the middle of the 50 loaded pages, which is where the next page is requested.
        pager.setCurrentItem(25);
        waitFor("second page of categories", () -> titles.getChildCount() == 60);

        // pull to refresh: back to the first page only
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) landing.findViewById(R.id.sr);
        // Music brings the total to 61, but the refresh loads only the first page, so the strip
        // goes back to 50.
        Backend.createCategory("Music", "music", "#303030", "#404040");
        refresh.setRefreshing(true);
        pullToRefresh(refresh);
        waitFor("refreshed first page", () -> titles.getChildCount() == 50 && !refresh.isRefreshing());
        assertTrue(visibleTexts(landing).contains("Games"));
    }

    /** SPACE-1: leaving the middle page and coming back while the next page loads asks for it once. */
    @Test
    public void landingMiddlePageTwiceLoadsNextPageOnce() {
        for (int i = 1; i <= 60; i++) {
            Backend.createCategory("Category " + i, "c" + i, "#101010", "#202020");
        }
        LandingActivity landing = start(LandingActivity.class);
        LinearLayout titles = (LinearLayout) landing.findViewById(R.id.landing_title_layout);
        waitFor("first page of categories", () -> titles.getChildCount() == 50);
        ViewPager pager = (ViewPager) landing.findViewById(R.id.landing_view_pager);
        // Leaving page 25 and coming back before the next page arrives must not start a second
        // request.
        pager.setCurrentItem(25);
        pager.setCurrentItem(24);
        pager.setCurrentItem(25);
        waitFor("second page of categories", () -> titles.getChildCount() >= 60);
        settle();
        // After settling, exactly 60 tabs means page 2's 10 categories were added once; a second
        // load of the same page would push the count past 60.
        assertEquals(60, titles.getChildCount());
    }

    /** What a swipe does at its end: the layout calls its listener. */
    static void pullToRefresh(SwipeRefreshLayout layout) {
        try {
            // Reads SwipeRefreshLayout's private listener field by name; if the library renames
            // it, the lookup fails and becomes an AssertionError.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
