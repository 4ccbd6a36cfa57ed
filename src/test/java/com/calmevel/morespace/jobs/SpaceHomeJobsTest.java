package com.calmevel.morespace.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.calmevel.morespace.JobTestBase;
import com.calmevel.morespace.adapter.AdapterRegistry;
import com.calmevel.morespace.controller.HomeActivity;
import com.calmevel.morespace.controller.LauncherActivity;
import com.calmevel.morespace.controller.SpaceController;
import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.util.UserPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import stubs.backend.Backend;

/** Issue 4: spaces (preview, join, create, hub search) and the home shell. */
public class SpaceHomeJobsTest extends JobTestBase {

    /** The base clears the view type registry after MainApplication.onCreate filled it (see requests.md). */
    @Before
    public void registerAdapters() {
        AdapterRegistry.registerAdapters();
    }

    /** A space object as the app keeps it, for the space the stand-in holds under this identifier. */
    private static Space space(String identifier, String name) {
        Space s = new Space();
        s.id = Backend.spaceId(identifier);
        s.identifier = identifier;
        s.name = name;
        return s;
    }

    /** START-2 (home branch), START-5: the splash reopens the stored space; home loads roles and the member profile. */
    @Test
    public void splashOpensHomeOnStoredSpace() {
        SessionResponse session = signIn("13800000001", "secret1", "alice");
        Backend.createSpace("chess", "Chess club", "Openings", session.id, null);
        SpaceController.getInstance().setSpace(space("chess", "Chess club"));

        Activity splash = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        idleFor(2100);
        Activity home = startNext(splash);
        assertTrue(home instanceof HomeActivity);
        waitFor("member profile", () -> UserPreferences.getInstance().getUserRoles() != null);
    }
}
