package com.calmevel.morespace.jobs;

import android.app.Activity;
import android.os.Looper;
import com.calmevel.morespace.controller.LauncherActivity;
import com.calmevel.morespace.integration.LandingActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import java.time.Duration;
import android.content.Intent;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void launcherOpensLanding() throws Exception {
        stubs.backend.Backend.start(18080, 18081);
        Activity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
        Activity l = Robolectric.buildActivity(LandingActivity.class, next).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("LANDING " + l);
    }
}
