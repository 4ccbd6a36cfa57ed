package com.calmevel.morespace.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.calmevel.morespace.JobTestBase;
import com.calmevel.morespace.controller.HomeActivity;
import com.calmevel.morespace.controller.SpaceController;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.database.MessageDatabase;
import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.network.response.AvatarResponse;
import com.calmevel.morespace.network.response.model.User;
import com.calmevel.morespace.ui.fragment.home.ReviewReplyActivity;
import com.calmevel.morespace.ui.fragment.home.TopicDetailActivity;
import com.calmevel.morespace.ui.fragment.message.InformDetailActivity;
import com.calmevel.morespace.ui.fragment.message.MessageFragment;
import com.calmevel.morespace.ui.function.im.PrivateLetterActivity;
import com.calmevel.morespace.ui.function.im.PrivateLetterImageActivity;
import com.calmevel.morespace.ui.function.im.PrivateLetterVideoActivity;
import com.calmevel.morespace.ui.function.im.TakeVideoActivity;
import com.calmevel.morespace.util.FileUtils;
import com.calmevel.morespace.util.Md5Util;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.views.SoleToolbar;
import com.calmevel.morespace.util.media.AudioRecorder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import javax.imageio.ImageIO;

import stubs.backend.Backend;
import stubs.backend.Store;

/** Notifications (NOTIF-1..6) and private letters (IM-1..11). */
public class MessageJobsTest extends JobTestBase {
    private SessionResponse alice;
    private String bob;
    private String bobToken;
    private String topic;

    @Before
    public void twoMembers() throws Exception {
        alice = signIn("13800000001", "secret1", "alice");
        Backend.createSpace("chess", "Chess club", "Openings", alice.id, null);
        bob = Backend.createUser("13800000002", "secret2", "bob");
        Backend.joinSpace("chess", bob, null);
        bobToken = Backend.tokenFor(bob);
        String board = Backend.createBoard("chess", "General", "Anything");
        topic = Backend.createTopic("chess", board, alice.id, "Openings", "<p>Which one?</p>");
        SpaceController.getInstance().setSpace(space("chess", "Chess club"));
    }

