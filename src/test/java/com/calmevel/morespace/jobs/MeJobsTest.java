/*
 * Exercises the Me tab and the screens it leads to: profiles, moderation, avatar, name and bio
 * edits, starred and own topics, settings, the hub profile, and invitations. All run under
 * Robolectric against the in-process Backend. Most tests start with home(), which signs alice in,
 * creates bob and the chess space, opens home there, and stores both ids in the me and bob fields
 * that later assertions use. Screens are driven by finding views by text, firing toolbar menu
 * items, and accepting the latest dialog, and results are checked on screen and in the Backend
 * store under Backend.LOCK. The class-wide tall screen qualifier matters because the list helpers
 * look only at laid-out children; one test overrides it with a shorter screen so that a list must
 * page.
 */
package com.calmevel.morespace.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.calmevel.morespace.JobTestBase;
import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.controller.CheckInvitationActivity;
import com.calmevel.morespace.controller.HomeActivity;
import com.calmevel.morespace.controller.InvitationActivity;
import com.calmevel.morespace.controller.SpaceController;
import com.calmevel.morespace.database.Draft;
import com.calmevel.morespace.database.DraftDatabase;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.integration.IntegrationUserActivity;
import com.calmevel.morespace.integration.LandingActivity;
import com.calmevel.morespace.integration.ManageSpaceActivity;
import com.calmevel.morespace.network.response.model.User;
import com.calmevel.morespace.ui.fragment.me.AboutOurActivity;
import com.calmevel.morespace.ui.fragment.me.FavTopicActivity;
import com.calmevel.morespace.ui.fragment.me.MyInvitationActivity;
import com.calmevel.morespace.ui.fragment.me.MyProfileActivity;
import com.calmevel.morespace.ui.fragment.me.MyProfileAvatarActivity;
import com.calmevel.morespace.ui.fragment.me.MyProfileBioActivity;
import com.calmevel.morespace.ui.fragment.me.MyProfileInfoActivity;
import com.calmevel.morespace.ui.fragment.me.MyProfileNameActivity;
import com.calmevel.morespace.ui.fragment.me.MyTopicAndReplyActivity;
import com.calmevel.morespace.ui.fragment.me.SettingActivity;
import com.calmevel.morespace.ui.function.web.WebViewActivity;
import com.calmevel.morespace.util.FileUtils;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.views.MyToolbar;
import com.calmevel.morespace.views.SoleToolbar;
import com.yalantis.ucrop.UCrop;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.Backend;
import stubs.backend.Store;

/** ME-1..13, INV-1, START-4: the Me tab, profiles, settings and invitations. */
@Config(qualifiers = "w360dp-h1600dp")
public class MeJobsTest extends JobTestBase {

    /** The picked and cropped photo: bytes no decoder (Fresco's included) reads as an image. */
    private static final byte[] PHOTO = "photo bytes".getBytes();

    /**
     * Backend id of alice, the signed-in user; set by home() and by hubAccountProfile.
     */
    private String me;
    /**
     * Backend id of bob, the other member of chess; set only by home().
     */
    private String bob;

    /** Lets requests still in flight answer within this test, so their replies cannot reach the next one. */
    /** Signs in as alice, a member (or the webmaster) of "chess" beside bob, and opens home in that space. */
    private HomeActivity home(boolean admin) {
        // admin decides whether alice's id is passed as createSpace's owner or she joins as a
        // plain member; bob always joins as a member.
        signIn("13900000001", "secret1", "alice");
        me = Backend.userIdByPhone("13900000001");
        bob = Backend.createUser("13900000002", "secret2", "bob");
        Backend.createSpace("chess", "Chess club", "Openings", admin ? me : null, null);
        if (!admin) Backend.joinSpace("chess", me, null);
        Backend.joinSpace("chess", bob, null);
        return openHome(space("chess", "Chess club"));
    }

