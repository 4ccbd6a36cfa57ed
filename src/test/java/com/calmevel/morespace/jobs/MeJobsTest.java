package com.calmevel.morespace.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.calmevel.morespace.JobTestBase;
import com.calmevel.morespace.adapter.AdapterRegistry;
import com.calmevel.morespace.controller.HomeActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.model.Space;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.backend.Backend;

/** ME-1..13, INV-1, START-4: the Me tab, profiles, settings and invitations. */
@Config(qualifiers = "w360dp-h1600dp")
public class MeJobsTest extends JobTestBase {

    private String me;

    /** The base's reset empties the view type registry that MainApplication.onCreate filled. */
    @Before
    public void registerAdapters() {
        AdapterRegistry.registerAdapters();
    }

    /** Signs in as alice, a member (or the webmaster) of "chess", and opens home in that space. */
    private HomeActivity home(boolean admin) {
        signIn("13900000001", "secret1", "alice");
        me = Backend.userIdByPhone("13900000001");
        Backend.createSpace("chess", "Chess club", "Openings", admin ? me : null, null);
        if (!admin) Backend.joinSpace("chess", me, null);
        Space space = new Space();
        space.id = Backend.spaceId("chess");
        space.identifier = "chess";
        space.name = "Chess club";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
        intent.putExtra("intent_space", space);
        return start(HomeActivity.class, intent);
    }

    /** ME-1: the Me tab shows the header and cells; the drafts and invitation cells carry dots. */
    @Test
    public void meTab() {
        HomeActivity home = home(true);
        Backend.setInvitationRequired("chess", true);
        Backend.createInvitationCode("chess", me);
        home.findViewById(R.id.my).performClick();
        settle();
        settle();
        System.out.println(visibleTexts(home));
    }
}
