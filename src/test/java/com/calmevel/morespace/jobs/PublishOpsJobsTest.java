package com.calmevel.morespace.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmevel.morespace.JobTestBase;
import com.calmevel.morespace.controller.HomeActivity;
import com.calmevel.morespace.database.Draft;
import com.calmevel.morespace.database.DraftAttachment;
import com.calmevel.morespace.database.DraftDatabase;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.ui.fragment.board.TopicMoveActivity;
import com.calmevel.morespace.ui.fragment.home.TopicDetailActivity;
import com.calmevel.morespace.ui.fragment.me.DraftsActivity;
import com.calmevel.morespace.ui.function.publishtopic.PublishBoardContentActivity;
import com.calmevel.morespace.ui.function.publishtopic.TopicBoardSelectActivity;
import com.calmevel.morespace.ui.function.topicoperation.OtherReportActivity;
import com.calmevel.morespace.util.FileUtils;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.views.SoleToolbar;
import com.calmevel.morespace.views.edit.EditorItem;
import com.calmevel.morespace.views.edit.KoalaRichEditor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import stubs.backend.Backend;
import stubs.backend.Store;

/** OPS-1..7 and PUB-1..6: topic operations, the role menu, publishing, editing and drafts. */
public class PublishOpsJobsTest extends JobTestBase {