    /** Home, then the Me tab; returns its list. */
    private RecyclerView meTab(HomeActivity home) {
        // Waiting for the Starred cell, not just for the list view, makes sure the cells are bound
        // before callers read them.
        home.findViewById(R.id.my).performClick();
        waitFor("Me cells", () -> home.findViewById(R.id.fragment_my_rv) != null
                && cells((RecyclerView) home.findViewById(R.id.fragment_my_rv)).contains("Starred"));
        return (RecyclerView) home.findViewById(R.id.fragment_my_rv);
    }

    /** Me tab, header, then the profile info screen it opens. */
    private MyProfileInfoActivity profileInfo() {
        HomeActivity home = home(false);
        RecyclerView list = meTab(home);
        // Child 0 is the header row; its avatar layout opens the profile info screen.
        list.getChildAt(0).findViewById(R.id.user_avatar_space_layout).performClick();
        return (MyProfileInfoActivity) startNext(home);
    }

    /** ME-1: the Me tab shows the header and cells; drafts and remaining invitations set a dot; admins manage the space. */
    @Test
    public void meTabShowsCellsAndDots() {
        HomeActivity home = home(true);
        // The required-invitation setting, an unused code, and an empty draft are created after
        // home is open; the Me tab, opened next, is expected to reflect all three.
        Backend.setInvitationRequired("chess", true);
        Backend.createInvitationCode("chess", me);
        DraftDatabase.saveDraft(new Draft());
        RecyclerView list = meTab(home);
        waitFor("invitation dot", () -> cells(list).contains("My invitation friend*"));
        // The expected cells in order: Drafts has a dot from the saved draft, the invitation cell
        // has one from the unused code, and Manage space is listed because alice owns the space in
        // home(true).
        assertEquals("[Landing me, Starred, Drafts*, My invitation friend*, Setting, Manage space]", cells(list).toString());
        assertTrue(visibleTexts(home).contains("alice"));

        // Manage space opens ManageSpaceActivity and the header row opens MyProfileActivity; each
        // start is read from home's queue straight after the tap.
        click(list, "Manage space");
        assertEquals(ManageSpaceActivity.class.getName(), nextStarted(home));
        click(list, "Landing me");
        assertEquals(MyProfileActivity.class.getName(), nextStarted(home));
    }

    /** ME-2: a user's page opened by name (an @mention) shows the header, topics, and replies on the replies tab; my own page too. */
    @Test
    public void profilePageShowsTopicsAndReplies() {
        home(false);
        String board = Backend.createBoard("chess", "General", null);
        String topic = Backend.createTopic("chess", board, bob, "Sicilian lines", "<p>Najdorf</p>");
        Backend.createReply("chess", topic, bob, "Try the Dragon", null);

        // Opening with only intent_userName, as an @mention does, makes the screen look bob up by
        // name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyProfileActivity.class);
        intent.putExtra("intent_userName", "bob");
        MyProfileActivity profile = start(MyProfileActivity.class, intent);
        waitFor("bob's topics", () -> visibleTexts(profile).contains("Sicilian lines"));
        List<String> texts = visibleTexts(profile);
        // The header shows bob's name and a Message button because the page is not alice's own.
        assertTrue(texts.toString(), texts.contains("bob") && texts.contains("Message"));

        profile.findViewById(R.id.profile_reply).performClick();
        waitFor("bob's replies", () -> visibleTexts(profile).contains("Try the Dragon"));
        RecyclerView rows = (RecyclerView) profile.findViewById(R.id.my_profile_rv);
        // Every laid-out row is checked for a topic title view, so the replies tab must hold no
        // topic rows at all.
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertEquals("no topic rows on the replies tab", null, rows.getChildAt(i).findViewById(R.id.topic_item_title));
        }

