/*
 * Exercises the space flows and the home shell: splash to home, the tab bar, preview and join,
 * creating a space, hub search, drawer switching, unread dots, double back to exit and forced
 * logout. Tests seed the Backend and mostly sign in. signInWithPush also stores a push id, because
 * "+" and Messages appear only with one. They then start activities and follow the intents they
 * start, through startNext or the shadow's queue of started activities. Screens are read with
 * visibleTexts, which collects the texts of visible, non-empty TextViews in tree order. Rows are
 * tapped through rowWithText, which climbs from a matching TextView to its clickable ancestor.
 * Backend store reads are done under Backend.LOCK, and asynchronous results are awaited with
 * waitFor, idleFor and settle.
 */
package com.calmevel.morespace.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calmevel.morespace.JobTestBase;
import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.controller.HomeActivity;
import com.calmevel.morespace.controller.LauncherActivity;
import com.calmevel.morespace.controller.SpaceController;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.integration.CreateSpaceActivity;
import com.calmevel.morespace.integration.IntegrationUserActivity;
import com.calmevel.morespace.integration.LandingActivity;
import com.calmevel.morespace.integration.PreviewCommunityActivity;
import com.calmevel.morespace.integration.PreviewTopicActivity;
import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.ui.fragment.board.BoardListFragment;
import com.calmevel.morespace.ui.fragment.home.HomeFragment;
import com.calmevel.morespace.ui.fragment.home.TopicDetailActivity;
import com.calmevel.morespace.ui.fragment.me.MeFragment;
import com.calmevel.morespace.ui.fragment.message.MessageFragment;
import com.calmevel.morespace.ui.function.login.LoginMobileActivity;
import com.calmevel.morespace.ui.function.login.UserRegisterActivity;
import com.calmevel.morespace.ui.function.publishtopic.PublishBoardContentActivity;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.views.AddSpaceDialog;
import com.calmevel.morespace.views.MyToolbar;
import com.calmevel.morespace.views.SoleToolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.backend.Backend;
import stubs.backend.Store;

/** Spaces (preview, join, create, hub search) and the home shell. */
public class SpaceHomeJobsTest extends JobTestBase {

    /** Signs in; the stored session gets a push channel, as a server that drives push gives one ("+" and Messages show only then). */
    private static SessionResponse signInWithPush(String phone, String password, String username) {
        // signIn returns the session the app stored; only a local copy is changed here, not the
        // server's user.
        SessionResponse session = signIn(phone, password, username);
        // The push id is built as "push-" + username, so username "x" gives "push-x".
        session.push_id = "push-" + username;
        // Saving again replaces the stored session, so screens that read it from now on see the
        // push id.
        UserPreferences.getInstance().saveSession(session);
        return session;
    }

    /** The texts of the visible TextViews of a dialog's window. */
    private static List<String> textsOf(Dialog dialog) {
        // The decor view is the root of the dialog's window, so the title, the input and any error
        // text are all collected.
        return visibleTexts(dialog.getWindow().getDecorView());
    }

    /** The texts of the visible TextViews under a view. */
    private static List<String> visibleTexts(View root) {
        List<String> out = new ArrayList<>();
        collectTexts(root, out);
        return out;
    }