    private String bob;
    private String board;
    private String endgames;
    /** The home screen openTopic opened last. */
    private HomeActivity openedHome;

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
        return openHome(space("chess", "Chess club"));
    }

    /** Opens home, then the topic as a topic row opens it; waits for its menu to be built. */
    private TopicDetailActivity openTopic(String topicId) {
        openedHome = home();
        TopicDetailActivity detail = openTopicScreen(topicId);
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
        waitFor("reply refused", () -> detail.getString(R.string.topic_closed).equals(lastToast()));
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
        RecyclerView latest = (RecyclerView) openedHome.findViewById(R.id.rv_new);
        assertEquals(2, latest.getAdapter().getItemCount());

        tap(detail, R.id.action_delete);
        assertEquals(detail.getString(R.string.delete_topic_ask), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        confirm();
        waitFor("deleted", () -> detail.getString(R.string.delete_success).equals(lastToast()));
        assertTrue(detail.isFinishing());
        waitFor("gone from the latest list", () -> latest.getAdapter().getItemCount() == 1);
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
        deleteFromReplyMenu(t, spam, "Buy now");
    }

    /** OPS-5: a member deletes their own reply on another's topic from the topic screen. */
    @Test
    public void deleteOwnReply() {
        String me = alice();
        String t = topic(bob, "Sicilian defence");
        deleteFromReplyMenu(t, Backend.createReply("chess", t, me, "I resign", null), "I resign");
    }

    /** Opens the topic, taps the reply's row, takes the menu's delete and confirms; the row goes. */
    private void deleteFromReplyMenu(String topicId, String replyId, String text) {
        TopicDetailActivity detail = openTopic(topicId);
        waitFor("replies", () -> visibleTexts(detail).contains(text));

        replyRow(detail, 1).performClick();
        View delete = ShadowDialog.getLatestDialog().findViewById(R.id.popupwindow_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        confirm();
        waitFor("reply deleted", () -> detail.getString(R.string.delete_success).equals(lastToast()));
        waitFor("row removed", () -> !visibleTexts(detail).contains(text));
        synchronized (Backend.LOCK) {
            assertTrue(chess().replies.get(replyId).deleted);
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

    // ---- publishing and drafts ----

    /** A real JPEG in the app's cache dir, as the gallery would hand one over. */
    private static File jpeg() throws IOException {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
        ImageIO.write(new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    private static KoalaRichEditor editor(Activity publish) {
        return (KoalaRichEditor) publish.findViewById(R.id.rich_editor);
    }

    /** The editor's first paragraph. */
    private static EditText firstParagraph(Activity publish) {
        return (EditText) ((ViewGroup) editor(publish).getChildAt(0)).getChildAt(0);
    }

    private static EditText titleEdit(Activity publish) {
        return (EditText) publish.findViewById(R.id.fragment_board_publish_title);
    }

    /**
     * The user taps into the field and types, the cursor at the end. (Robolectric's activity does
     * not follow the window's focus by itself, so it is told, as a device would know it.)
     */
    private static void type(EditText edit, String text) {
        edit.requestFocus();
        Shadows.shadowOf((Activity) edit.getContext()).setCurrentFocus(edit);
        edit.setText(text);
        edit.setSelection(text.length());
    }

    /** The "+" tab of home opens the editor for a new topic. */
    private PublishBoardContentActivity newTopic() {
        HomeActivity home = home();
        home.findViewById(R.id.publish_topic).performClick();
        waitFor("editor started", () -> Shadows.shadowOf(home).peekNextStartedActivity() != null);
        PublishBoardContentActivity publish = (PublishBoardContentActivity) startNext(home);
        waitFor("topic STS", () -> UserPreferences.getInstance().getTopicSts() != null);
        return publish;
    }

    /** The commit arrow turns to the focus colour once the title is valid. */
    private static void waitCommitEnabled(Activity publish) {
        ImageView icon = (ImageView) publish.findViewById(R.id.toolbar_commit_icon);
        ColorFilter enabled = new PorterDuffColorFilter(publish.getResources().getColor(R.color.focus), PorterDuff.Mode.SRC_ATOP);
        waitFor("commit enabled", () -> enabled.equals(icon.getColorFilter()));
    }

    /** Picks the boards row in the board select screen and commits there. */
    private static void chooseBoardAndCommit(TopicBoardSelectActivity select, String name) {
        RecyclerView boards = (RecyclerView) select.findViewById(R.id.rv);
        waitFor("boards", () -> boards.getChildCount() == 2);
        rowWithText(boards, name).performClick();
        idle();
        commit(select);
    }

    /** Commits the editor once it may, picks the board there and waits until the topic is published. */
    private static TopicBoardSelectActivity publishTo(Activity publish, String board) {
        waitCommitEnabled(publish);
        publish.findViewById(R.id.toolbar_commit).performClick();
        TopicBoardSelectActivity select = (TopicBoardSelectActivity) startNext(publish);
        chooseBoardAndCommit(select, board);
        waitFor("published", () -> select.getString(R.string.publish_success).equals(lastToast()));
        return select;
    }

    private static Store.Topic topicTitled(String title) {
        synchronized (Backend.LOCK) {
            for (Store.Topic t : chess().topics.values()) {
                if (t.title.equals(title)) return t;
            }
        }
        return null;
    }

    /**
     * PUB-1, PUB-2: a new topic with text and a picked photo (compressed, shown in the editor),
     * then a board picked and published: the image goes to OSS, the topic to the board.
     */
    @Test
    public void composeAndPublishWithImage() throws Exception {
        String me = alice();
        PublishBoardContentActivity publish = newTopic();
        assertTrue(visibleTexts(publish).contains("alice"));
        type(titleEdit(publish), "Opening ideas");
        type(firstParagraph(publish), "Which first move?");

        publish.findViewById(R.id.activity_publish_topic_select_photo).performClick();
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(publish).getNextStartedActivityForResult();
        assertEquals(21793, pick.requestCode);
        Intent picked = new Intent().putExtra("intent_img_list_select", new ArrayList<>(Arrays.asList(jpeg().getPath())));
        Shadows.shadowOf(publish).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        waitFor("image in the editor", () -> editor(publish).getItemCount() == 3);
        EditorItem image = editor(publish).getItem(1);
        assertEquals(1, image.type);
        assertTrue(image.url, image.url.startsWith(FileUtils.getTopicImageDir().getPath()));
        TopicBoardSelectActivity select = publishTo(publish, "Endgames");
        assertTrue(select.isFinishing());
        assertTrue(publish.isFinishing());

        Store.Topic t = topicTitled("Opening ideas");
        String key = "chess/images/" + new File(image.url).getName() + ".jpg";
        String url = "https://morespace-topic.oss-cn-hangzhou.aliyuncs.com/" + key;
        assertEquals(endgames, t.boardId);
        assertEquals(me, t.userId);
        assertTrue(t.body, t.body.startsWith("<p>Which first move?</p>\n<figure><img src=\"" + url + "\""));
        assertEquals("image", t.attachmentType);
        assertEquals(url, t.attachmentUrl);
        assertNotNull(Backend.ossObject("morespace-topic", key));
    }

    /** Picks one image in the gallery for the editor and waits until the editor shows it. */
    private static void pickImage(PublishBoardContentActivity publish) throws IOException {
        publish.findViewById(R.id.activity_publish_topic_select_photo).performClick();
        Intent picked = new Intent().putExtra("intent_img_list_select", new ArrayList<>(Arrays.asList(jpeg().getPath())));
        Shadows.shadowOf(publish).receiveResult(Shadows.shadowOf(publish).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        waitFor("image in the editor", () -> editor(publish).getItemCount() == 3);
    }

    /** PUB-2: an image upload that fails (no network) shows an error and publishes nothing. */
    @Test
    public void failedImageUploadShowsError() throws Exception {
        alice();
        PublishBoardContentActivity publish = newTopic();
        type(titleEdit(publish), "Opening ideas");
        type(firstParagraph(publish), "Which first move?");
        pickImage(publish);
        waitCommitEnabled(publish);
        publish.findViewById(R.id.toolbar_commit).performClick();
        TopicBoardSelectActivity select = (TopicBoardSelectActivity) startNext(publish);
        waitFor("boards", () -> ((RecyclerView) select.findViewById(R.id.rv)).getChildCount() == 2);
        offline(() -> {
            chooseBoardAndCommit(select, "Endgames");
            waitFor("upload error", () -> select.getString(R.string.error_unknown).equals(lastToast()));
        });
        assertNull(topicTitled("Opening ideas"));
        assertFalse(select.isFinishing());
    }

    /** PUB-1: a url typed into "insert video" is shown in the editor and published as an iframe. */
    @Test
    public void insertVideoAndPublish() {
        alice();
        PublishBoardContentActivity publish = newTopic();
        type(titleEdit(publish), "Opening video");
        type(firstParagraph(publish), "Watch this");
        publish.findViewById(R.id.activity_publish_topic_select_video).performClick();
        idle();
        ((EditText) dialog().findViewById(R.id.et_video_url)).setText("https://video.test/e4");
        confirm();
        waitFor("page in the editor", () -> editor(publish).getItemCount() == 3);
        assertTrue(visibleTexts(publish).contains("https://video.test/e4"));
        publishTo(publish, "Endgames");
        String body = topicTitled("Opening video").body;
        assertTrue(body, body.contains("<iframe src=\"https://video.test/e4\""));
    }

    /** PUB-1: links typed in the text are published as links, a repeated one too. */
    @Test
    public void publishWithRepeatedLink() {
        alice();
        PublishBoardContentActivity publish = newTopic();
        type(titleEdit(publish), "Chess sites");
        type(firstParagraph(publish), "chess.com or lichess.org or chess.com");
        publishTo(publish, "Endgames");
        assertEquals("<p><a href=\"http://chess.com\">chess.com</a> or <a href=\"http://lichess.org\">lichess.org</a>"
                + " or <a href=\"http://chess.com\">chess.com</a></p>\n", topicTitled("Chess sites").body);
    }

    /** PUB-1: a title under four characters keeps the commit from going on. */
    @Test
    public void shortTitleRefused() {
        alice();
        PublishBoardContentActivity publish = newTopic();
        type(titleEdit(publish), "Hi");
        type(firstParagraph(publish), "Which first move?");
        publish.findViewById(R.id.toolbar_commit).performClick();
        idle();
        assertEquals(publish.getString(R.string.input_text_less), lastToast());
        assertNull(Shadows.shadowOf(publish).getNextStartedActivity());
    }

    /** PUB-3: the author edits his topic from its menu; the topic screen shows the new version. */
    @Test
    public void editTopic() {
        String me = alice();
        String figure = "<figure><img src=\"" + Backend.baseUrl() + "/uploads/board.jpg\" width=\"300\" height=\"200\"></figure>\n";
        String mine = Backend.createTopic("chess", board, me, "My question", "<p>Old text</p>\n" + figure);
        TopicDetailActivity detail = openTopic(mine);
        tap(detail, R.id.action_edit);
        PublishBoardContentActivity publish = (PublishBoardContentActivity) startNext(detail);
        assertEquals("My question", titleEdit(publish).getText().toString());
        assertEquals("Old text", firstParagraph(publish).getText().toString());
        assertEquals(1, editor(publish).getItem(1).type);
        assertTrue(visibleTexts(publish).contains("General"));

        type(titleEdit(publish), "My better question");
        type(firstParagraph(publish), "New text");
        waitCommitEnabled(publish);
        publish.findViewById(R.id.toolbar_commit).performClick();
        waitFor("updated", () -> publish.getString(R.string.update_success).equals(lastToast()));
        assertTrue(publish.isFinishing());
        waitFor("detail re-rendered", () -> visibleTexts(detail).contains("My better question"));
        synchronized (Backend.LOCK) {
            Store.Topic t = chess().topics.get(mine);
            assertEquals("My better question", t.title);
            assertEquals("<p>New text</p>\n" + figure + "<p></p>\n", t.body);
        }
    }

    /** PUB-3: a paragraph with a line break keeps it, and an image without a size is kept, when the topic is edited. */
    @Test
    public void editKeepsLineBreak() {
        String me = alice();
        String mine = Backend.createTopic("chess", board, me, "Two lines", "<p>1.e4 e5<br>2.Nf3 Nc6</p>\n<figure><img src=\""
                + Backend.baseUrl() + "/uploads/board.jpg\"></figure>\n");
        TopicDetailActivity detail = openTopic(mine);
        tap(detail, R.id.action_edit);
        PublishBoardContentActivity publish = (PublishBoardContentActivity) startNext(detail);
        assertEquals("1.e4 e5\n2.Nf3 Nc6", firstParagraph(publish).getText().toString());
        assertEquals(1, editor(publish).getItem(1).type);
    }

    /** PUB-3: an edit whose new image fails to upload (no network) shows an error and stays open. */
    @Test
    public void editWithFailedUploadShowsError() throws Exception {
        TopicDetailActivity detail = openTopic(Backend.createTopic("chess", board, alice(), "My question", "<p>Old text</p>\n"));
        tap(detail, R.id.action_edit);
        PublishBoardContentActivity publish = (PublishBoardContentActivity) startNext(detail);
        pickImage(publish);
        waitCommitEnabled(publish);
        offline(() -> {
            publish.findViewById(R.id.toolbar_commit).performClick();
            waitFor("upload error", () -> publish.getString(R.string.error_unknown).equals(lastToast()));
        });
        assertFalse(publish.isFinishing());
    }

    /** Leaves the editor by back and saves the draft in the dialog. */
    private static void saveDraftOnBack(PublishBoardContentActivity publish) {
        publish.onBackPressed();
        idle();
        assertEquals(publish.getString(R.string.draft_not_save),
                ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString());
        confirm();
    }

    /** PUB-4: leaving a started topic offers to keep it; saved, it is a draft of the user. */
    @Test
    public void saveDraftOnLeaving() {
        alice();
        PublishBoardContentActivity publish = newTopic();
        type(titleEdit(publish), "Draft idea");
        type(firstParagraph(publish), "Half written");
        saveDraftOnBack(publish);
        assertEquals(publish.getString(R.string.save_draft), lastToast());
        assertTrue(publish.isFinishing());
        List<Draft> drafts = DraftDatabase.getDrafts();
        assertEquals(1, drafts.size());
        assertEquals("Draft idea", drafts.get(0).spaceId);
        assertEquals("Half written", drafts.get(0).attachments.get(0).name);
    }

    /** PUB-4: a saved draft keeps the time it was written, in plain seconds. */
    @Test
    public void draftKeepsItsTime() {
        alice();
        PublishBoardContentActivity publish = newTopic();
        type(titleEdit(publish), "Draft idea");
        long now = System.currentTimeMillis() / 1000;
        saveDraftOnBack(publish);
        String time = DraftDatabase.getDrafts().get(0).createTime;
        assertTrue(time, time.matches("\\d+"));
        assertEquals(now, Long.parseLong(time), 2);
    }

    private static Draft draft(String title, String text) {
        Draft d = new Draft();
        d.spaceId = title;
        DraftAttachment a = new DraftAttachment();
        a.url = "text";
        a.name = text;
        d.attachments = new ArrayList<>(Arrays.asList(a));
        return d;
    }

    private static void longPress(View row) {
        row.performLongClick();
        idle();
        confirm();
    }

    /** PUB-5: the drafts list; drafts are deleted by long press until the empty view shows. */
    @Test
    public void listAndDeleteDrafts() {
        alice();
        DraftDatabase.saveDraft(draft("First idea", "One"));
        DraftDatabase.saveDraft(draft("Second idea", "Two"));
        DraftsActivity drafts = start(DraftsActivity.class);
        RecyclerView list = (RecyclerView) drafts.findViewById(R.id.draft_list);
        assertEquals(2, list.getChildCount());
        assertTrue(visibleTexts(drafts).contains("First idea"));

        longPress(rowWithText(list, "Second idea"));
        idleFor(500);
        assertFalse(visibleTexts(drafts).contains("Second idea"));
        assertEquals(1, DraftDatabase.getDrafts().size());
        longPress(rowWithText(list, "First idea"));
        idleFor(500);
        assertTrue(DraftDatabase.getDrafts().isEmpty());
        assertEquals(View.VISIBLE, drafts.findViewById(R.id.draft_null_layout).getVisibility());
    }

    /** PUB-6: a draft of a new topic begun from a board's button is resumed from the list and published. */
    @Test
    public void resumeDraftAndPublish() {
        alice();
        home();
        Intent fab = new Intent(RuntimeEnvironment.getApplication(), PublishBoardContentActivity.class);
        fab.putExtra("intent_board_id", board);
        fab.putExtra("intent_toolbar_titile", "General");
        PublishBoardContentActivity first = start(PublishBoardContentActivity.class, fab);
        type(titleEdit(first), "Draft idea");
        type(firstParagraph(first), "Half written");
        saveDraftOnBack(first);

        DraftsActivity drafts = start(DraftsActivity.class);
        RecyclerView list = (RecyclerView) drafts.findViewById(R.id.draft_list);
        rowWithText(list, "Draft idea").performClick();
        PublishBoardContentActivity publish = (PublishBoardContentActivity) startNext(drafts);
        assertEquals("Draft idea", titleEdit(publish).getText().toString());
        assertEquals("Half written", firstParagraph(publish).getText().toString());
        type(firstParagraph(publish), "Now complete");
        waitCommitEnabled(publish);
        publish.findViewById(R.id.toolbar_commit).performClick();
        idle();
        TopicBoardSelectActivity select = (TopicBoardSelectActivity) startNext(publish);
        assertNotNull("board select not opened, last toast " + lastToast(), select);
        chooseBoardAndCommit(select, "General");
        waitFor("published", () -> select.getString(R.string.publish_success).equals(lastToast()));
        assertEquals("<p>Now complete</p>\n", topicTitled("Draft idea").body);
        assertTrue(DraftDatabase.getDrafts().isEmpty());
    }
}
