/*
 * Drives the board and search screens end to end under Robolectric against the
 * stubs.backend.Backend store, each test seeding data first and then acting only through views.
 * The private helpers form the path every test takes: home signs in and opens the space, boardsTab
 * or search reaches a screen, row and collectTexts find list rows by their visible text, and
 * editText, pickModerator and boardAction drive the sub-screens those rows open. The field me
 * carries the signed-in user id from home into the tests that author topics or add moderators, so
 * home must run first in each test. Results are checked in the UI and in Backend.store(), read
 * only inside synchronized (Backend.LOCK).
 */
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
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.calmevel.morespace.JobTestBase;
import com.calmevel.morespace.controller.HomeActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.integration.CreateBoardActivity;
import com.calmevel.morespace.integration.CreateBoardTextActivity;
import com.calmevel.morespace.integration.CreateBoardUserActivity;
import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.network.response.model.User;
import com.calmevel.morespace.ui.fragment.board.BoardContentActivity;
import com.calmevel.morespace.ui.fragment.board.TopicMoveActivity;
import com.calmevel.morespace.ui.fragment.home.TopicDetailActivity;
import com.calmevel.morespace.ui.fragment.me.MyProfileActivity;
import com.calmevel.morespace.ui.function.mention.AtChooseActivity;
import com.calmevel.morespace.ui.function.search.SearchActivity;
import com.calmevel.morespace.ui.function.search.SearchTabsFragment;
import com.calmevel.morespace.ui.function.search.SearchTopicFragment;
import com.calmevel.morespace.ui.function.search.SearchUserFragment;
import com.calmevel.morespace.util.UserPreferences;
import com.werb.pickphotoview.PickPhotoActivity;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.Backend;
import stubs.backend.Store;

/** BOARD-1..6, SEARCH-1..2: boards, board management and search inside a space. */
public class BoardSearchJobsTest extends JobTestBase {

    /**
     * Id of the signed-in user; it stays null until home(boolean) runs, and tests then pass it to
     * Backend as topic author or moderator.
     */
    private String me;

    /** Signs in as the space's webmaster (admin) or a plain member, and opens home in the space. */
    private HomeActivity home(boolean admin) {
        signIn("13900000001", "secret1", "alice");
        me = Backend.userIdByPhone("13900000001");
        // With admin the user's id goes into the fourth argument, which the Javadoc calls the
        // webmaster; otherwise null goes there and joinSpace on the next line adds the user as a
        // plain member.
        Backend.createSpace("chess", "Chess club", "Openings", admin ? me : null, null);
        if (!admin) Backend.joinSpace("chess", me, null);
        HomeActivity home = openHome(space("chess", "Chess club"));
        // Only the admin path waits for access_admin to reach UserPreferences, so admin-only UI
        // such as the Boards tab "+" is set up before a test taps it; a member has nothing to wait
        // for.
        if (admin) waitFor("admin roles", () -> UserPreferences.getInstance().getUserRoles().access_admin);
        return home;
    }

    /** Taps the Boards tab and waits for the first rows. */
    private static RecyclerView boardsTab(HomeActivity home) {
        // The list view may not exist right after the click, hence the null check before the cast;
        // a space with no boards never satisfies this wait.
        home.findViewById(R.id.boards).performClick();
        waitFor("board rows", () -> home.findViewById(R.id.fragment_board_rv) != null
                && ((RecyclerView) home.findViewById(R.id.fragment_board_rv)).getChildCount() > 0);
        return (RecyclerView) home.findViewById(R.id.fragment_board_rv);
    }

