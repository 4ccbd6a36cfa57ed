package com.calmevel.morespace.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calmevel.morespace.JobTestBase;
import com.calmevel.morespace.adapter.AdapterRegistry;
import com.calmevel.morespace.controller.HomeActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.model.Space;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

/** BOARD-1..6, SEARCH-1..2: boards, board management and search inside a space. */
public class BoardSearchJobsTest extends JobTestBase {

    private String me;

    /** The base's reset empties the view type registry after MainApplication.onCreate filled it. */
    @Before
    public void registerAdapters() {
        AdapterRegistry.registerAdapters();
    }

    /** Signs in as the space's webmaster (an admin) or a plain member, and opens home in the space. */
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

    private HomeActivity boardsTab(boolean admin) {
        HomeActivity home = home(admin);
        home.findViewById(R.id.boards).performClick();
        settle();
        return home;
    }

    /** BOARD-1: the Boards tab lists the space's boards, 10 per page, with load more. */
    @Test
    public void boardListPages() {
        HomeActivity home = home(false);
        for (int i = 1; i <= 12; i++) Backend.createBoard("chess", "Board " + i, "About " + i);
        home.findViewById(R.id.boards).performClick();
        settle();
        System.out.println(visibleTexts(home));
    }
}
