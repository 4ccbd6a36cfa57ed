package com.calmevel.morespace.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import com.calmevel.morespace.JobTestBase;
import com.calmevel.morespace.controller.HomeActivity;
import com.calmevel.morespace.database.Draft;
import com.calmevel.morespace.database.DraftDatabase;
import com.calmevel.morespace.integration.ManageSpaceActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.model.Space;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.backend.Backend;

/** ME-1..13, INV-1, START-4: the Me tab, profiles, settings and invitations. */
@Config(qualifiers = "w360dp-h1600dp")
public class MeJobsTest extends JobTestBase {

    private String me;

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

    /** ME-1: the Me tab shows the header and cells; drafts and remaining invitations set a dot; admins manage the space. */
    @Test
    public void meTab() {
        HomeActivity home = home(true);
        Backend.setInvitationRequired("chess", true);
        Backend.createInvitationCode("chess", me);
        DraftDatabase.saveDraft(new Draft());
        home.findViewById(R.id.my).performClick();
        idle();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.fragment_my_rv);
        waitFor("Me cells", () -> cells(list).contains("My invitation friend*"));
        assertEquals("[Landing me, Starred, Drafts*, My invitation friend*, Setting, Manage space]", cells(list).toString());
        assertTrue(visibleTexts(home).contains("alice"));

        click(list, "Manage space");
        assertEquals(ManageSpaceActivity.class.getName(), nextStarted(home));
    }

    @Test
    public void debugSecondShow() {
        HomeActivity home = home(false);
        home.findViewById(R.id.my).performClick();
        idle();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.fragment_my_rv);
        settle(); settle();
        System.out.println("FIRST " + cells(list));
        Backend.setInvitationRequired("chess", true);
        Backend.createInvitationCode("chess", me);
        home.findViewById(R.id.home).performClick();
        settle();
        home.findViewById(R.id.my).performClick();
        settle(); settle(); settle();
        System.out.println("SECOND " + cells(list));
        home.findViewById(R.id.home).performClick();
        settle();
        home.findViewById(R.id.my).performClick();
        settle(); settle(); settle();
        System.out.println("THIRD " + cells(list));
    }

    /** The titles of the Me cells shown, a "*" marking the dot. */
    private static List<String> cells(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = (TextView) row.findViewById(R.id.user_list_title);
            if (title == null) continue;
            boolean dot = row.findViewById(R.id.user_has_more).getVisibility() == View.VISIBLE;
            out.add(title.getText() + (dot ? "*" : ""));
        }
        return out;
    }

    /** Taps the list row that shows the text. */
    private static void click(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            List<String> texts = new ArrayList<>();
            collectTexts(row, texts);
            if (texts.contains(text)) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static void collectTexts(View v, List<String> out) {
        if (v instanceof TextView) out.add(String.valueOf(((TextView) v).getText()));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static String nextStarted(Activity from) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }
}