    /** The row of a list that shows the text (or null). */
    private static View row(RecyclerView list, String text) {
        // Only rows currently attached as children are searched, so an item scrolled off screen is
        // not found; tests scroll before looking for late rows such as Board 12.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            List<String> texts = new ArrayList<>();
            collectTexts(child, texts);
            // Texts must match whole and exactly: "Board 1" does not match a row showing "Board
            // 12".
            if (texts.contains(text)) return child;
        }
        return null;
    }

    /**
     * Gathers the text of each visible TextView under v, depth first, and EditTexts count since
     * they are TextViews; a view that is not VISIBLE prunes its whole subtree, so hidden text
     * never makes a row match.
     */
    private static void collectTexts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(String.valueOf(((TextView) v).getText()));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * Resolves labels from the app's resources, so the tests track whatever text the app shows
     * rather than hard-coded strings.
     */
    private static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    /** BOARD-1: the Boards tab lists the space's boards 10 per page and loads the next page at the end. */
    @Test
    public void boardListPages() {
        // Twelve boards against a page of ten: the first load shows boards 1 to 10, reaching the
        // end requests the second page, and the adapter grows to 12.
        HomeActivity home = home(false);
        for (int i = 1; i <= 12; i++) Backend.createBoard("chess", "Board " + i, "About " + i);
        RecyclerView list = boardsTab(home);
        assertNotNull(row(list, "Board 1"));
        assertEquals(10, list.getAdapter().getItemCount());
        // a member gets no "+"
        assertEquals(View.INVISIBLE, home.findViewById(R.id.right_layout).getVisibility());

        // Scrolling far past the last row is what reaches the list end; the idle gives the page
        // request time to run before waiting on the count.
        list.scrollBy(0, 10000);
        idleFor(600);
        waitFor("second page", () -> list.getAdapter().getItemCount() == 12);
        // The second scroll brings rows 11 and 12 into the attached children, which is the only
        // place row() looks.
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
        // The reply makes Sicilian the latest replied topic, so it must come above French even
        // though French was created later; Rook endings sits in the other board and must not
        // appear.
        Backend.createReply("chess", sicilian, me, "<p>Najdorf</p>", null);
        RecyclerView list = boardsTab(home);

        row(list, "Openings").performClick();
        Activity content = startNext(home);
        assertTrue(content instanceof BoardContentActivity);
        RecyclerView topics = (RecyclerView) content.findViewById(R.id.rv_new);
        // Two rows are expected because only two of the three topics belong to the opened board.
        waitFor("topics", () -> topics.getChildCount() == 2);
        List<String> texts = visibleTexts(content);
        assertTrue(texts.toString(), texts.contains("Openings"));
        assertFalse(texts.toString(), texts.contains("Rook endings"));
        // Order is read from positions in the visible texts: Sicilian must be present and come
        // before French.
        assertTrue(texts.toString(), texts.indexOf("Sicilian") >= 0 && texts.indexOf("Sicilian") < texts.indexOf("French"));
    }

    /** Opens "+" on the Boards tab of an admin: the create-board screen. */
    private CreateBoardActivity createBoardScreen(HomeActivity home) {
        // boardsTab runs first so the click on right_layout acts on the Boards tab, where for an
        // admin it is the "+" (for a member it is invisible, as BOARD-1 checks).
        boardsTab(home);
        home.findViewById(R.id.right_layout).performClick();
        return (CreateBoardActivity) startNext(home);
    }

    /** Taps a row of the create/edit screen, types into the text editor it opens, and commits. */
    private static void editText(CreateBoardActivity create, String rowTitle, String value) {
        RecyclerView rows = (RecyclerView) create.findViewById(R.id.create_board_list);
        // The row is found by its title; the editor it starts must be a CreateBoardTextActivity,
        // checked right after.
        row(rows, rowTitle).performClick();
        Activity editor = startNext(create);
        assertTrue(editor instanceof CreateBoardTextActivity);
        ((EditText) editor.findViewById(R.id.create_board_text)).setText(value);
        editor.findViewById(R.id.action_commit).performClick();
        // Commit must finish the editor; the wait then confirms the value came back into a row of
        // the create or edit screen.
        assertTrue(editor.isFinishing());
        waitFor(rowTitle + " row shows " + value, () -> row(rows, value) != null);
    }

    /** Picks a moderator in the moderators screen through the user search ("+"). */
    private static void pickModerator(Activity users, String username) {
        // "+" must open the mention picker; typing the username and waiting lets the search run,
        // and tapping the found row must finish the picker.
        users.findViewById(R.id.action_add).performClick();
        Activity at = startNext(users);
        assertTrue(at instanceof AtChooseActivity);
        ((EditText) at.findViewById(R.id.search_edit)).setText(username);
        // The same 400 ms wait type() uses to outlast the search debounce.
        idleFor(400);
        RecyclerView found = (RecyclerView) at.findViewById(R.id.search_list);
        waitFor("user found", () -> row(found, username) != null);
        row(found, username).performClick();
        assertTrue(at.isFinishing());
    }

    /** BOARD-3: an admin creates a board with name, description, a moderator and a cropped icon. */
    @Test
    public void adminCreatesBoard() throws Exception {
        HomeActivity home = home(true);
        String bob = Backend.createUser("13900000002", "secret2", "bob");
        Backend.joinSpace("chess", bob, "bob");
        Backend.createBoard("chess", "General", "Anything");
        CreateBoardActivity create = createBoardScreen(home);
        RecyclerView rows = (RecyclerView) create.findViewById(R.id.create_board_list);

        editText(create, text(R.string.board_name), "Openings");
        editText(create, text(R.string.board_desc), "First moves");

        row(rows, text(R.string.board_user)).performClick();
        CreateBoardUserActivity users = (CreateBoardUserActivity) startNext(create);
        pickModerator(users, "bob");
        RecyclerView picked = (RecyclerView) users.findViewById(R.id.create_board_user_list);
        waitFor("bob listed", () -> row(picked, "bob") != null);
        users.onBackPressed();
        // The moderators row of the create screen shows their count, "1" after picking bob alone.
        waitFor("moderator count", () -> row(rows, "1") != null);

        // icon: the picker returns a path, uCrop crops it to the temp file on the (mounted) storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The icon row starts the photo picker for a result; the test answers it itself with a
        // path list under the extra the picker result uses.
        row(rows, text(R.string.board_icon)).performClick();
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(create).getNextStartedActivityForResult();
        assertEquals(PickPhotoActivity.class.getName(), pick.intent.getComponent().getClassName());
        // A real 4x4 PNG is written so the picked path holds valid image data.
        File photo = new File(create.getCacheDir(), "photo.png");
        writePng(photo);
        ArrayList<String> paths = new ArrayList<>();
        paths.add(photo.getPath());
        Shadows.shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("intent_img_list_select", paths));
        // Returning the picked path makes the create screen start uCrop next; its output URI is
        // where the cropped image is expected.
        ShadowActivity.IntentForResult crop = Shadows.shadowOf(create).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(69, crop.requestCode);
        Uri out = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // No crop actually runs here, so the test writes the PNG at the output URI itself before
        // returning RESULT_OK with that URI.
        writePng(new File(out.getPath()));
        Shadows.shadowOf(create).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out));

        // Commit sends the create request; the screen finishing shows it completed, so the locked
        // store check below sees the result.
        create.findViewById(R.id.action_commit).performClick();
        idleFor(600);
        waitFor("create screen closes", create::isFinishing);
        synchronized (Backend.LOCK) {
            Store.Space sp = Backend.store().needSpace("chess");
            // Index 1, because General, created during setup, is live board 0 and the new board
            // follows it.
            Store.Board b = Store.liveBoards(sp).get(1);
            assertEquals("Openings", b.name);
            assertEquals("First moves", b.description);
            assertTrue(b.moderators.contains(bob));
            // A non-null image shows the cropped icon was sent with the board.
            assertNotNull(b.image);
        }
        RecyclerView list = (RecyclerView) home.findViewById(R.id.fragment_board_rv);
        // Home's board list must reload to show the new board once the create screen closes.
        waitFor("list reloaded", () -> row(list, "Openings") != null);
    }

    /** BOARD-3: with the name left empty, commit only says so and sends nothing. */
    @Test
    public void createBoardNeedsName() {
        HomeActivity home = home(true);
        Backend.createBoard("chess", "General", "Anything");
        CreateBoardActivity create = createBoardScreen(home);
        editText(create, text(R.string.board_desc), "First moves");
        // Only the description is set, so commit with an empty name must show the board_name_null
        // toast and keep the screen open.
        create.findViewById(R.id.action_commit).performClick();
        idleFor(600);
        settle();
        assertEquals(text(R.string.board_name_null), lastToast());
        assertFalse(create.isFinishing());
        synchronized (Backend.LOCK) {
            // Still one live board, General from setup, so no board was created.
            assertEquals(1, Store.liveBoards(Backend.store().needSpace("chess")).size());
        }
    }

    /** BOARD-3: the keyboard's action key in the name editor is taken; the name typed is still saved. */
    @Test
    public void boardNameEditorTakesKeyboardAction() {
        HomeActivity home = home(true);
        Backend.createBoard("chess", "General", "Anything");
        CreateBoardActivity create = createBoardScreen(home);
        RecyclerView rows = (RecyclerView) create.findViewById(R.id.create_board_list);
        row(rows, text(R.string.board_name)).performClick();
        Activity editor = startNext(create);
        EditText input = (EditText) editor.findViewById(R.id.create_board_text);
        input.setText("Openings");
        // The DONE action is delivered straight to the EditText; the later commit and the name row
        // showing Openings prove the action neither closed the editor early nor lost the text.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        editor.findViewById(R.id.action_commit).performClick();
        waitFor("name row shows Openings", () -> row(rows, "Openings") != null);
    }

    /** Long-presses a board row and taps "edit" or "delete" in the dialog it opens. */
    private static void boardAction(RecyclerView list, String board, int action) {
        // performLongClick returns true only when a long-click listener handled it, so this fails
        // if the row offers no long-press action.
        assertTrue(row(list, board).performLongClick());
        // The long press opens a dialog; getLatestDialog takes the most recently shown one, and
        // the action id picks edit_title or delete_title inside it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(action).performClick();
        idle();
    }

    /** BOARD-4: an admin long-presses a board, edits its name and description; the list shows the change. */
    @Test
    public void adminEditsBoard() {
        HomeActivity home = home(true);
        String board = Backend.createBoard("chess", "Openings", "First moves");
        // Making the admin a moderator gives the edit screen a count of 1 to wait for, showing the
        // board's data has loaded.
        Backend.addModerator("chess", board, me);
        RecyclerView list = boardsTab(home);
        boardAction(list, "Openings", R.id.edit_title);
        CreateBoardActivity edit = (CreateBoardActivity) startNext(home);
        RecyclerView rows = (RecyclerView) edit.findViewById(R.id.create_board_list);
        waitFor("moderator count", () -> row(rows, "1") != null);
        // The existing description must be prefilled in the edit screen.
        assertNotNull(row(rows, "First moves"));

        editText(edit, text(R.string.board_name), "Gambits");
        editText(edit, text(R.string.board_desc), "Sacrifices");
        edit.findViewById(R.id.action_commit).performClick();
        idleFor(600);
        waitFor("edit screen closes", edit::isFinishing);
        synchronized (Backend.LOCK) {
            // Looked up by id, since the name has just changed.
            Store.Board b = Store.needBoard(Backend.store().needSpace("chess"), board);
            assertEquals("Gambits", b.name);
            assertEquals("Sacrifices", b.description);
        }
        waitFor("list reloaded", () -> row(list, "Gambits") != null);
    }

    /** BOARD-5: moderators of a board: add one, a duplicate is refused, remove one. */
    @Test
    public void adminManagesModerators() {
        HomeActivity home = home(true);
        String bob = Backend.createUser("13900000002", "secret2", "bob");
        String carol = Backend.createUser("13900000003", "secret3", "carol");
        Backend.joinSpace("chess", bob, "bob");
        Backend.joinSpace("chess", carol, "carol");
        String board = Backend.createBoard("chess", "Openings", "First moves");
        // bob starts as the only moderator, so the edit screen first shows 1.
        Backend.addModerator("chess", board, bob);
        RecyclerView list = boardsTab(home);
        boardAction(list, "Openings", R.id.edit_title);
        CreateBoardActivity edit = (CreateBoardActivity) startNext(home);
        RecyclerView rows = (RecyclerView) edit.findViewById(R.id.create_board_list);
        waitFor("moderator count", () -> row(rows, "1") != null);

        row(rows, text(R.string.board_user)).performClick();
        CreateBoardUserActivity users = (CreateBoardUserActivity) startNext(edit);
        RecyclerView moderators = (RecyclerView) users.findViewById(R.id.create_board_user_list);
        waitFor("bob listed", () -> row(moderators, "bob") != null);

        pickModerator(users, "carol");
        waitFor("carol listed", () -> row(moderators, "carol") != null);
        // Picking bob again must be refused with the board_moderator_repeat toast, leaving two
        // moderators listed: bob and carol.
        pickModerator(users, "bob");
        waitFor("duplicate refused", () -> text(R.string.board_moderator_repeat).equals(lastToast()));
        assertEquals(2, moderators.getAdapter().getItemCount());

        // Removal is a long press plus confirm, and the store already lacks bob after the success
        // toast, before the edit is committed.
        assertTrue(row(moderators, "bob").performLongClick());
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("removal confirmed", () -> text(R.string.success).equals(lastToast()));
        assertNull(row(moderators, "bob"));
        synchronized (Backend.LOCK) {
            assertFalse(Store.needBoard(Backend.store().needSpace("chess"), board).moderators.contains(bob));
        }

        users.onBackPressed();
        // The count shows 1 again: carol alone after bob's removal.
        waitFor("moderator count", () -> row(rows, "1") != null);
        edit.findViewById(R.id.action_commit).performClick();
        idleFor(600);
        waitFor("edit screen closes", edit::isFinishing);
        synchronized (Backend.LOCK) {
            // After commit the board has exactly one moderator, carol.
            assertEquals(1, Store.needBoard(Backend.store().needSpace("chess"), board).moderators.size());
            assertTrue(Store.needBoard(Backend.store().needSpace("chess"), board).moderators.contains(carol));
        }
    }

    /** BOARD-6: an admin deletes a board after confirming; the list drops it. */
    @Test
    public void adminDeletesBoard() {
        HomeActivity home = home(true);
        String board = Backend.createBoard("chess", "Openings", "First moves");
        // A second board checks that delete drops only the chosen row.
        Backend.createBoard("chess", "Endgames", "Last moves");
        RecyclerView list = boardsTab(home);
        boardAction(list, "Openings", R.id.delete_title);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("row dropped", () -> row(list, "Openings") == null);
        assertNotNull(row(list, "Endgames"));
        synchronized (Backend.LOCK) {
            // anyBoard finds the deleted board, which stays in the store with deleted set rather
            // than being removed.
            assertTrue(Store.anyBoard(Backend.store().needSpace("chess"), board).deleted);
        }
    }

    /** BOARD-6: a board deleted from the move-topic list, while the Boards tab is open, leaves home running. */
    @Test
    public void adminDeletesBoardFromMoveList() {
        HomeActivity home = home(true);
        String board = Backend.createBoard("chess", "Openings", "First moves");
        // The Boards tab is opened first so home's board list is live while the board is deleted
        // from another screen.
        boardsTab(home);
        Intent intent = new Intent(home, TopicMoveActivity.class);
        // The move screen reads a topic id from intent_topic_id; the topic is created inside the
        // board about to be deleted.
        intent.putExtra("intent_topic_id", Backend.createTopic("chess", board, me, "Sicilian", "<p>c5</p>"));
        TopicMoveActivity move = start(TopicMoveActivity.class, intent);
        RecyclerView boards = (RecyclerView) move.findViewById(R.id.move_board_list);
        waitFor("boards", () -> row(boards, "Openings") != null);
        boardAction(boards, "Openings", R.id.delete_title);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion is checked in the store under Backend.LOCK, like every other store read
        // here.
        waitFor("board deleted", () -> {
            synchronized (Backend.LOCK) {
                return Store.anyBoard(Backend.store().needSpace("chess"), board).deleted;
            }
        });
        // No assertion follows: the test checks only that running the remaining queued work after
        // the deletion raises nothing in home.
        settle();
    }

    /** Opens search from the home toolbar. */
    private static SearchActivity search(HomeActivity home) {
        // With no tab chosen after home(), right_layout opens search; after boardsTab the same
        // view opens the create screen instead (createBoardScreen).
        home.findViewById(R.id.right_layout).performClick();
        return (SearchActivity) startNext(home);
    }

    /** Types a query and lets the 350 ms debounce pass. */
    private static void type(SearchActivity search, String query) {
        ((EditText) search.findViewById(R.id.search_edit)).setText(query);
        // 400 ms outlasts the 350 ms debounce, so the query has been sent when this returns;
        // results can still arrive later, hence the waits in the tests.
        idleFor(400);
    }

    /** The root view of the search tab fragment of that type. */
    private static View tab(SearchActivity search, Class<?> type) {
        // The tab fragments are children of SearchTabsFragment, found by its class-name tag; the
        // first child of the requested class supplies the view.
        Fragment tabs = search.getSupportFragmentManager().findFragmentByTag(SearchTabsFragment.class.getName());
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        // Failing here names the missing tab instead of letting a null view fail later.
        throw new AssertionError("no tab " + type);
    }

    /** SEARCH-1: topics of the space matching the query; a result opens the topic. */
    @Test
    public void searchTopics() {
        HomeActivity home = home(false);
        String board = Backend.createBoard("chess", "Openings", "First moves");
        String sicilian = Backend.createTopic("chess", board, me, "Sicilian defence", "<p>c5</p>");
        Backend.createTopic("chess", board, me, "French defence", "<p>e6</p>");
        SearchActivity search = search(home);
        type(search, "Sicilian");
        RecyclerView results = (RecyclerView) tab(search, SearchTopicFragment.class).findViewById(R.id.search_list);
        // Both visibility and a child are checked, since the list can exist yet be hidden while
        // the empty view shows.
        waitFor("topic found", () -> results.getVisibility() == View.VISIBLE && results.getChildCount() > 0);
        // Only "Sicilian defence" matches; "French defence" shares the word defence but not the
        // query.
        assertEquals(1, results.getAdapter().getItemCount());
        assertTrue(visibleTexts(search).contains("Sicilian defence"));

        results.getChildAt(0).performClick();
        Intent detail = Shadows.shadowOf(search).getNextStartedActivity();
        assertEquals(TopicDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The click must open TopicDetailActivity with the found topic's id in intent_topic_id.
        assertEquals(sicilian, detail.getStringExtra("intent_topic_id"));
    }

    /** SEARCH-1: a second, narrower search in the same screen shows just its results. */
    @Test
    public void narrowerSecondSearch() {
        HomeActivity home = home(false);
        String board = Backend.createBoard("chess", "Openings", "First moves");
        Backend.createTopic("chess", board, me, "Sicilian defence", "<p>c5</p>");
        Backend.createTopic("chess", board, me, "French defence", "<p>e6</p>");
        SearchActivity search = search(home);
        type(search, "defence");
        RecyclerView results = (RecyclerView) tab(search, SearchTopicFragment.class).findViewById(R.id.search_list);
        // "defence" matches both topics, so two rows are expected.
        waitFor("two found", () -> results.getChildCount() == 2);
        type(search, "French");
        // Both the attached rows and the adapter count must drop to 1, so results left over from
        // the first query would fail this.
        waitFor("one found", () -> results.getChildCount() == 1 && results.getAdapter().getItemCount() == 1);
        assertTrue(visibleTexts(search).contains("French defence"));
        assertFalse(visibleTexts(search).contains("Sicilian defence"));
    }

    /** SEARCH-1: a query nothing matches shows the empty view. */
    @Test
    public void searchTopicsWithoutMatch() {
        HomeActivity home = home(false);
        String board = Backend.createBoard("chess", "Openings", "First moves");
        Backend.createTopic("chess", board, me, "Sicilian defence", "<p>c5</p>");
        SearchActivity search = search(home);
        type(search, "Checkers");
        View topics = tab(search, SearchTopicFragment.class);
        // No match must show search_null_layout and set the list GONE.
        waitFor("empty view", () -> topics.findViewById(R.id.search_null_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, topics.findViewById(R.id.search_list).getVisibility());
    }

    /** SEARCH-2: the users tab finds members of the space; a result opens the profile. */
    @Test
    public void searchUsers() {
        HomeActivity home = home(false);
        String bob = Backend.createUser("13900000002", "secret2", "bob");
        // bob joins under the name bobby while bobcat never joins, so "bob" must find exactly one
        // member, shown as bobby.
        Backend.joinSpace("chess", bob, "bobby");
        Backend.createUser("13900000003", "secret3", "bobcat");
        SearchActivity search = search(home);
        TabLayout tabs = (TabLayout) search.findViewById(R.id.search_tabLayout);
        // Tab index 1 is the users tab; the idle lets the switch complete before typing.
        tabs.getTabAt(1).select();
        idle();
        type(search, "bob");
        RecyclerView results = (RecyclerView) tab(search, SearchUserFragment.class).findViewById(R.id.search_list);
        waitFor("user found", () -> row(results, "bobby") != null);
        assertEquals(1, results.getAdapter().getItemCount());

        row(results, "bobby").performClick();
        Intent profile = Shadows.shadowOf(search).getNextStartedActivity();
        assertEquals(MyProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile screen gets the whole User as a Serializable extra; its id must be bob's.
        assertEquals(bob, ((User) profile.getSerializableExtra("intent_user")).id);
    }

    /**
     * Writes a 4x4 ARGB PNG; parent directories are created first, since the crop output directory
     * may not exist yet.
     */
    private static void writePng(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
