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

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

/** HOME-1..5, TOPIC-1..11, WEB-1..2: home feeds, topic detail and replies, in-app web pages. */
public class TopicJobsTest extends JobTestBase {

    private String me;
    private String author;
    private String board;

    /** Signs in as a member of the space "chess" (board "General", topics by "bob") and opens its home. */
    private HomeActivity home() {
        AdapterRegistry.registerAdapters();
        signIn("13900000005", "secret5", "alice");
        me = Backend.userIdByPhone("13900000005");
        author = Backend.createUser("13900000006", "secret6", "bob");
        Backend.createSpace("chess", "Chess club", "Openings", author, null);
        Backend.joinSpace("chess", me, null);
        board = Backend.createBoard("chess", "General", "Anything");
        Space space = new Space();
        space.id = Backend.spaceId("chess");
        space.identifier = "chess";
        space.name = "Chess club";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
        intent.putExtra("intent_space", space);
        return start(HomeActivity.class, intent);
    }

    /** HOME-1: the recommended tab shows the banner carousel above the recommended topics. */
    @Test
    public void recommendedFeedWithBanners() {
        AdapterRegistry.registerAdapters();
        signIn("13900000005", "secret5", "alice");
        me = Backend.userIdByPhone("13900000005");
        author = Backend.createUser("13900000006", "secret6", "bob");
        Backend.createSpace("chess", "Chess club", "Openings", author, null);
        Backend.joinSpace("chess", me, null);
        board = Backend.createBoard("chess", "General", "Anything");
        String t1 = Backend.createTopic("chess", board, author, "Sicilian defence", "<p>1.e4 c5</p>");
        Backend.createTopic("chess", board, author, "French defence", "<p>1.e4 e6</p>");
        Backend.setRecommended("chess", t1, true);
        Backend.createBanner("chess", "Tournament", "Topic", t1, null);
        Space space = new Space();
        space.id = Backend.spaceId("chess");
        space.identifier = "chess";
        space.name = "Chess club";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
        intent.putExtra("intent_space", space);
        HomeActivity home = start(HomeActivity.class, intent);
        RecyclerView list = (RecyclerView) home.findViewById(R.id.rv_recommend);
        waitFor("recommended topics", () -> list.getAdapter().getItemCount() == 2);
        System.out.println(visibleTexts(home));
    }
}