        // without extras (Me, "my page") it is my own page, without the message button
        Backend.createTopic("chess", board, me, "Queen's gambit", "<p>d4 d5 c4</p>");
        // Started without extras, the screen shows alice's own page: her topic and name, with no
        // Message button.
        MyProfileActivity mine = start(MyProfileActivity.class);
        waitFor("my topics", () -> visibleTexts(mine).contains("Queen's gambit"));
        assertTrue(visibleTexts(mine).contains("alice"));
        assertFalse(visibleTexts(mine).contains("Message"));
    }

    /** ME-3: a moderator is offered "ban" for a member who is not banned, bans him for an hour, then unbans him. */
    @Test
    public void banAndUnban() {
        home(true);
        MyProfileActivity profile = profileOf(bob);
        // moreMenu is a private field of the activity, read through the reflection helper field.
        PopupMenu menu = field(profile, "moreMenu");
        // Item 0 reads Make ban because bob is not banned; profileOf already waited for the menu
        // to have exactly one item.
        assertEquals("Make ban", menu.getMenu().getItem(0).getTitle().toString());

        ((MyToolbar) profile.findViewById(R.id.toolbar)).getRightIcon().performClick();
        menu.getMenu().performIdentifierAction(R.id.action_ban_user, 0);
        idle();
        // The ban item opens a durations dialog; one hour is chosen, then the confirmation that
        // follows is accepted.
        Dialog durations = ShadowDialog.getLatestDialog();
        durations.findViewById(R.id.banned_one_hour).performClick();
        idle();
        confirm();
        waitFor("ban", () -> "Success".equals(lastToast()));
        long end = banEnd(bob);
        long now = System.currentTimeMillis() / 1000;
        // banEnd and now are both in epoch seconds, and the end must fall within 300 s of now plus
        // 3600; for now = 1000 that means an end strictly between 4300 and 4900.
        assertTrue("ends in about an hour: " + (end - now), Math.abs(end - now - 3600) < 300);
        assertEquals("Make unban", menu.getMenu().getItem(0).getTitle().toString());

        // opened again, the banned member's page offers "unban" at once
        PopupMenu reopened = field(profileOf(bob), "moreMenu");
        assertEquals("Make unban", reopened.getMenu().getItem(0).getTitle().toString());
        reopened.getMenu().performIdentifierAction(R.id.action_unban_user, 0);
        idle();
        confirm();
        // An unban sets banEnd back to 0; the reopened page's menu then turns back to Make ban.
        waitFor("unban", () -> banEnd(bob) == 0);
        waitFor("menu offers ban", () -> "Make ban".equals(reopened.getMenu().getItem(0).getTitle().toString()));
    }

    /**
     * Passes a User with the given id and the fixed name bob in intent_user, then waits until
     * moreMenu has exactly one item, the moderator entry the ban test reads.
     */
    private MyProfileActivity profileOf(String userId) {
        User user = new User();
        user.id = userId;
        user.username = "bob";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyProfileActivity.class);
        intent.putExtra("intent_user", user);
        MyProfileActivity profile = start(MyProfileActivity.class, intent);
        PopupMenu menu = field(profile, "moreMenu");
        waitFor("moderator menu", () -> menu.getMenu().size() == 1);
        return profile;
    }

    private static long banEnd(String userId) {
        synchronized (Backend.LOCK) {
            // The user must have a member entry in chess; a banEnd of 0 is the unbanned state the
            // unban wait looks for.
            return Backend.store().needSpace("chess").members.get(userId).banEnd;
        }
    }

    /** ME-4: Me header, profile info, avatar screen: album, crop, and the cropped image becomes my avatar in the space. */
    @Test
    public void changeAvatarInSpace() throws IOException {
        MyProfileInfoActivity info = profileInfo();
        RecyclerView rows = (RecyclerView) info.findViewById(R.id.profile_list);
        // Row 0 of the profile info list opens the avatar screen.
        rows.getChildAt(0).performClick();
        MyProfileAvatarActivity avatar = (MyProfileAvatarActivity) startNext(info);

        // The avatar toolbar item shows the photo dialog that pickAndCrop answers.
        menu(avatar, R.id.action_avatar);
        pickAndCrop(avatar);
        // After the member's avatar is set, its last path segment must be a key in Backend
        // uploads; for an avatar ending in /abc, the key checked is abc.
        waitFor("avatar upload", () -> memberAvatar(me) != null);
        synchronized (Backend.LOCK) {
            assertTrue(Backend.store().uploads.containsKey(memberAvatar(me).substring(memberAvatar(me).lastIndexOf('/') + 1)));
        }
    }

    private static String memberAvatar(String userId) {
        synchronized (Backend.LOCK) {
            return Backend.store().needSpace("chess").members.get(userId).avatar;
        }
    }

    /** ME-5: a name another account uses is refused with its error text; a free one is saved and shown. */
    @Test
    public void changeUsername() {
        MyProfileInfoActivity info = profileInfo();
        RecyclerView rows = (RecyclerView) info.findViewById(R.id.profile_list);
        click(rows, "Username");
        MyProfileNameActivity name = (MyProfileNameActivity) startNext(info);
        EditText input = (EditText) name.findViewById(R.id.input_text);
        assertEquals("alice", input.getText().toString());

        // bob is a name another account uses, so the commit shows username_taken in
        // input_name_info and the screen stays open.
        input.setText("bob");
        menu(name, R.id.action_commit);
        TextView error = (TextView) name.findViewById(R.id.input_name_info);
        waitFor("error text", () -> name.getString(R.string.username_taken).equals(error.getText().toString()));
        assertFalse(name.isFinishing());

        // A free name is saved: the screen finishes, and then both the chess member and the info
        // row show it.
        input.setText("alicia");
        menu(name, R.id.action_commit);
        waitFor("saved", name::isFinishing);
        assertEquals("alicia", memberField(me, "username"));
        waitFor("info row", () -> visibleTexts(info).contains("alicia"));
    }

    private static String memberField(String userId, String field) {
        synchronized (Backend.LOCK) {
            Store.Member m = Backend.store().needSpace("chess").members.get(userId);
            // Only bio and username are supported; any other field name returns the username.
            return field.equals("bio") ? m.bio : m.username;
        }
    }

    /** ME-6: the bio screen counts down from 50 and saves the bio. */
    @Test
    public void editBio() {
        MyProfileInfoActivity info = profileInfo();
        RecyclerView rows = (RecyclerView) info.findViewById(R.id.profile_list);
        click(rows, "Bio");
        MyProfileBioActivity bio = (MyProfileBioActivity) startNext(info);
        EditText input = (EditText) bio.findViewById(R.id.input_text);
        // "Plays the Sicilian" is 18 characters, so the counter shows 50 − 18 = 32.
        input.setText("Plays the Sicilian");
        assertEquals("32", ((TextView) bio.findViewById(R.id.input_text_limit)).getText().toString());
        menu(bio, R.id.action_commit);
        waitFor("saved", bio::isFinishing);
        assertEquals("Plays the Sicilian", memberField(me, "bio"));
        waitFor("info row", () -> visibleTexts(info).contains("Plays the Sicilian"));
    }

    /** ME-7: Me, Starred lists my starred topics; a long press unstars one after confirmation. */
    @Test
    public void starredTopics() {
        HomeActivity home = home(false);
        String board = Backend.createBoard("chess", "General", null);
        String topic = Backend.createTopic("chess", board, bob, "Endgame studies", "<p>Rooks</p>");
        // The star is seeded in Backend, so the list is expected to show it on first load.
        Backend.starTopic("chess", topic, me);
        click(meTab(home), "Starred");
        FavTopicActivity starred = (FavTopicActivity) startNext(home);
        waitFor("starred list", () -> visibleTexts(starred).contains("Endgame studies"));

        RecyclerView list = (RecyclerView) starred.findViewById(R.id.rv_new);
        // A long press on the first row asks for confirmation, and confirm accepts it.
        list.getChildAt(0).performLongClick();
        confirm();
        waitFor("unstarred", () -> "Unstar success".equals(lastToast()));
        // With its only star removed, the row disappears and the empty layout fav_null_layout is
        // shown.
        assertFalse(visibleTexts(starred).contains("Endgame studies"));
        assertEquals(View.VISIBLE, starred.findViewById(R.id.fav_null_layout).getVisibility());
        synchronized (Backend.LOCK) {
            assertTrue(Backend.store().needSpace("chess").favorites.get(me).isEmpty());
        }
    }

    /** ME-7: two starred topics are unstarred one after the other, the second from the row that moved up. */
    @Test
    public void unstarTwoTopicsInTurn() {
        HomeActivity home = home(false);
        String board = Backend.createBoard("chess", "General", null);
        Backend.starTopic("chess", Backend.createTopic("chess", board, bob, "Endgame studies", "<p>Rooks</p>"), me);
        Backend.starTopic("chess", Backend.createTopic("chess", board, bob, "Opening traps", "<p>Pawns</p>"), me);
        click(meTab(home), "Starred");
        FavTopicActivity starred = (FavTopicActivity) startNext(home);
        RecyclerView list = (RecyclerView) starred.findViewById(R.id.rv_new);
        waitFor("starred list", () -> list.getAdapter().getItemCount() == 2);
        for (int i = 0; i < 2; i++) {
            // Each round advances the clock 500 ms, then long-presses whatever is now at adapter
            // position 0, so the second press hits the topic that moved up after the first
            // removal.
            idleFor(500);
            list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
            confirm();
        }
        waitFor("both unstarred", () -> {
            synchronized (Backend.LOCK) {
                return Backend.store().needSpace("chess").favorites.get(me).isEmpty();
            }
        });
        // The adapter must be empty once both removals are in the store.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** ME-8: the (unlaunched) list of my topics (type 0) and my replies (type 1). */
    @Test
    public void myTopicsAndReplies() {
        home(false);
        String board = Backend.createBoard("chess", "General", null);
        String topic = Backend.createTopic("chess", board, me, "My opening", "<p>e4</p>");
        Backend.createTopic("chess", board, bob, "Bob's opening", "<p>d4</p>");
        Backend.createReply("chess", topic, me, "Answering myself", null);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyTopicAndReplyActivity.class);
        // Type 0 lists only my topics, so bob's topic must not appear.
        intent.putExtra("intent_my_type", 0);
        MyTopicAndReplyActivity topics = start(MyTopicAndReplyActivity.class, intent);
        waitFor("my topics", () -> visibleTexts(topics).contains("My opening"));
        assertFalse(visibleTexts(topics).contains("Bob's opening"));

        // The same intent is reused with type 1 for replies; that list shows the My reply label
        // and alice's reply text.
        intent.putExtra("intent_my_type", 1);
        MyTopicAndReplyActivity replies = start(MyTopicAndReplyActivity.class, intent);
        waitFor("my replies", () -> visibleTexts(replies).contains("Answering myself"));
        assertTrue(visibleTexts(replies).contains("My reply"));
    }

    /**
     * ME-8: my topics, empty at first, show a topic written since after a pull to refresh; a next page that
     * comes back empty (its topic deleted meanwhile) keeps the list shown.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void myTopicsRefreshAfterEmpty() {
        home(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyTopicAndReplyActivity.class);
        intent.putExtra("intent_my_type", 0);
        MyTopicAndReplyActivity topics = start(MyTopicAndReplyActivity.class, intent);
        View cue = topics.findViewById(R.id.cue);
        // The list starts empty, so the cue view becomes visible.
        waitFor("empty cue", () -> cue.getVisibility() == View.VISIBLE);
        String board = Backend.createBoard("chess", "General", null);
        String first = Backend.createTopic("chess", board, me, "My opening", "<p>e4</p>");
        // Eleven topics are created, one more than the ten-item first page this test expects, so a
        // second page exists that holds only My opening.
        for (int i = 1; i <= 10; i++) Backend.createTopic("chess", board, me, "Topic " + i, "<p>d4</p>");
        StartJobsTest.pullToRefresh((SwipeRefreshLayout) topics.findViewById(R.id.swip_refresh));
        waitFor("my topic", () -> visibleTexts(topics).contains("Topic 10"));

        synchronized (Backend.LOCK) {
            // Deleting My opening after the refresh leaves the second page empty when it is
            // fetched.
            Backend.store().needSpace("chess").topics.get(first).deleted = true;
        }
        RecyclerView list = (RecyclerView) topics.findViewById(R.id.list);
        // Scrolling far past the end starts the next page; the count of 11 is the 10 topics plus a
        // loading footer.
        list.scrollBy(0, 100000);
        assertEquals("footer while the next page loads", 11, list.getAdapter().getItemCount());
        // Once the empty page arrives the footer goes, leaving 10 items; the list stays visible
        // and the empty cue stays hidden because items remain.
        idleFor(600);
        waitFor("empty next page", () -> list.getAdapter().getItemCount() == 10);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, cue.getVisibility());
    }

    /** ME-9: the do-not-disturb switch in settings stores the mode and says so. */
    @Test
    public void doNotDisturbToggle() {
        SettingActivity settings = settings();
        // row finds the setting row by title among laid-out children; its switch must start off.
        Switch sw = (Switch) row(settings, "Disturb").findViewById(R.id.sw);
        assertFalse(sw.isChecked());
        // Each click toggles the stored do-not-disturb mode and shows the matching toast; idle
        // lets the toast post run first.
        sw.performClick();
        idle();
        assertTrue(UserPreferences.getInstance().isDisturbMode());
        assertEquals(settings.getString(R.string.disturb_true), lastToast());
        sw.performClick();
        idle();
        assertFalse(UserPreferences.getInstance().isDisturbMode());
        assertEquals(settings.getString(R.string.disturb_flase), lastToast());
    }

    /** Me, then the Setting cell. */
    private SettingActivity settings() {
        // Goes through home(false), so alice is a plain member of chess when settings opens.
        HomeActivity home = home(false);
        click(meTab(home), "Setting");
        return (SettingActivity) startNext(home);
    }

    private static View row(Activity activity, String title) {
        // Searches only the laid-out rows of setting_list; a title not shown fails with "no row".
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.setting_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getChildAt(i), texts);
            if (texts.contains(title)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    /** ME-10: a member leaves the space from settings; with no space left the app goes to landing. */
    @Test
    public void leaveSpace() {
        SettingActivity settings = settings();
        // Exit space asks for confirmation; once accepted, settings finishes and LandingActivity
        // is started because alice has no other space.
        row(settings, "Exit space").performClick();
        idle();
        confirm();
        waitFor("left", settings::isFinishing);
        assertEquals(LandingActivity.class.getName(), nextStarted(settings));
        // The member entry is kept and flagged as left, and the last-space preference is cleared.
        synchronized (Backend.LOCK) {
            assertTrue(Backend.store().needSpace("chess").members.get(me).left);
        }
        assertEquals(null, UserPreferences.getInstance().getLastSpace());
    }

    /** ME-11: about (from the hub profile) shows the version, opens the privacy page and offers feedback by e-mail. */
    @Test
    public void aboutAndFeedback() {
        signIn("13900000001", "secret1", "alice");
        IntegrationUserActivity profile = start(IntegrationUserActivity.class);
        // About is reached from the hub profile list, which needs only a sign-in, not a space.
        click((RecyclerView) profile.findViewById(R.id.integration_user_list), "About integration");
        AboutOurActivity about = (AboutOurActivity) startNext(profile);
        // Only the "App version " prefix is checked, not the version text that follows.
        assertTrue(visibleTexts(about).toString(), visibleTexts(about).stream().anyMatch(t -> t.startsWith("App version ")));
        // about_info opens WebViewActivity at the backend's /hub/privacy page.
        about.findViewById(R.id.about_info).performClick();
        Intent web = Shadows.shadowOf(about).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(Backend.baseUrl() + "/hub/privacy", web.getStringExtra("intent_web_url"));

        about.findViewById(R.id.send_feed_back).performClick();
        // Feedback starts a chooser wrapping an rfc822 mail intent with exactly one recipient
        // address.
        Intent chooser = Shadows.shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
    }

    /** ME-12: the hub profile saves a new global nickname and avatar, then closes. */
    @Test
    public void hubAccountProfile() throws IOException {
        signIn("13900000001", "secret1", "alice");
        // home() is not used here, so me is set directly for the store check below.
        me = Backend.userIdByPhone("13900000001");
        IntegrationUserActivity profile = start(IntegrationUserActivity.class);
        RecyclerView list = (RecyclerView) profile.findViewById(R.id.integration_user_list);
        // Row 0 of the hub profile list holds the editable name, prefilled with the current
        // username.
        EditText name = (EditText) list.getChildAt(0).findViewById(R.id.integration_user_name);
        assertEquals("alice", name.getText().toString());

        // The avatar layout shows the same photo dialog that pickAndCrop answers.
        list.getChildAt(0).findViewById(R.id.user_avatar_upload_layout).performClick();
        pickAndCrop(profile);
        name.setText("alice2");
        // A single commit saves both the name and the avatar; the screen then finishes.
        menu(profile, R.id.action_commit);
        waitFor("saved", profile::isFinishing);
        synchronized (Backend.LOCK) {
            Store.Account account = Backend.store().accounts.get(me);
            assertEquals("alice2", account.username);
            assertNotNull(account.avatar);
        }
        assertEquals("alice2", UserPreferences.getInstance().getSession().username);
    }

    /** ME-13: the hub profile opens the help page and clears the cache. */
    @Test
    public void helpAndClearCache() throws IOException {
        signIn("13900000001", "secret1", "alice");
        File cached = new File(FileUtils.getCacheDir(), "old.bin");
        // A file placed in the cache directory must be gone after the clean.
        write(cached, new byte[]{1, 2, 3});
        IntegrationUserActivity profile = start(IntegrationUserActivity.class);
        RecyclerView list = (RecyclerView) profile.findViewById(R.id.integration_user_list);

        click(list, "Help");
        Intent web = Shadows.shadowOf(profile).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(Backend.baseUrl() + "/help", web.getStringExtra("intent_web_url"));

        click(list, "Clean cache");
        // Advances 600 ms of clock before the toast and file checks.
        idleFor(600);
        assertEquals("Clean success", lastToast());
        assertFalse(cached.exists());
    }

    /** INV-1: Me, invite friends: a code is generated and listed; tapping share copies its link. */
    @Test
    public void invitationCodes() {
        HomeActivity home = home(false);
        // Invitations are required only after home is open; the Me tab, loaded afterwards, then
        // shows the invitation cell.
        Backend.setInvitationRequired("chess", true);
        RecyclerView cells = meTab(home);
        waitFor("invitation cell", () -> cells(cells).contains("My invitation friend"));
        click(cells, "My invitation friend");
        MyInvitationActivity invitations = (MyInvitationActivity) startNext(home);
        String code;
        synchronized (Backend.LOCK) {
            // Opening the screen with no codes makes exactly one, which is read from the store.
            List<Store.Invitation> codes = Backend.store().needSpace("chess").invitations;
            assertEquals(1, codes.size());
            code = codes.get(0).code;
        }
        waitFor("code listed", () -> visibleTexts(invitations).contains(code));

        RecyclerView list = (RecyclerView) invitations.findViewById(R.id.invitation_list);
        // The share button copies the space's activation link with the code and announces it in a
        // toast.
        list.getChildAt(0).findViewById(R.id.invitation_item_sure).performClick();
        idle();
        ClipboardManager clipboard = (ClipboardManager) invitations.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(Backend.baseUrl() + "/hub/spaces/chess/active?invitation=" + code, clipboard.getText().toString());
        assertEquals("Code share " + code, lastToast());
    }

    /** START-4: the independent flavour without a login asks the space's settings and opens the invitation screen. */
    @Test
    public void invitationGatedStart() {
        // The space has no owner and nobody signs in, which is the start this test covers.
        Backend.createSpace("chess", "Chess club", "Openings", null, null);
        Backend.setInvitationRequired("chess", true);
        SpaceController.getInstance().setSpace(space("chess", "Chess club"));
        // The flag is restored in finally because this class has no @After for it.
        MainApplication.enabled = false;
        try {
            CheckInvitationActivity check = start(CheckInvitationActivity.class);
            // Nothing is started before the space's settings reply is handled.
            assertEquals(null, nextStarted(check));
            // After 500 ms of clock, the check screen must finish having started
            // InvitationActivity.
            idleFor(500);
            waitFor("invitation screen", check::isFinishing);
            assertEquals(InvitationActivity.class.getName(), nextStarted(check));
        } finally {
            MainApplication.enabled = true;
        }
    }

    // ---- helpers ----

    /** Picks a photo from the album in the photo dialog and answers the picker and uCrop, as they would. */
    private static void pickAndCrop(Activity activity) throws IOException {
        // The caller's tap must already have shown the photo dialog.
        Dialog choose = ShadowDialog.getLatestDialog();
        // clickText returns false when no text matches, so a missing album entry fails here.
        assertTrue(clickText(choose.getWindow().getDecorView(), "Choose from album"));
        ShadowActivity shadow = Shadows.shadowOf(activity);
        // getNextStartedActivityForResult gives both the intent and the request code; the pick
        // must be ACTION_PICK.
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File photo = new File(FileUtils.getCacheDir(), "album.jpg");
        write(photo, PHOTO);
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Idling lets the pick result be handled, which is expected to start uCrop.
        idle();

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        // The cropper must be started with UCrop.REQUEST_CROP.
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The output path named in the crop request receives the photo bytes before the OK result
        // returns that same URI.
        write(new File(output.getPath()), PHOTO);
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        idle();
    }

    /**
     * Depth-first search that taps the first TextView whose text equals the given text, then
     * idles; it ignores visibility and taps the TextView itself, not a clickable parent.
     */
    private static boolean clickText(View v, String text) {
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) {
            v.performClick();
            idle();
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (clickText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static void write(File file, byte[] data) throws IOException {
        // Creates any missing parent directories first; an existing file is overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** Taps the toolbar menu item. */
    private static void menu(Activity activity, int itemId) {
        // Fires the item through SoleToolbar's menu, then idles so the posts its handler makes
        // run.
        SoleToolbar toolbar = (SoleToolbar) activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Taps "sure" in the alert dialog shown last. */
    private static void confirm() {
        // The latest dialog is cast to AlertDialog, so a different kind of dialog fails the cast.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The titles of the Me cells shown, a "*" marking the dot. */
    private static List<String> cells(RecyclerView list) {
        // Rows without a user_list_title view are skipped; a shown title gets * when user_has_more
        // is visible, as in Drafts*.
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
        // Matches any TextView text in the row exactly and taps the row itself; only laid-out rows
        // are searched.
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
        // Collects texts depth-first, including hidden views.
        if (v instanceof TextView) out.add(String.valueOf(((TextView) v).getText()));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static String nextStarted(Activity from) {
        // Takes the next intent from the activity's queue; null when there is none, otherwise its
        // component class name.
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Reads a private field declared on the owner's own class by reflection; inherited fields are
     * not found, and any reflection failure becomes an AssertionError.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
