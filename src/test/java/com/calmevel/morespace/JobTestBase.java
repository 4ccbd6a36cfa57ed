package com.calmevel.morespace;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmevel.morespace.controller.HomeActivity;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.MobileLoginRequest;
import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.ui.fragment.home.TopicDetailActivity;
import com.calmevel.morespace.util.UserPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.backend.Backend;

/**
 * Base of the job tests: the app runs under Robolectric (its host) against the backend stand-in on
 * the loopback ports the manifest names. Each test starts from empty backend state and from the
 * app's own singletons cleared, as after a fresh process start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start(Backend.DEFAULT_HTTP_PORT, Backend.DEFAULT_FAYE_PORT);
    }

    @Before
    public void freshState() throws Exception {
        Backend.reset();
        resetSingletons();
        // storage is mounted, as on a device (crop and camera files go to external storage)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void dropSingletons() throws Exception {
        // replies still on their way would land in the next test: let the app's requests answer
        Field pool = com.calmevel.morespace.network.koalahttp.ExecuteHelper.class.getDeclaredField("logicExecutor");
        pool.setAccessible(true);
        java.util.concurrent.ThreadPoolExecutor requests = (java.util.concurrent.ThreadPoolExecutor)
                pool.get(com.calmevel.morespace.network.koalahttp.ExecuteHelper.getLogicHelper());
        for (long end = System.currentTimeMillis() + 5_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (requests.getActiveCount() == 0 && Shadows.shadowOf(Looper.getMainLooper()).isIdle()) break;
        }
        idle();
        resetSingletons();
        // the activities MainApplication tracks belong to this test's process only
        MainApplication.activities.clear();
        MainApplication.setCurrentActivity(null);
        MainApplication.setCurrentIntent(null);
        // the process-wide view type registry that MainApplication.onCreate fills once per process
        Field registry = Class.forName("com.calmevel.morespace.typeresolver.ViewTypeRegistry").getDeclaredField("registry");
        registry.setAccessible(true);
        registry.set(null, new com.calmevel.morespace.typeresolver.ViewTypeRegistryImpl());
        // FileProvider caches each authority's roots, which lie in this test's own temp folders
        Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** Static singletons of the app outlive a Robolectric test; a new process would not have them. */
    private static void resetSingletons() throws Exception {
        for (String name : new String[]{"com.calmevel.morespace.controller.SpaceController",
                "com.calmevel.morespace.util.event.EventBus",
                "com.calmevel.morespace.ui.function.im.IMController",
                "com.calmevel.morespace.network.im.WebSocketClient",
                "com.calmevel.morespace.database.DatabaseManager",
                "com.calmevel.morespace.util.media.ImagePreviewListener",
                "com.calmevel.morespace.controller.PushController"}) {
            Class<?> c = Class.forName(name);
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** Runs the main looper until nothing is left that is due now. */
    protected static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Advances the main looper's clock, running what falls due. */
    protected static void idleFor(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Waits (up to 10 s) for a condition that background work (HTTP requests on the app's thread
     * pool, replies posted to the main looper) makes true, running the main looper meanwhile.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Gives the app's background requests time to answer and their replies time to land. */
    protected static void settle() {
        for (int i = 0; i < 15; i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        settle();
        return c.get();
    }

    /** The activity that {@code from} started last, started itself (or null). */
    protected static Activity startNext(Activity from) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        if (next == null) return null;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return start(type, next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A space object as the app keeps it, for the space the stand-in holds under this identifier. */
    protected static Space space(String identifier, String name) {
        Space space = new Space();
        space.id = Backend.spaceId(identifier);
        space.identifier = identifier;
        space.name = name;
        return space;
    }

    /** Home on a space, opened as the landing and join screens open it. */
    protected static HomeActivity openHome(Space space) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
        intent.putExtra("intent_space", space);
        return start(HomeActivity.class, intent);
    }

    /** The topic screen, opened as a topic row of the board "General" opens it. */
    protected static TopicDetailActivity openTopicScreen(String topicId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopicDetailActivity.class);
        intent.putExtra("intent_toolbar_titile", "General");
        intent.putExtra("intent_topic_id", topicId);
        return start(TopicDetailActivity.class, intent);
    }

    /** Runs the steps with the backend stand-in stopped (no network), then starts it again. */
    protected static void offline(Runnable steps) throws Exception {
        Backend.stop();
        try {
            steps.run();
        } finally {
            Backend.start(Backend.DEFAULT_HTTP_PORT, Backend.DEFAULT_FAYE_PORT);
        }
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts of the visible TextViews (buttons, edits too) of the activity's window. */
    protected static List<String> visibleTexts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Creates an account on the stand-in and signs in with it through the app's own login request. */
    protected static SessionResponse signIn(String phone, String password, String username) {
        Backend.createUser(phone, password, username);
        MobileLoginRequest request = new MobileLoginRequest();
        request.addParams("mobile[country_code]", "86");
        request.addParams("mobile[phone_number]", phone);
        request.addParams("mobile[password]", password);
        SessionResponse session = new RequestLogic.Builder().setTaskId("test_login").setRequest(request).build()
                .executeSync(SessionResponse.class);
        assertTrue("login refused: " + (session == null ? null : session.respCode), session != null && session.respCode == 0);
        UserPreferences.getInstance().saveSession(session);
        return session;
    }
}