    /** Bob acts through the hub API (form-encoded), as his own app would. */
    private String asBob(String method, String path, String... params) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(Backend.baseUrl() + "/hub/api/v1/chess/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "token " + bobToken);
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(params[i], "UTF-8")).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        if (params.length > 0) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        assertTrue(method + " " + path + " -> " + status + " " + body, status < 400);
        return body;
    }

    /** The letters between alice and bob, as bob's app fetches them. */
    private String bobsLetters() {
        try {
            return asBob("GET", "conversations/D" + alice.id + "/messages");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Bob sends alice text letters. */
    private void bobWrites(String... texts) throws IOException {
        for (String text : texts) {
            asBob("POST", "conversations/D" + alice.id + "/messages", "media_type", "text", "text", text, "unique_id", text);
        }
    }

    /** Bob uploads a media object to the letters' OSS bucket and sends it. */
    private void bobSendsMedia(String type, String key, byte[] data, String... metadata) throws IOException {
        Backend.putOssObject("morespace-message", "chess/" + key, data);
        List<String> params = new ArrayList<>(Arrays.asList("media_type", type, "attachment[key]", key, "unique_id", key));
        for (int i = 0; i < metadata.length; i += 2) {
            params.add("attachment[metadata][" + metadata[i] + "]");
            params.add(metadata[i + 1]);
        }
        asBob("POST", "conversations/D" + alice.id + "/messages", params.toArray(new String[0]));
    }

    /** The media objects the stand-in's OSS holds for private letters in the space. */
    private static List<String> ossMessageKeys() {
        synchronized (Backend.LOCK) {
            List<String> keys = new ArrayList<>();
            for (String k : Backend.store().ossObjects.keySet()) {
                if (k.startsWith("morespace-message/chess/")) keys.add(k.substring("morespace-message/chess/".length()));
            }
            return keys;
        }
    }

    /** A real JPEG of the given size in the app's cache dir, as the gallery would hand one over. */
    private static File jpeg(int width, int height) throws IOException {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery" + width + ".jpg");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    /** What a finished swipe does: the layout calls its listener. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** The view with this id in the list, its row scrolled into view. */
    private static View inList(RecyclerView list, int id) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idleFor(100);
            View v = list.findViewHolderForAdapterPosition(i).itemView.findViewById(id);
            if (v != null) return v;
        }
        throw new AssertionError("not in the list: " + list.getResources().getResourceEntryName(id));
    }

    /** Home's Messages tab, its first notification row tapped (or the given view in it): the screen it opens. */
    private Activity openNotification(String rowText, int viewId) {
        HomeActivity home = start(HomeActivity.class);
        home.findViewById(R.id.notify).performClick();
        waitFor("notification row", () -> visibleTexts(home).contains(rowText));
        RecyclerView list = (RecyclerView) home.getCurrentFragment().getView().findViewById(R.id.fragment_notification_rv);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        (viewId == 0 ? row : row.findViewById(viewId)).performClick();
        return startNext(home);
    }

    /** The reply menu's "reply" for a row of the list. */
    private static void replyTo(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popupwindow_reply).performClick();
    }

    /** Home after its start-up sync, on the Chat sub-tab of Messages: its list. */
    /** Opens bob's conversation from the Chat tab once its letters are synced. */
    private Activity openChat(HomeActivity home, int letters) {
        RecyclerView list = chatTab(home);
        waitFor("history synced", () -> MessageDatabase.getMessages("D" + bob, null).size() == letters);
        waitFor("conversation row", () -> list.getAdapter().getItemCount() == 1);
        idle();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        return startNext(home);
    }

    private RecyclerView chatTab(HomeActivity home) {
        waitFor("letters synced", () -> MessageDatabase.getLastTsAll() != 0);
        home.findViewById(R.id.notify).performClick();
        settle();
        ((ViewPager) home.findViewById(R.id.message_viewPager)).setCurrentItem(1);
        idle();
        return (RecyclerView) ((MessageFragment) home.getCurrentFragment()).getView().findViewById(R.id.sr)
                .findViewById(R.id.fragment_notification_rv);
    }

    /** Home, once its start has opened the IM: the socket subscribed to alice's channel. */
    private HomeActivity imOpen() {
        HomeActivity home = start(HomeActivity.class);
        waitFor("subscribed", () -> Backend.faye().subscriptionsOf(alice.id).values().stream().anyMatch(s -> !s.isEmpty()));
        return home;
    }

    /** Bob as a profile or a conversation row hands him over in "intent_user". */
    private User bobUser() {
        User u = new User();
        u.id = bob;
        u.username = "bob";
        u.avatar = new AvatarResponse();
        u.avatar.url = Backend.baseUrl() + "/uploads/none.png";
        return u;
    }

    /** The chat with bob, opened as his profile's message button opens it. */
    private PrivateLetterActivity chatWithBob() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivateLetterActivity.class);
        intent.putExtra("intent_user", bobUser());
        PrivateLetterActivity chat = start(PrivateLetterActivity.class, intent);
        // Robolectric leaves the window's visibility at GONE; a shown window tells its views it is
        // VISIBLE, which the recording chronometer needs to tick
        chat.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        return chat;
    }

    /** Holds the mic button for the given time, the microphone writing the recorder's file meanwhile. */
    private void holdMic(PrivateLetterActivity chat, long millis) throws Exception {
        chat.findViewById(R.id.private_letter_mic_and_keyboard).performClick();
        View mic = chat.findViewById(R.id.tv_send_mic);
        assertEquals(View.VISIBLE, mic.getVisibility());
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Field recorder = PrivateLetterActivity.class.getDeclaredField("recorder");
        recorder.setAccessible(true);
        Files.write(new File(((AudioRecorder) recorder.get(chat)).getFilePath()).toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        idleFor(millis);
        mic.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** NOTIF-1, NOTIF-2: the Messages tab has Notifications / Chat sub-tabs and a dot for bob's unread letter; the first lists the merged notifications. */
    @Test
    public void messagesTabListsNotifications() throws Exception {
        asBob("POST", "topics/" + topic + "/replies", "body", "Sicilian");
        asBob("POST", "topics/" + topic + "/replies", "body", "French");
        asBob("POST", "topics/" + topic + "/reactions", "reaction", "thumbsup");
        bobWrites("See my replies");
        HomeActivity home = start(HomeActivity.class);
        waitFor("letters synced", () -> MessageDatabase.getLastTsAll() != 0);
        home.findViewById(R.id.notify).performClick();
        settle();
        assertTrue(home.getCurrentFragment() instanceof MessageFragment);
        TabLayout tabs = (TabLayout) home.findViewById(R.id.toolbar_tabLayout);
        assertEquals("Notifications", tabs.getTabAt(0).getText());
        assertEquals("Chat", tabs.getTabAt(1).getText());
        assertEquals(View.VISIBLE, home.findViewById(R.id.message_dot).getVisibility());
        waitFor("notification rows", () -> visibleTexts(home).contains("1 reactions to your topic"));
        List<String> texts = visibleTexts(home);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("2 replies to your topic", "bob : French", "bob : Sicilian")));
        synchronized (Backend.LOCK) {
            assertEquals(Store.ts(Backend.store().needSpace("chess").notifications.get(2).createdUs), UserPreferences.getInstance().getNotifyTs());
        }
    }

    /** NOTIF-2: a first page that merges into fewer than 10 rows loads the next page after its last notification. */
    @Test
    public void notificationsLoadOnUntilTenRows() throws Exception {
        for (int i = 1; i <= 32; i++) {
            asBob("POST", "topics/" + topic + "/replies", "body", "Move " + i);
        }
        HomeActivity home = start(HomeActivity.class);
        home.findViewById(R.id.notify).performClick();
        waitFor("second page", () -> visibleTexts(home).contains("2 replies to your topic"));
        assertTrue(visibleTexts(home).contains("30 replies to your topic"));
    }

    /** NOTIF-3: a reply notification lists the replies; "reply" on one opens the reply screen, the menu the topic. */
    @Test
    public void openReplyNotification() throws Exception {
        asBob("POST", "topics/" + topic + "/replies", "body", "Sicilian");
        Activity detail = openNotification("bob : Sicilian", 0);
        assertTrue(detail instanceof InformDetailActivity);
        settle();
        List<String> texts = visibleTexts(detail);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Replies", "bob", "Sicilian")));
        replyTo((RecyclerView) detail.findViewById(R.id.inform_list), 0);
        waitFor("reply screen", () -> Shadows.shadowOf(detail).peekNextStartedActivity() != null);
        assertEquals(ReviewReplyActivity.class.getName(), Shadows.shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        ((SoleToolbar) detail.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_view_topic, 0);
        Intent next = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(TopicDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(topic, next.getStringExtra("intent_topic_id"));
    }

    /** NOTIF-3, NOTIF-4: a reply to alice's reply shows both; "reply" on bob's prefills @bob and sends a child reply. */
    @Test
    public void quickReplyFromNotification() throws Exception {
        String mine = Backend.createReply("chess", topic, alice.id, "I play e4", null);
        asBob("POST", "topics/" + topic + "/replies", "body", "Try d4", "parent_id", mine);
        Activity detail = openNotification("bob : Try d4", 0);
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.inform_list);
        waitFor("parent and child", () -> list.getAdapter().getItemCount() == 2);
        settle();
        assertTrue(visibleTexts(detail).containsAll(Arrays.asList("I play e4", "Try d4")));
        replyTo(list, 1);
        EditText input = (EditText) detail.findViewById(R.id.inform_input_reply);
        assertEquals("@bob ", input.getText().toString());
        input.append("thanks");
        detail.findViewById(R.id.inform_input_reply_send).performClick();
        waitFor("sent", () -> list.getAdapter().getItemCount() == 3);
        idle();
        assertEquals("Success", lastToast());
        synchronized (Backend.LOCK) {
            Store.Space sp = Backend.store().needSpace("chess");
            Store.Reply sent = null;
            for (Store.Reply x : sp.replies.values()) {
                if (x.userId.equals(alice.id) && x.parentId != null) sent = x;
            }
            assertEquals(mine, sent.parentId);
            assertTrue(sent.body, sent.body.contains(bob) && sent.body.endsWith("thanks"));
            // bob hears of it: he is mentioned in the new child reply
            assertEquals("mentioned_in_child_reply", sp.notifications.get(sp.notifications.size() - 1).kind);
        }
        // the parent row opens the topic
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.inform_item_inform_content_layout).performClick();
        Intent next = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(TopicDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(topic, next.getStringExtra("intent_topic_id"));
    }

    /** NOTIF-4: without an @mention the quick reply is refused. */
    @Test
    public void quickReplyNeedsMention() throws Exception {
        String mine = Backend.createReply("chess", topic, alice.id, "I play e4", null);
        asBob("POST", "topics/" + topic + "/replies", "body", "Try d4", "parent_id", mine);
        Activity detail = openNotification("bob : Try d4", 0);
        ((EditText) detail.findViewById(R.id.inform_input_reply)).setText("thanks");
        detail.findViewById(R.id.inform_input_reply_send).performClick();
        idle();
        assertEquals(detail.getString(R.string.reply_null_at), lastToast());
        settle();
        synchronized (Backend.LOCK) {
            for (Store.Reply x : Backend.store().needSpace("chess").replies.values()) {
                assertTrue(x.body, !x.body.contains("thanks"));
            }
        }
    }

    /** NOTIF-5: a reaction notification lists who reacted; its content area opens the topic. */
    @Test
    public void reactionNotification() throws Exception {
        asBob("POST", "topics/" + topic + "/reactions", "reaction", "joy");
        Activity detail = openNotification("1 reactions to your topic", 0);
        assertTrue(detail instanceof InformDetailActivity);
        settle();
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.inform_list);
        View reactor = list.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(visibleTexts(detail).contains("bob："));
        assertEquals(View.VISIBLE, reactor.findViewById(R.id.inform_reacted_emoji_joy).getVisibility());
        Activity topicScreen = openNotification("1 reactions to your topic", R.id.inform_item_inform_content_layout);
        assertTrue(topicScreen instanceof TopicDetailActivity);
        assertEquals(topic, topicScreen.getIntent().getStringExtra("intent_topic_id"));
    }

    /** NOTIF-6: a sync finds a notification newer than the last one seen and shows the badge; the list clears it. */
    @Test
    public void backgroundCheckShowsBadge() throws Exception {
        asBob("POST", "topics/" + topic + "/replies", "body", "Sicilian");
        HomeActivity home = start(HomeActivity.class);
        home.findViewById(R.id.notify).performClick();
        waitFor("seen", () -> UserPreferences.getInstance().getNotifyTs() != null);
        View messages = home.getCurrentFragment().getView();
        View badge = home.findViewById(R.id.iv_noti_tag);
        assertEquals(View.GONE, badge.getVisibility());
        asBob("POST", "topics/" + topic + "/replies", "body", "French");
        pull((SwipeRefreshLayout) messages.findViewById(R.id.sr));
        waitFor("badge", () -> badge.getVisibility() == View.VISIBLE);
        pull((SwipeRefreshLayout) messages.findViewById(R.id.fragment_notification_sr));
        waitFor("listed", () -> visibleTexts(home).contains("bob : French"));
        // the list clears the badge through the app's asynchronous event bus
        waitFor("badge cleared", () -> badge.getVisibility() == View.GONE);
    }

    /** IM-1: the Chat tab lists bob's conversation with its last letter and unread count; the row opens it. */
    @Test
    public void conversationList() throws Exception {
        bobWrites("Hi alice", "Are you there?");
        HomeActivity home = start(HomeActivity.class);
        RecyclerView list = chatTab(home);
        waitFor("conversation row", () -> list.getAdapter().getItemCount() == 1);
        idle();
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("bob", ((TextView) row.findViewById(R.id.chat_item_name)).getText().toString());
        assertEquals("Are you there?", ((TextView) row.findViewById(R.id.chat_item_content)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.chat_item_unread_count)).getText().toString());
        waitFor("history synced", () -> MessageDatabase.getMessages("D" + bob, null).size() == 2);
        row.performClick();
        Activity chat = startNext(home);
        assertTrue(chat instanceof PrivateLetterActivity);
        assertTrue(visibleTexts(chat).containsAll(Arrays.asList("bob", "Hi alice", "Are you there?")));
    }

    /** IM-2: a location letter, which has no bubble, does not stop the chat from showing the others. */
    @Test
    public void chatWithLocationLetter() throws Exception {
        bobSendsMedia("location", "here.json", new byte[]{'{', '}'});
        bobWrites("Found it?");
        Activity chat = openChat(start(HomeActivity.class), 2);
        assertTrue(visibleTexts(chat).contains("Found it?"));
    }

    /** IM-2: a chat opened from the list shows the synced letters; pulling down loads older ones, locally, then from the server. */
    @Test
    public void chatHistoryLoads() throws Exception {
        for (int i = 1; i <= 20; i++) bobWrites("Letter " + i);
        PrivateLetterActivity chat = (PrivateLetterActivity) openChat(start(HomeActivity.class), 15);
        RecyclerView letters = (RecyclerView) chat.findViewById(R.id.fragment_private_letter_rv);
        assertEquals(15, letters.getAdapter().getItemCount());
        pull((SwipeRefreshLayout) chat.findViewById(R.id.sr));
        idleFor(250);
        assertEquals(16, letters.getAdapter().getItemCount());
        pull((SwipeRefreshLayout) chat.findViewById(R.id.sr));
        // the stored page is shown 250 ms after it is read
        waitFor("older, from the server", () -> {
            idleFor(50);
            return letters.getAdapter().getItemCount() == 20;
        });
        letters.scrollToPosition(19);
        idleFor(100);
        assertTrue(visibleTexts(chat).contains("Letter 1"));
    }

    /** IM-3: a text goes out as an optimistic bubble, is stored by the server for bob and the bubble settles. */
    @Test
    public void sendTextMessage() throws Exception {
        PrivateLetterActivity chat = chatWithBob();
        EditText edit = (EditText) chat.findViewById(R.id.private_letter_reply_edit);
        edit.setText("Hello bob");
        chat.findViewById(R.id.private_letter_reply_send_icon).performClick();
        idle();
        assertTrue(visibleTexts(chat).contains("Hello bob"));
        waitFor("sent", () -> chat.findViewById(R.id.pl_default_loading).getVisibility() == View.GONE);
        assertEquals("", edit.getText().toString());
        assertTrue(bobsLetters().contains("Hello bob"));
    }

    /** IM-3: text typed while the last letter is still going out stays in the box when the send answers. */
    @Test
    public void draftSurvivesSendAnswer() throws Exception {
        PrivateLetterActivity chat = chatWithBob();
        EditText edit = (EditText) chat.findViewById(R.id.private_letter_reply_edit);
        edit.setText("Hello bob");
        chat.findViewById(R.id.private_letter_reply_send_icon).performClick();
        edit.setText("And one more");
        waitFor("sent", () -> chat.findViewById(R.id.pl_default_loading).getVisibility() == View.GONE);
        assertTrue(bobsLetters().contains("Hello bob"));
        assertEquals("And one more", edit.getText().toString());
    }

    /** IM-4: a picked photo is compressed into 800x800, uploaded to OSS and sent as an image letter. */
    @Test
    public void sendImage() throws Exception {
        PrivateLetterActivity chat = chatWithBob();
        chat.findViewById(R.id.private_letter_reply_attachment_icon).performClick();
        chat.findViewById(R.id.layout_pick_photo).performClick();
        Intent pick = Shadows.shadowOf(chat).getNextStartedActivityForResult().intent;
        Intent picked = new Intent().putExtra("intent_img_list_select", new ArrayList<>(Arrays.asList(jpeg(1000, 600).getPath())));
        Shadows.shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, picked);
        waitFor("image letter", () -> bobsLetters().contains("\"image\""));
        String history = bobsLetters();
        assertTrue(history, history.contains("{\"height\":\"480\",\"width\":\"800\"}"));
        assertEquals(1, ossMessageKeys().size());
        assertTrue(history, history.contains(ossMessageKeys().get(0)));
    }

    /** IM-5: holding the mic for 3 s records a voice letter that is uploaded and sent with its duration. */
    @Test
    public void sendVoiceMessage() throws Exception {
        PrivateLetterActivity chat = chatWithBob();
        holdMic(chat, 3500);
        waitFor("audio letter", () -> bobsLetters().contains("\"duration\":\"3\""));
        assertTrue(visibleTexts(chat).contains("3''"));
    }

    /** IM-5: a recording shorter than a second is refused. */
    @Test
    public void shortVoiceMessageRefused() throws Exception {
        PrivateLetterActivity chat = chatWithBob();
        holdMic(chat, 300);
        idle();
        assertEquals(chat.getString(R.string.time_to_short), lastToast());
        settle();
        assertTrue(bobsLetters().contains("\"messages\":[]"));
    }

    /** IM-6: a video held for 1.5 s on the camera is confirmed and sent with its thumbnail. */
    @Test
    public void recordAndSendVideo() throws Exception {
        PrivateLetterActivity chat = chatWithBob();
        chat.findViewById(R.id.private_letter_reply_attachment_icon).performClick();
        chat.findViewById(R.id.layout_take_photo_video).performClick();
        Intent take = Shadows.shadowOf(chat).getNextStartedActivityForResult().intent;
        ActivityController<TakeVideoActivity> c = Robolectric.buildActivity(TakeVideoActivity.class, take).setup();
        TakeVideoActivity video = c.get();
        Field recorderField = TakeVideoActivity.class.getDeclaredField("recorder");
        recorderField.setAccessible(true);
        String path = ((AudioRecorder) recorderField.get(video)).getOutputPath();
        View press = video.findViewById(R.id.main_press_control);
        press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // what the camera records, and the frame the thumbnail is taken from
        Files.write(new File(path).toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        ShadowMediaMetadataRetriever.addFrame(path, 1, Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888));
        idleFor(1500);
        press.dispatchTouchEvent(MotionEvent.obtain(0, 1500, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        video.findViewById(R.id.view_send).findViewById(R.id.select_layout).performClick();
        assertTrue(video.isFinishing());
        Shadows.shadowOf(chat).receiveResult(take, Shadows.shadowOf(video).getResultCode(), Shadows.shadowOf(video).getResultIntent());
        waitFor("video letter", () -> bobsLetters().contains("\"video\""));
        String key = new File(path).getName();
        assertTrue(ossMessageKeys().containsAll(Arrays.asList(key, key.replace(".mp4", ".jpg"))));
    }

    /** IM-6: a video picked from the gallery is compressed (LIB-1) and sent with its thumbnail. */
    @Test
    public void pickAndSendVideo() throws Exception {
        PrivateLetterActivity chat = chatWithBob();
        chat.findViewById(R.id.private_letter_reply_attachment_icon).performClick();
        chat.findViewById(R.id.layout_take_photo_video).performClick();
        Intent take = Shadows.shadowOf(chat).getNextStartedActivityForResult().intent;
        TakeVideoActivity video = Robolectric.buildActivity(TakeVideoActivity.class, take).setup().get();
        video.findViewById(R.id.btn_select).performClick();
        Intent gallery = Shadows.shadowOf(video).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "holiday.mp4");
        Files.write(picked.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        Shadows.shadowOf(video).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Field fileField = TakeVideoActivity.class.getDeclaredField("videoFile");
        fileField.setAccessible(true);
        String path = ((File) fileField.get(video)).getPath();
        ShadowMediaMetadataRetriever.addFrame(path, 1, Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888));
        waitFor("compressed", video::isFinishing);
        assertEquals(picked.length(), new File(path).length());
        Shadows.shadowOf(chat).receiveResult(take, Shadows.shadowOf(video).getResultCode(), Shadows.shadowOf(video).getResultIntent());
        String key = new File(path).getName();
        waitFor("video letter", () -> bobsLetters().contains(key));
        assertTrue(ossMessageKeys().containsAll(Arrays.asList(key, key.replace(".mp4", ".jpg"))));
    }

    /** IM-7: a text that failed to go out (no network) is sent again from its resend button. */
    @Test
    public void resendFailedMessage() throws Exception {
        PrivateLetterActivity chat = chatWithBob();
        EditText edit = (EditText) chat.findViewById(R.id.private_letter_reply_edit);
        edit.setText("Are you there?");
        offline(() -> {
            chat.findViewById(R.id.private_letter_reply_send_icon).performClick();
            waitFor("failed", () -> chat.findViewById(R.id.pl_default_resend) != null
                    && chat.findViewById(R.id.pl_default_resend).getVisibility() == View.VISIBLE);
        });
        chat.findViewById(R.id.pl_default_resend).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("resent", () -> bobsLetters().contains("Are you there?"));
        waitFor("settled", () -> chat.findViewById(R.id.pl_default_loading).getVisibility() != View.VISIBLE);
        assertEquals(View.GONE, chat.findViewById(R.id.pl_default_resend).getVisibility());
    }

    /** IM-10 with IM-8: pushed image, voice and video letters are downloaded; tapping them views or plays them. */
    @Test
    public void receivedMediaPlaysAndShows() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        File dir = FileUtils.getMessagesDir();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(dir, "v1.m4a").getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        imOpen();
        PrivateLetterActivity chat = chatWithBob();
        bobSendsMedia("image", "p1.jpg", Files.readAllBytes(jpeg(300, 200).toPath()), "height", "200", "width", "300");
        bobSendsMedia("audio", "v1.m4a", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}, "duration", "4");
        Backend.putOssObject("morespace-message", "chess/c1.jpg", Files.readAllBytes(jpeg(480, 640).toPath()));
        bobSendsMedia("video", "c1.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}, "height", "640", "width", "480");
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.fragment_private_letter_rv);
        waitFor("three letters", () -> list.getAdapter().getItemCount() == 3);
        assertTrue(new File(dir, "p1.jpg").exists() && new File(dir, "c1.jpg").exists() && new File(dir, "c1.mp4").exists());

        // voice: plays in place
        ((View) inList(list, R.id.pl_out_audio).getParent()).performClick();
        idle();
        assertTrue(players.get(players.size() - 1).isPlaying());
        // image: opens the viewer on the downloaded file
        inList(list, R.id.pl_out_image).performClick();
        Activity image = startNext(chat);
        assertTrue(image instanceof PrivateLetterImageActivity);
        assertNotNull(((ImageView) image.findViewById(R.id.iv_pl_image)).getDrawable());
        // video: plays the downloaded .mp4
        inList(list, R.id.pl_video_thumb_image).performClick();
        Activity player = startNext(chat);
        assertTrue(player instanceof PrivateLetterVideoActivity);
        VideoView videoView = (VideoView) player.findViewById(R.id.video_view);
        assertEquals(View.VISIBLE, videoView.getVisibility());
        assertEquals("file://" + new File(dir, "c1.mp4").getPath(), Shadows.shadowOf(videoView).getVideoURIString());
    }

    /** IM-8: an original image whose download breaks off is not kept as the image, the spinner stops and an error is shown. */
    @Test
    public void brokenImageDownloadNotKept() throws Exception {
        String link;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            link = "http://127.0.0.1:" + server.getLocalPort() + "/p1.jpg";
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    for (int seen = 0; seen < 4; ) seen = in.read() == "\r\n\r\n".charAt(seen) ? seen + 1 : 0;
                    // a chunk of 4096 bytes announced, 100 sent, then the connection drops
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1000\r\n".getBytes(StandardCharsets.US_ASCII));
                    s.getOutputStream().write(new byte[100]);
                } catch (IOException ignored) {
                }
            }).start();
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivateLetterImageActivity.class).putExtra("intent_original_img_path", link);
            Activity image = start(PrivateLetterImageActivity.class, intent);
            idleFor(250);
            waitFor("error", () -> image.getString(R.string.error_unknown).equals(lastToast()));
            assertEquals(View.GONE, image.findViewById(R.id.loading).getVisibility());
        }
        assertFalse(new File(FileUtils.getImagesDir(), Md5Util.md5(link) + ".jpg").exists());
    }

    /** IM-9: leaving a chat marks it read: the unread count goes and the server learns up to which letter. */
    @Test
    public void leavingChatMarksRead() throws Exception {
        bobWrites("Hi alice", "Are you there?");
        HomeActivity home = start(HomeActivity.class);
        RecyclerView list = chatTab(home);
        waitFor("conversation row", () -> list.getAdapter().getItemCount() == 1);
        idle();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity chat = startNext(home);
        chat.onBackPressed();
        long newest;
        synchronized (Backend.LOCK) {
            List<Store.Message> sent = Backend.store().needSpace("chess").messages;
            newest = sent.get(sent.size() - 1).createdUs;
        }
        waitFor("read on the server", () -> {
            synchronized (Backend.LOCK) {
                return Backend.store().needSpace("chess").readUs.getOrDefault(alice.id + "|" + bob, 0L) > newest;
            }
        });
        idle();
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chat_item_unread_count).getVisibility());
    }

    /** IM-10: with the IM open, a letter bob sends arrives over Faye in the open chat and marks the Messages tab. */
    @Test
    public void letterArrivesOverFaye() throws Exception {
        HomeActivity home = imOpen();
        PrivateLetterActivity chat = chatWithBob();
        bobWrites("Hi alice");
        waitFor("pushed letter", () -> visibleTexts(chat).contains("Hi alice"));
        // the tab badge event reaches home through the app's event bus threads
        waitFor("tab badge", () -> home.findViewById(R.id.iv_noti_tag).getVisibility() == View.VISIBLE);
    }

    /** IM-11: letters sent while the socket was down arrive with the next sync (the Chat tab's pull). */
    @Test
    public void syncFetchesOfflineLetters() throws Exception {
        bobWrites("Hi alice");
        HomeActivity home = start(HomeActivity.class);
        RecyclerView list = chatTab(home);
        waitFor("conversation row", () -> list.getAdapter().getItemCount() == 1);
        Backend.dropFayeConnections();
        bobWrites("Still there?", "Call me");
        pull((SwipeRefreshLayout) ((MessageFragment) home.getCurrentFragment()).getView().findViewById(R.id.sr));
        waitFor("offline letters", () -> visibleTexts(home).contains("Call me"));
        assertTrue(visibleTexts(home).contains("3"));
        assertEquals(3, MessageDatabase.getMessages("D" + bob, null).size());
    }
}