    private static void collectTexts(View v, List<String> out) {
        // An invisible or gone view hides its whole subtree, so the walk stops here before
        // reaching its children.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped, so blank labels do not show up in exact list comparisons.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        // Depth-first, parent before children and children in index order; the drawer test
        // compares an exact list, so this order matters.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** START-2 (home branch), START-5: the splash reopens the stored space; home loads the roles and the member profile. */
    @Test
    public void splashOpensHomeOnStoredSpace() {
        // The owner is a separate user, so the signed-in user below is a plain member whose role
        // is then set to admin.
        String owner = Backend.createUser("13800000009", "secret9", "olga");
        Backend.createSpace("chess", "Chess club", "Openings", owner, null);
        Backend.createBoard("chess", "Openings", "First moves");
        SessionResponse me = signIn("13800000001", "secret1", "alice");
        // "Queen" is the nickname in this space; once home loads the member profile, the session's
        // username becomes it.
        Backend.joinSpace("chess", me.id, "Queen");
        Backend.setRole("chess", me.id, "admin");
        // The stored space is what the splash reads to decide to go to home rather than to
        // landing.
        SpaceController.getInstance().setSpace(space("chess", "Chess club"));

        Activity splash = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Advances the clock by 2100 ms so the splash's timed step runs and its next activity is
        // queued.
        idleFor(2100);
        Activity home = startNext(splash);
        assertTrue(home instanceof HomeActivity);
        waitFor("member profile", () -> "Queen".equals(UserPreferences.getInstance().getSession().username));
        // The admin role set in the Backend must arrive as access_admin in the roles home stores.
        assertTrue(UserPreferences.getInstance().getUserRoles().access_admin);
        List<String> texts = visibleTexts(home);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Recommend", "Latest")));
    }

    /** START-6: the tab bar switches Home, Boards, Messages and Me; "+" opens the publish screen. */
    @Test
    public void mainTabsSwitchFragments() {
        // The push id is needed here because the "+" button and the Messages tab are shown only
        // with one.
        SessionResponse me = signInWithPush("13800000001", "secret1", "alice");
        Backend.createSpace("chess", "Chess club", "Openings", me.id, null);
        HomeActivity home = openHome(space("chess", "Chess club"));
        MyToolbar toolbar = home.getToolbar();

        home.findViewById(R.id.boards).performClick();
        waitFor("boards", () -> home.getCurrentFragment() instanceof BoardListFragment);
        // Each tab sets its own toolbar; Boards is recognised by its title text.
        assertTrue(visibleTexts(toolbar).contains("Boards"));

        home.findViewById(R.id.notify).performClick();
        waitFor("messages", () -> home.getCurrentFragment() instanceof MessageFragment);
        // The Messages toolbar carries a tab layout with two tabs.
        assertEquals(2, toolbar.getTabLayout().getTabCount());

        home.findViewById(R.id.my).performClick();
        waitFor("me", () -> home.getCurrentFragment() instanceof MeFragment);
        assertTrue(visibleTexts(toolbar).contains("My"));

        home.findViewById(R.id.home).performClick();
        waitFor("home", () -> home.getCurrentFragment() instanceof HomeFragment);
        // Back on Home the toolbar tabs are rebuilt, with "Recommend" first.
        assertEquals("Recommend", toolbar.getTabLayout().getTabAt(0).getText().toString());

        home.findViewById(R.id.publish_topic).performClick();
        // The publish screen is started from a listener that may not run at once, so the test
        // polls for a started activity before reading it.
        waitFor("publish screen", () -> Shadows.shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(PublishBoardContentActivity.class.getName(),
                Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // "+" starts an activity but leaves the current fragment as it was.
        assertTrue(home.getCurrentFragment() instanceof HomeFragment);
    }

    /** SPACE-2, SPACE-3: preview shows the space, its creator and recommended topics; join with a nickname opens home on it. */
    @Test
    public void previewAndJoinSpace() {
        String owner = Backend.createUser("13800000009", "secret9", "olga");
        Backend.createSpace("chess", "Chess club", "Openings and endgames", owner, null);
        String board = Backend.createBoard("chess", "Openings", "First moves");
        String topic = Backend.createTopic("chess", board, owner, "Sicilian defence", "<p>1. e4 c5</p>");
        // Only recommended topics are listed in the preview, so this topic must be marked to
        // appear.
        Backend.setRecommended("chess", topic, true);
        SessionResponse me = signIn("13800000001", "secret1", "alice");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewCommunityActivity.class);
        intent.putExtra("intent_preview_space", space("chess", "Chess club"));
        PreviewCommunityActivity preview = start(PreviewCommunityActivity.class, intent);
        // Recommended topics load after the space itself; the test waits for them before reading
        // the whole screen.
        waitFor("recommended topics", () -> visibleTexts(preview).contains("Sicilian defence"));
        List<String> texts = visibleTexts(preview);
        // The owner's username is shown as the creator, and "Join space" is the bottom tab's label
        // for a signed-in non-member.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Chess club", "Openings and endgames", "olga", "Join space")));

        preview.findViewById(R.id.widget_int_bottom_tab).performClick();
        AddSpaceDialog dialog = (AddSpaceDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The nickname input starts with the account's username.
        assertEquals("alice", dialog.getUserNameInput().getText().toString());
        // A nickname of 1 character is below the 2-to-15 range, so commit must show the error and
        // leave the dialog open.
        dialog.getUserNameInput().setText("a");
        dialog.findViewById(R.id.add_space_sure_btn).performClick();
        assertTrue(textsOf(dialog).toString(), textsOf(dialog).contains("Nickname must be 2 to 15 characters"));
        // "AliceRook" has 9 characters, inside 2 to 15, so this commit joins.
        dialog.getUserNameInput().setText("AliceRook");
        dialog.findViewById(R.id.add_space_sure_btn).performClick();
        // Joining calls the server first, so home is started only after its answer; the test polls
        // for it.
        waitFor("home", () -> Shadows.shadowOf(preview).peekNextStartedActivity() != null);
        Activity home = startNext(preview);
        assertTrue(home instanceof HomeActivity);
        assertEquals("chess", SpaceController.getInstance().getSpace().identifier);
        synchronized (Backend.LOCK) {
            // The member record must carry the nickname typed in the dialog, not the account
            // username.
            Store.Member m = Backend.store().spaces.get(Backend.spaceId("chess")).members.get(me.id);
            assertEquals("AliceRook", m.username);
        }
    }

    /** SPACE-2, SPACE-3 (guest): a guest's preview offers login or register and keeps itself to return to. */
    @Test
    public void guestPreviewLeadsToRegistration() {
        // No sign-in here, so the preview is seen as a guest.
        Backend.createSpace("chess", "Chess club", "Openings", Backend.createUser("13800000009", "secret9", "olga"), null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewCommunityActivity.class);
        intent.putExtra("intent_preview_space", space("chess", "Chess club"));
        PreviewCommunityActivity preview = start(PreviewCommunityActivity.class, intent);
        // For a guest the bottom tab reads "Login or register"; seeing it means the space data is
        // bound.
        waitFor("space bound", () -> visibleTexts(preview).contains("Login or register"));
        preview.findViewById(R.id.widget_int_bottom_tab).performClick();
        assertEquals(UserRegisterActivity.class.getName(),
                Shadows.shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        // The preview stays the current activity, so it is still there to return to after
        // registration.
        assertTrue(MainApplication.getCurrentActivity() == preview);
    }

    /** SPACE-4, SPACE-3 (from a topic): read-only topic with replies; joining opens home on the space and the topic on top. */
    @Test
    public void previewTopicAndJoinFromIt() {
        String owner = Backend.createUser("13800000009", "secret9", "olga");
        Backend.createSpace("chess", "Chess club", "Openings", owner, null);
        String board = Backend.createBoard("chess", "Openings", "First moves");
        String topic = Backend.createTopic("chess", board, owner, "Sicilian defence", "<p>1. e4 c5</p>");
        // A reply is seeded so the preview shows replies and the test can wait for one as the sign
        // that loading finished.
        Backend.createReply("chess", topic, owner, "Najdorf is best", null);
        SessionResponse me = signIn("13800000001", "secret1", "alice");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewTopicActivity.class);
        intent.putExtra("intent_topic_id", topic);
        intent.putExtra("intent_space", space("chess", "Chess club"));
        PreviewTopicActivity preview = start(PreviewTopicActivity.class, intent);
        waitFor("replies", () -> visibleTexts(preview).contains("Najdorf is best"));
        List<String> texts = visibleTexts(preview);
        // The board's name "Openings" is shown with the topic, and the bottom tab offers to join.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Sicilian defence", "Openings", "Join space")));

        preview.findViewById(R.id.widget_int_bottom_tab).performClick();
        AddSpaceDialog dialog = (AddSpaceDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Commit straight away, keeping the username prefilled as the nickname.
        dialog.findViewById(R.id.add_space_sure_btn).performClick();
        waitFor("home", () -> Shadows.shadowOf(preview).peekNextStartedActivity() != null);
        Activity home = startNext(preview);
        assertTrue(home instanceof HomeActivity);
        assertEquals("chess", SpaceController.getInstance().getSpace().identifier);
        // After joining from a topic, home opens the topic detail on top of itself with the same
        // topic id.
        Intent top = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(TopicDetailActivity.class.getName(), top.getComponent().getClassName());
        assertEquals(topic, top.getStringExtra("intent_topic_id"));
        synchronized (Backend.LOCK) {
            assertNotNull(Backend.store().spaces.get(Backend.spaceId("chess")).members.get(me.id));
        }
    }

    /** SPACE-4: a topic that is gone closes the preview with a toast. */
    @Test
    public void previewOfMissingTopicCloses() {
        // A space with no owner is enough here; only the topic lookup matters.
        Backend.createSpace("chess", "Chess club", "Openings", null, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewTopicActivity.class);
        // No topic has this id, so the server's answer makes the preview close with a toast.
        intent.putExtra("intent_topic_id", "404404");
        intent.putExtra("intent_space", space("chess", "Chess club"));
        PreviewTopicActivity preview = start(PreviewTopicActivity.class, intent);
        waitFor("close", preview::isFinishing);
        assertEquals("Page not found", lastToast());
    }

    /** SPACE-5: landing "create space" opens the form; commit creates the space and, after the animation, home on it. */
    @Test
    public void createSpaceOpensHomeOnIt() {
        SessionResponse me = signIn("13800000001", "secret1", "alice");
        LandingActivity landing = start(LandingActivity.class);
        assertTrue(visibleTexts(landing).contains("Create space"));
        // On landing the bottom tab is "Create space" and opens the form.
        landing.findViewById(R.id.widget_int_bottom_tab).performClick();
        CreateSpaceActivity create = (CreateSpaceActivity) startNext(landing);
        ((EditText) create.findViewById(R.id.create_space_space_name)).setText("Chess club");
        ((EditText) create.findViewById(R.id.create_space_desc)).setText("Openings and endgames");
        SoleToolbar toolbar = (SoleToolbar) create.findViewById(R.id.toolbar);
        // Commit is a toolbar menu action, so it is triggered through the menu rather than a view
        // click.
        toolbar.getMenu().performIdentifierAction(R.id.action_commit, 0);
        // The creation animation is shown at once, before the server answers.
        assertEquals(View.VISIBLE, create.findViewById(R.id.space_anim_layout).getVisibility());
        // The identifier is derived from the name: "Chess club" becomes "chess-club".
        waitFor("space created", () -> {
            synchronized (Backend.LOCK) {
                return Backend.store().spaceByIdentifier("chess-club") != null;
            }
        });
        settle();
        // Even after the space exists, home must not start until the animation time has passed.
        assertNull(Shadows.shadowOf(create).peekNextStartedActivity());
        // Advances 5000 ms so the animation's delayed step starts home.
        idleFor(5000);
        Activity home = startNext(create);
        assertTrue(home instanceof HomeActivity);
        assertEquals("Chess club", SpaceController.getInstance().getSpace().name);
        synchronized (Backend.LOCK) {
            Store.Space space = Backend.store().spaces.get(Backend.spaceId("chess-club"));
            assertEquals("Openings and endgames", space.description);
            // The creator of a space gets the "webmaster" role in it.
            assertEquals("webmaster", space.members.get(me.id).role);
        }
    }

    /** Opens the landing search and types a keyword, as the user does. */
    private static LandingActivity searchFromLanding(String keyword) {
        LandingActivity landing = start(LandingActivity.class);
        View searchView = landing.findViewById(R.id.search_view);
        // The left part of the search bar opens the search mode; the input only works after this.
        searchView.findViewById(R.id.search_view_left_layout).performClick();
        ((EditText) searchView.findViewById(R.id.search_view_input)).setText(keyword);
        // Advances 400 ms after typing so a search scheduled on the typed keyword runs.
        idleFor(400);
        return landing;
    }

    /** SEARCH-3: a landing screen opened over an older one (which closes after, as after a login) still opens its search. */
    @Test
    public void searchAfterOldLandingCloses() {
        // The older landing is fully set up before the new one starts, and destroyed after it, as
        // happens after a login.
        ActivityController<LandingActivity> old = Robolectric.buildActivity(LandingActivity.class).setup();
        LandingActivity landing = start(LandingActivity.class);
        // Destroying the old screen after the new one exists checks that its teardown does not
        // break the new screen's search.
        old.pause().stop().destroy();
        settle();
        landing.findViewById(R.id.search_view).findViewById(R.id.search_view_left_layout).performClick();
        // Opening search hides the bottom tab, which is the visible sign that it opened.
        waitFor("search opened", () -> landing.findViewById(R.id.widget_int_bottom_tab).getVisibility() == View.GONE);
    }

    /** The nearest clickable view that holds a TextView with this text. */
    private static View rowWithText(View root, String text) {
        // find returns the first match in depth-first order; the loop then climbs parents until
        // one has a click listener.
        View v = find(root, text);
        while (v != null && !v.hasOnClickListeners()) v = (View) v.getParent();
        assertNotNull("no row with " + text, v);
        return v;
    }

    private static View find(View v, String text) {
        // contentEquals needs the whole text to match, not a part of it.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** SEARCH-3: the landing search lists matching spaces of the hub; a space opens its preview. */
    @Test
    public void searchSpacesOpensPreview() {
        Backend.createSpace("chess", "Chess club", "Openings", null, null);
        Backend.createSpace("go", "Go players", "Stones", null, null);
        LandingActivity landing = searchFromLanding("chess");
        waitFor("space results", () -> visibleTexts(landing).contains("Chess club"));
        // The keyword filters by space: "chess" must not list "Go players".
        assertTrue(!visibleTexts(landing).contains("Go players"));
        rowWithText(landing.getWindow().getDecorView(), "Chess club").performClick();
        Intent next = Shadows.shadowOf(landing).getNextStartedActivity();
        assertEquals(PreviewCommunityActivity.class.getName(), next.getComponent().getClassName());
        // The preview gets the chosen space as its "intent_preview_space" extra.
        assertEquals("chess", ((Space) next.getSerializableExtra("intent_preview_space")).identifier);
    }

    /** SEARCH-3: a keyword nothing matches shows the empty view. */
    @Test
    public void searchSpacesWithoutMatchShowsEmpty() {
        Backend.createSpace("chess", "Chess club", "Openings", null, null);
        // "tennis" matches no space name, so the empty view must appear.
        LandingActivity landing = searchFromLanding("tennis");
        waitFor("empty view", () -> visibleTexts(landing).contains("Nothing found"));
    }

    /** SEARCH-4: the topics tab lists matching topics across spaces; a topic opens its preview in its space. */
    @Test
    public void searchTopicsOpensTopicPreview() {
        String owner = Backend.createUser("13800000009", "secret9", "olga");
        Backend.createSpace("chess", "Chess club", "Openings", owner, null);
        String board = Backend.createBoard("chess", "Openings", "First moves");
        String topic = Backend.createTopic("chess", board, owner, "Sicilian defence", "<p>1. e4 c5</p>");
        Backend.createTopic("chess", board, owner, "French defence", "<p>1. e4 e6</p>");
        // The lower-case keyword "sicilian" finds "Sicilian defence", so the match does not depend
        // on case.
        LandingActivity landing = searchFromLanding("sicilian");
        TabLayout tabs = (TabLayout) landing.findViewById(R.id.search_tabLayout);
        // The second tab is the topics tab; results there come from all spaces.
        assertEquals("Topics", tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(1).select();
        waitFor("topic results", () -> visibleTexts(landing).contains("Sicilian defence"));
        List<String> texts = visibleTexts(landing);
        // A topic result also shows its space's name; "French defence" must be filtered out by the
        // keyword.
        assertTrue(texts.toString(), texts.contains("Chess club") && !texts.contains("French defence"));
        rowWithText(landing.getWindow().getDecorView(), "Sicilian defence").performClick();
        Intent next = Shadows.shadowOf(landing).getNextStartedActivity();
        assertEquals(PreviewTopicActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(topic, next.getStringExtra("intent_topic_id"));
        // The topic preview gets both the topic id and the topic's space as extras.
        assertEquals("chess", ((Space) next.getSerializableExtra("intent_space")).identifier);
    }

    /** Waits for the drawer to open; Robolectric draws no frames, so its slide runs here as drawing would run it. */
    private static void waitForOpen(DrawerLayout drawer) {
        waitFor("drawer open", () -> {
            // Each poll advances 16 ms, about one frame at 60 fps, then lets the drawer step its
            // slide through computeScroll.
            idleFor(16);
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.LEFT);
        });
    }

    /** HOME-6: the drawer lists my and joined spaces; a tap switches home to that space; "+" and the me icon open landing and the account. */
    @Test
    public void drawerSwitchesSpace() {
        String owner = Backend.createUser("13800000009", "secret9", "olga");
        SessionResponse me = signIn("13800000001", "secret1", "alice");
        Backend.createSpace("chess", "Chess club", "Openings", me.id, null);
        Backend.createSpace("go", "Go players", "Stones", owner, null);
        // "GoAlice" is the nickname in "go"; after switching, the session's username must become
        // it.
        Backend.joinSpace("go", me.id, "GoAlice");
        Backend.createBoard("go", "Joseki", "Corner patterns");
        HomeActivity home = openHome(space("chess", "Chess club"));
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.main_draw_layout);

        // The left part of home's toolbar opens the drawer.
        home.findViewById(R.id.left_layout).performClick();
        waitForOpen(drawer);
        View menu = home.findViewById(R.id.main_drawer);
        // Joined spaces arrive after the drawer opens, so the test waits for them.
        waitFor("joined spaces", () -> visibleTexts(menu).contains("Go players"));
        // Exact order: each section header, then each space's name and its description.
        assertEquals(Arrays.asList("My spaces", "Chess club", "Openings", "Joined spaces", "Go players", "Stones"),
                visibleTexts(home.findViewById(R.id.drawer_list)));

        rowWithText(menu, "Go players").performClick();
        // While home switches to the chosen space, the drawer is locked open; it is unlocked once
        // the switch is done.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_OPEN, drawer.getDrawerLockMode(Gravity.LEFT));
        waitFor("space switched", () -> "go".equals(SpaceController.getInstance().getSpace().identifier));
        waitFor("drawer unlocked", () -> drawer.getDrawerLockMode(Gravity.LEFT) == DrawerLayout.LOCK_MODE_UNLOCKED);
        assertTrue(home.getCurrentFragment() instanceof HomeFragment);
        waitFor("member profile in the new space", () -> "GoAlice".equals(UserPreferences.getInstance().getSession().username));
        // The roles reloaded for the new space list 1 readable entry in read_topic.
        assertEquals(1, UserPreferences.getInstance().getUserRoles().read_topic.size());

        // In the drawer, the search bar's left part opens landing with "intent_session" set to
        // true.
        menu.findViewById(R.id.search_view_left_layout).performClick();
        Intent landing = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), landing.getComponent().getClassName());
        assertTrue(landing.getBooleanExtra("intent_session", false));
        // The right part of the same bar opens the account screen.
        menu.findViewById(R.id.search_view_right_layout).performClick();
        assertEquals(IntegrationUserActivity.class.getName(),
                Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** HOME-7: a letter arriving while on Home puts the red dot on the Messages tab; Messages then shows the message dot. */
    @Test
    public void unreadLetterShowsDots() throws Exception {
        SessionResponse me = signInWithPush("13800000001", "secret1", "alice");
        Backend.createSpace("chess", "Chess club", "Openings", me.id, null);
        String bob = Backend.createUser("13800000002", "secret2", "bob");
        // The second user joins with no nickname, so only membership matters for sending the
        // letter.
        Backend.joinSpace("chess", bob, null);
        HomeActivity home = openHome(space("chess", "Chess club"));
        // Waits until the Backend's Faye server holds a subscription for this user with at least
        // one channel, so the letter sent below is delivered live.
        waitFor("IM open", () -> !Backend.faye().subscriptionsOf(me.id).isEmpty()
                && !Backend.faye().subscriptionsOf(me.id).values().iterator().next().isEmpty());
        View tabDot = home.findViewById(R.id.iv_noti_tag);
        assertEquals(View.GONE, tabDot.getVisibility());

        // bob writes from his own app
        HttpURLConnection c = (HttpURLConnection) new URL(Backend.baseUrl() + "/hub/api/v1/chess/conversations/D" + me.id + "/messages").openConnection();
        // The letter is sent straight to the server's API as the second user, not through the app
        // under test.
        c.setRequestMethod("POST");
        // The token of the second user authenticates the sender.
        c.setRequestProperty("Authorization", "token " + Backend.tokenFor(bob));
        c.setDoOutput(true);
        // The body is form-encoded: a text message "Hi" with a client-chosen unique_id.
        c.getOutputStream().write("media_type=text&text=Hi&unique_id=b1".getBytes(StandardCharsets.UTF_8));
        // Reading the response code also sends the request; 200 means the server accepted the
        // letter.
        assertEquals(200, c.getResponseCode());
        waitFor("Messages tab dot", () -> tabDot.getVisibility() == View.VISIBLE);

        // Opening Messages must show the dot on the message entry as well.
        home.findViewById(R.id.notify).performClick();
        waitFor("message dot", () -> home.findViewById(R.id.message_dot).getVisibility() == View.VISIBLE);
    }

    /** START-7: back on Home asks to press again; a second back within 2 s finishes. */
    @Test
    public void doubleBackExitsHome() {
        SessionResponse me = signIn("13800000001", "secret1", "alice");
        Backend.createSpace("chess", "Chess club", "Openings", me.id, null);
        HomeActivity home = openHome(space("chess", "Chess club"));
        // The first back press only toasts and keeps home open.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals("Press again to exit", lastToast());
        assertTrue(!home.isFinishing());
        // The clock is not advanced between presses, so this second press falls within 2 s and
        // finishes home.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(home.isFinishing());
    }

    /** START-8: a 401 while a token is stored logs out: preferences cleared, toast, login screen. */
    @Test
    public void expiredSessionForcesLogout() {
        SessionResponse me = signInWithPush("13800000001", "secret1", "alice");
        Backend.createSpace("chess", "Chess club", "Openings", me.id, null);
        HomeActivity home = openHome(space("chess", "Chess club"));
        // Waits until the roles are loaded, so the 401 below comes from the Me tab's request and
        // not from home's start-up.
        waitFor("member profile", () -> UserPreferences.getInstance().getUserRoles() != null);
        synchronized (Backend.LOCK) {
            // Dropping every token on the server makes the stored token unknown, so the next
            // request gets 401.
            Backend.store().tokens.clear();
        }
        home.findViewById(R.id.my).performClick();
        waitFor("login screen", () -> Shadows.shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(LoginMobileActivity.class.getName(),
                Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("You have been logged out", lastToast());
        // Logout clears the stored token.
        assertNull(UserPreferences.getInstance().getToken());
        // Without a session the notification entry on home is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.noti_layout).getVisibility());
    }
}
