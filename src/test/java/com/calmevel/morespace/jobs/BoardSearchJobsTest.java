package com.calmevel.morespace.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calmevel.morespace.JobTestBase;
import com.calmevel.morespace.adapter.AdapterRegistry;
import com.calmevel.morespace.controller.HomeActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.integration.CreateBoardActivity;
import com.calmevel.morespace.integration.CreateBoardTextActivity;
import com.calmevel.morespace.integration.CreateBoardUserActivity;
import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.ui.fragment.board.BoardContentActivity;
import com.calmevel.morespace.ui.fragment.home.TopicDetailActivity;
import com.calmevel.morespace.ui.fragment.me.MyProfileActivity;
import com.calmevel.morespace.ui.function.mention.AtChooseActivity;
import com.calmevel.morespace.ui.function.search.SearchActivity;
import com.calmevel.morespace.util.UserPreferences;
import com.werb.pickphotoview.PickPhotoActivity;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.Backend;
import stubs.backend.Store;

/** BOARD-1..6, SEARCH-1..2: boards, board management and search inside a space. */
public class BoardSearchJobsTest extends JobTestBase {

    private String me;

    /** The base's reset empties the view type registry after MainApplication.onCreate filled it. */
    @Before
    public void registerAdapters() {
        AdapterRegistry.registerAdapters();
    }

    /** Signs in as the space's webmaster (admin) or a plain member, and opens home in the space. */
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
        HomeActivity home = start(HomeActivity.class, intent);
        if (admin) waitFor("admin roles", () -> UserPreferences.getInstance().getUserRoles().access_admin);
        return home;
    }

    /** Taps the Boards tab and waits for the first rows. */
    private static RecyclerView boardsTab(HomeActivity home) {
        home.findViewById(R.id.boards).performClick();
        waitFor("board rows", () -> home.findViewById(R.id.fragment_board_rv) != null
                && ((RecyclerView) home.findViewById(R.id.fragment_board_rv)).getChildCount() > 0);
        return (RecyclerView) home.findViewById(R.id.fragment_board_rv);
    }

    /** The row of a list that shows the text (or null). */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            List<String> texts = new ArrayList<>();
            collectTexts(child, texts);
            if (texts.contains(text)) return child;
        }
        return null;
    }

    private static void collectTexts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(String.valueOf(((TextView) v).getText()));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    /** BOARD-1: the Boards tab lists the space's boards 10 per page and loads the next page at the end. */
    @Test
    public void boardListPages() {
        HomeActivity home = home(false);
        for (int i = 1; i <= 12; i++) Backend.createBoard("chess", "Board " + i, "About " + i);
        RecyclerView list = boardsTab(home);
        assertNotNull(row(list, "Board 1"));
        assertEquals(10, list.getAdapter().getItemCount());
        // a member gets no "+"
        assertFalse(home.findViewById(R.id.right_layout).getVisibility() == View.VISIBLE
                && home.findViewById(R.id.right_layout).hasOnClickListeners());

        list.scrollBy(0, 10000);
        idleFor(600);
        waitFor("second page", () -> list.getAdapter().getItemCount() == 12);
        list.scrollBy(0, 10000);
        idle();
        assertNotNull(row(list, "Board 12"));
    }

    /** BOARD-2: a board row opens the board with its topics, the latest replied first. */
    @Test
    public void boardShowsLatestRepliedTopics() {
        HomeActivity home = home(false);
        String board = Backend.createBoard("chess", "Openings", "First moves");
        String other = Backend.createBoard("chess", "Endgames", "Last moves");
        String sicilian = Backend.createTopic("chess", board, me, "Sicilian", "<p>c5</p>");
        Backend.createTopic("chess", board, me, "French", "<p>e6</p>");
        Backend.createTopic("chess", other, me, "Rook endings", "<p>R</p>");
        Backend.createReply("chess", sicilian, me, "<p>Najdorf</p>", null);
        RecyclerView list = boardsTab(home);

        row(list, "Openings").performClick();
        Activity content = startNext(home);
        assertTrue(content instanceof BoardContentActivity);
        RecyclerView topics = (RecyclerView) content.findViewById(R.id.rv_new);
        waitFor("topics", () -> topics.getChildCount() == 2);
        List<String> texts = visibleTexts(content);
        assertTrue(texts.toString(), texts.contains("Openings"));
        assertFalse(texts.toString(), texts.contains("Rook endings"));
        assertTrue(texts.toString(), texts.indexOf("Sicilian") >= 0 && texts.indexOf("Sicilian") < texts.indexOf("French"));
    }
}
