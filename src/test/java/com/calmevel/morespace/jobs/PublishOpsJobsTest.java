package com.calmevel.morespace.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calmevel.morespace.JobTestBase;
import com.calmevel.morespace.controller.HomeActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.ui.fragment.board.TopicMoveActivity;
import com.calmevel.morespace.ui.fragment.home.TopicDetailActivity;
import com.calmevel.morespace.ui.function.topicoperation.OtherReportActivity;
import com.calmevel.morespace.views.SoleToolbar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.backend.Backend;
import stubs.backend.Store;

/** OPS-1..7 and PUB-1..6: topic operations, the role menu, publishing, editing and drafts. */
public class PublishOpsJobsTest extends JobTestBase {

    static {
        // OSS hosts (*.aliyuncs.com) reach the backend stand-in only as HTTP proxy requests;
        // loopback stays direct (http.nonProxyHosts default).
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(Backend.DEFAULT_HTTP_PORT));
    }

    private String bob;
    private HomeActivity home;
    private String board;
    private String endgames;

    /** bob keeps the space "chess" (webmaster) with two boards; alice is created per test. */
    @Before
    public void space() {
        bob = Backend.createUser("13900000016", "secret6", "bob");
        Backend.createSpace("chess", "Chess club", "Openings", bob, null);
        board = Backend.createBoard("chess", "General", "Anything");
        endgames = Backend.createBoard("chess", "Endgames", "Late play");
    }

    /** alice signs in and joins the space. */
    private String alice() {
        String alice = signIn("13900000015", "secret5", "alice").id;
        Backend.joinSpace("chess", alice, null);
        return alice;
    }

    private String topic(String userId, String title) {
        return Backend.createTopic("chess", board, userId, title, "<p>1.e4 c5</p>");
    }

    private static Store.Space chess() {
        return Backend.store().needSpace("chess");
    }

    /** Home in the space "chess", as the landing screen opens it (selects the space, loads the roles). */
    private HomeActivity home() {
        Space space = new Space();
        space.id = Backend.spaceId("chess");
        space.identifier = "chess";
        space.name = "Chess club";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
        intent.putExtra("intent_space", space);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        settle();
        return home;
    }

    /** Opens home, then the topic as a topic row opens it; waits for its menu to be built. */
    private TopicDetailActivity openTopic(String topicId) {
        home = home();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopicDetailActivity.class);
        intent.putExtra("intent_toolbar_titile", "General");
        intent.putExtra("intent_topic_id", topicId);
        TopicDetailActivity detail = start(TopicDetailActivity.class, intent);
        waitFor("topic menu", () -> menu(detail).size() > 0);
        return detail;
    }

    /** The toolbar's "more" popup of the topic screen. */
    private static PopupMenu popup(TopicDetailActivity detail) {
        try {
            Field f = TopicDetailActivity.class.getDeclaredField("adminMenu");
            f.setAccessible(true);
            return (PopupMenu) f.get(detail);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The titles of the visible items of the topic menu. */
    private static List<String> menu(TopicDetailActivity detail) {
        Menu m = popup(detail).getMenu();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < m.size(); i++) {
            MenuItem item = m.getItem(i);
            if (item.isVisible()) out.add(item.getTitle().toString());
        }
        return out;
    }

    /** Opens the toolbar's "more" menu and taps the item. */
    private static void tap(TopicDetailActivity detail, int itemId) {
        detail.findViewById(R.id.right_layout).performClick();
        idle();
        MenuItem item = popup(detail).getMenu().findItem(itemId);
        assertTrue(item.getTitle() + " not shown", item.isVisible());
        popup(detail).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private static List<String> titles(Activity a, int... ids) {
        List<String> out = new ArrayList<>();
        for (int id : ids) out.add(a.getString(id));
        return out;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // ---- topic operations ----

    /** OPS-1: a member stars a topic and unstars it again; the menu toggles. */
    @Test
    public void starAndUnstar() {
        String me = alice();
        String t = topic(bob, "Sicilian defence");
        TopicDetailActivity detail = openTopic(t);
        assertEquals(titles(detail, R.string.star, R.string.report), menu(detail));

        tap(detail, R.id.action_starred);
        waitFor("starred", () -> detail.getString(R.string.star_success).equals(lastToast()));
        assertEquals(titles(detail, R.string.unstar, R.string.report), menu(detail));
        synchronized (Backend.LOCK) {
            assertTrue(chess().topics.get(t).favoritedBy.contains(me));
        }

        tap(detail, R.id.action_unstarred);
        waitFor("unstarred", () -> detail.getString(R.string.unstar_success).equals(lastToast()));
        assertEquals(titles(detail, R.string.star, R.string.report), menu(detail));
        synchronized (Backend.LOCK) {
            assertFalse(chess().topics.get(t).favoritedBy.contains(me));
        }
    }

    /** OPS-2, the closed-topic rule: a moderator closes a topic (replies are refused), then reopens it. */
    @Test
    public void closeAndReopen() {
        String me = alice();
        Backend.addModerator("chess", board, me);
        String t = topic(bob, "Sicilian defence");
        TopicDetailActivity detail = openTopic(t);
        assertEquals(titles(detail, R.string.star, R.string.move, R.string.close, R.string.delete, R.string.report),
                menu(detail));

        tap(detail, R.id.action_close);
        waitFor("closed", () -> detail.getString(R.string.close_success).equals(lastToast()));
        assertTrue(menu(detail).contains(detail.getString(R.string.reopen)));
        synchronized (Backend.LOCK) {
            assertTrue(chess().topics.get(t).closed);
        }
        EditText reply = (EditText) detail.findViewById(R.id.publish_reply);
        reply.requestFocus();
        reply.setText("Late reply");
        detail.findViewById(R.id.publish_reply_send).performClick();
        waitFor("reply refused", () -> "topic_closed".equals(lastToast()));
        synchronized (Backend.LOCK) {
            assertTrue(chess().replies.isEmpty());
        }

        tap(detail, R.id.action_open);
        waitFor("reopened", () -> detail.getString(R.string.reOpen_success).equals(lastToast()));
        assertTrue(menu(detail).contains(detail.getString(R.string.close)));
        synchronized (Backend.LOCK) {
            assertFalse(chess().topics.get(t).closed);
        }
    }

    /** The row of a list that shows the text. */
    private static View rowWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (hasText(row, text)) return row;
        }
        throw new AssertionError("no row with " + text);
    }

    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** OPS-3: a moderator moves a topic to another board picked from the board list. */
    @Test
    public void moveTopic() {
        String me = alice();
        Backend.addModerator("chess", board, me);
        String t = topic(bob, "Sicilian defence");
        TopicDetailActivity detail = openTopic(t);
        tap(detail, R.id.action_move);
        TopicMoveActivity move = (TopicMoveActivity) startNext(detail);
        RecyclerView boards = (RecyclerView) move.findViewById(R.id.move_board_list);
        waitFor("boards", () -> boards.getChildCount() == 2);
        rowWithText(boards, "Endgames").performClick();
        waitFor("moved", () -> move.getString(R.string.move_success).equals(lastToast()));
        assertTrue(move.isFinishing());
        synchronized (Backend.LOCK) {
            assertEquals(endgames, chess().topics.get(t).boardId);
        }
    }

    /** OPS-4: the author deletes his topic after confirming; it leaves the latest list and the screen closes. */
    @Test
    public void deleteTopic() {
        String me = alice();
        topic(bob, "Sicilian defence");
        String mine = topic(me, "My question");
        TopicDetailActivity detail = openTopic(mine);
        RecyclerView latest = (RecyclerView) home.findViewById(R.id.rv_new);
        assertEquals(2, latest.getAdapter().getItemCount());

        tap(detail, R.id.action_delete);
        assertEquals(detail.getString(R.string.delete_topic_ask), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        confirm();
        waitFor("deleted", () -> detail.getString(R.string.delete_success).equals(lastToast()));
        assertTrue(detail.isFinishing());
        assertEquals(1, latest.getAdapter().getItemCount());
        synchronized (Backend.LOCK) {
            assertTrue(chess().topics.get(mine).deleted);
        }
    }

    /** The n-th reply row of the topic screen (header, body and footer come first). */
    private static View replyRow(TopicDetailActivity detail, int n) {
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.topic_detail_rv);
        list.scrollToPosition(2 + n);
        idleFor(50);
        return list.findViewHolderForAdapterPosition(2 + n).itemView;
    }

    /** OPS-5: a moderator deletes a reply from the reply menu; the row goes. */
    @Test
    public void deleteReply() {
        String me = alice();
        Backend.addModerator("chess", board, me);
        String t = topic(bob, "Sicilian defence");
        String spam = Backend.createReply("chess", t, bob, "Buy now", null);
        TopicDetailActivity detail = openTopic(t);
        waitFor("replies", () -> visibleTexts(detail).contains("Buy now"));

        replyRow(detail, 1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popupwindow_delete).performClick();
        confirm();
        waitFor("reply deleted", () -> detail.getString(R.string.delete_success).equals(lastToast()));
        assertFalse(visibleTexts(detail).contains("Buy now"));
        synchronized (Backend.LOCK) {
            assertTrue(chess().replies.get(spam).deleted);
        }
    }

    /** Picks a reason in the report dialog and confirms. */
    private static void pickReason(int index) {
        AlertDialog d = dialog();
        d.getListView().performItemClick(null, index, index);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static List<String> reports() {
        List<String> out = new ArrayList<>();
        synchronized (Backend.LOCK) {
            for (Store.Report r : chess().reports) {
                out.add(r.reportableType + " " + r.reportableId + " " + r.reason + " " + r.textReason);
            }
        }
        return out;
    }

    /** OPS-6: a topic is reported for a listed reason, a reply for "other" with a written reason. */
    @Test
    public void reportTopicAndReply() {
        alice();
        String t = topic(bob, "Sicilian defence");
        String x = Backend.createReply("chess", t, bob, "Buy now", null);
        TopicDetailActivity detail = openTopic(t);
        tap(detail, R.id.action_report);
        pickReason(2);
        waitFor("topic reported", () -> detail.getString(R.string.repost_success).equals(lastToast()));
        assertEquals(Arrays.asList("Topic " + t + " fraud null"), reports());

        waitFor("replies", () -> visibleTexts(detail).contains("Buy now"));
        replyRow(detail, 1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popupwindow_report).performClick();
        pickReason(3);
        OtherReportActivity other = (OtherReportActivity) startNext(detail);
        ((EditText) other.findViewById(R.id.publish_report)).setText("Advertising a shop");
        commit(other);
        waitFor("reply reported", () -> other.isFinishing());
        assertEquals(other.getString(R.string.repost_success), lastToast());
        assertEquals(Arrays.asList("Topic " + t + " fraud null", "Reply " + x + " other Advertising a shop"), reports());
    }

    /** Taps the commit item of a SoleToolbar screen. */
    private static void commit(Activity a) {
        ((SoleToolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_commit, 0);
        idle();
    }

    /** OPS-6: "other" with the reason left empty is not sent. */
    @Test
    public void otherReportNeedsText() {
        alice();
        String t = topic(bob, "Sicilian defence");
        TopicDetailActivity detail = openTopic(t);
        tap(detail, R.id.action_report);
        pickReason(3);
        OtherReportActivity other = (OtherReportActivity) startNext(detail);
        commit(other);
        assertEquals(other.getString(R.string.input_null), lastToast());
        settle();
        assertFalse(other.isFinishing());
        assertTrue(reports().isEmpty());
    }

    /** OPS-7: guest, author, moderator (of another board) and admin each get their own topic actions. */
    @Test
    public void roleMenus() {
        String bobs = topic(bob, "Sicilian defence");
        String late = Backend.createTopic("chess", endgames, bob, "Rook endings", "<p>Lucena</p>");
        TopicDetailActivity detail = openTopic(bobs);
        assertEquals(titles(detail, R.string.report), menu(detail));

        String me = alice();
        Backend.addModerator("chess", board, me);
        String mine = Backend.createTopic("chess", endgames, me, "My question", "<p>?</p>");
        detail = openTopic(mine);
        assertEquals(titles(detail, R.string.star, R.string.edit, R.string.delete, R.string.report), menu(detail));
        detail = openTopic(late);
        assertEquals(titles(detail, R.string.star, R.string.report), menu(detail));

        Backend.setRole("chess", me, "admin");
        detail = openTopic(late);
        assertEquals(titles(detail, R.string.star, R.string.move, R.string.close, R.string.delete, R.string.report),
                menu(detail));
    }
}
