/*
 * Decides at startup whether to reuse a backend already listening or start its own, and grants the
 * permissions the app checks. Login and last space are set up with synchronous requests and stored
 * in UserPreferences before the launcher is built, so the app starts in that state. After that it
 * lets main-looper time pass and follows the single activity the launcher starts. Each screen is
 * printed by a depth-first walk of the window's visible views.
 */
package com.calmevel.morespace;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmevel.morespace.controller.LauncherActivity;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.HubGetSpaceInfoRequest;
import com.calmevel.morespace.network.request.MobileLoginRequest;
import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.network.response.SpaceResponse;
import com.calmevel.morespace.util.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.net.Socket;
import java.time.Duration;

import stubs.backend.Backend;

/**
 * The app's host for a manual start (README: {@code mvn -B test -Dtest=AppHost}): runs
 * MainApplication and LauncherActivity under Robolectric against the backend stand-in (the one
 * already listening on the manifest's port, else its own empty one), follows the splash to the
 * screen it opens and prints that screen: the activity and its visible texts. With
 * {@code -Dhost.login=PHONE:PASSWORD} it first logs in through the app's login request, and with
 * {@code -Dhost.space=IDENTIFIER} it stores that space as the last one, as entering it would.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        // The connection only succeeds when something listens on the port; try-with-resources
        // closes the probe socket straight away.
        try (Socket ignored = new Socket("127.0.0.1", Backend.DEFAULT_HTTP_PORT)) {
            System.out.println("[host] using the backend stand-in already running");
        } catch (Exception notRunning) {
            Backend.start(Backend.DEFAULT_HTTP_PORT, Backend.DEFAULT_FAYE_PORT);
            System.out.println("[host] started an empty backend stand-in");
        }
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO);
        // An empty value, the default, skips the login.
        String login = System.getProperty("host.login", "");
        if (!login.isEmpty()) {
            MobileLoginRequest request = new MobileLoginRequest();
            request.addParams("mobile[country_code]", "86");
            // The text before the first colon is the phone number and everything after it is the
            // password, so a password may contain colons. The value must contain a colon, or
            // substring throws.
            request.addParams("mobile[phone_number]", login.substring(0, login.indexOf(':')));
            request.addParams("mobile[password]", login.substring(login.indexOf(':') + 1));
            // executeSync blocks until the reply has been parsed into a SessionResponse.
            SessionResponse session = new RequestLogic.Builder().setTaskId("host_login").setRequest(request)
                    .build().executeSync(SessionResponse.class);
            // A respCode of 0 counts as success; anything else stops the run before the app
            // starts.
            if (session == null || session.respCode != 0) throw new IllegalStateException("login refused");
            UserPreferences.getInstance().saveSession(session);
        }
        String space = System.getProperty("host.space", "");
        if (!space.isEmpty()) {
            SpaceResponse found = new RequestLogic.Builder().setTaskId("host_space")
                    .setRequest(new HubGetSpaceInfoRequest(space)).build().executeSync(SpaceResponse.class);
            if (found == null || found.respCode != 0) throw new IllegalStateException("no space " + space);
            // The stored value is a clone of the response, not the response object itself.
            UserPreferences.getInstance().saveLastSpace(found.clone());
        }

        // setup takes the launcher through creation, start and resume before the first print.
        Activity screen = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        print(screen);
        // Advances the main looper's clock by 2.1 s so delayed work the launcher posted falls due
        // and runs.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // Null means the launcher started nothing, so only the first screen is printed.
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        if (next != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            screen = Robolectric.buildActivity(type, next).setup().get();
            // Fifty rounds of 100 ms of looper time, with short real sleeps between them, give
            // background requests time to answer and their replies time to run.
            for (int i = 0; i < 50; i++) {
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            print(screen);
        }
    }

    private static void print(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("[host] screen: " + activity.getClass().getName());
        System.out.println("[host] texts: " + texts);
    }

    private static void collect(View v, StringBuilder out) {
        // An invisible or gone view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Texts are joined with " | " in depth-first order; empty texts are left out.
            out.append(out.length() == 0 ? "" : " | ").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
