/*
 * Drives the topic share sheet and push handling through Robolectric activities, against a Backend
 * seeded before each test with one signed-in user, a space it owns, a board and a topic. Each
 * share test goes through share(), which opens home, opens the topic, waits for it to load, taps
 * the share bar and then one option, and checks what that channel received: the requests held by
 * WeChatApp and WeiboApp, the system chooser intent, or the clipboard. Answers from WeChat and
 * Weibo are played back by building their callback activities from intents those classes return.
 * The push tests change the user's push id in the Backend and let home refresh the session before
 * checking the LeanCloud channels. They also deliver payloads through the broadcast that push()
 * sends.
 */
package com.calmevel.morespace.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.PushService;
import com.calmevel.morespace.JobTestBase;
import com.calmevel.morespace.controller.HomeActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.hub.wxapi.WXEntryActivity;
import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.ui.fragment.home.TopicDetailActivity;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.wbapi.WBShareCallbackActivity;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.standin.WeiboApp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.standin.WeChatApp;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Set;

import stubs.backend.Backend;

/** SHARE-1..4 and PUSH-1..2: sharing a topic, LeanCloud push registration and push notifications. */
public class SharePushJobsTest extends JobTestBase {

    /**
     * Backend id of the signed-in user; the push test changes this user's push id on the server
     * side.
     */
    private String me;
    private String topicId;
    /**
     * The web link every share channel must carry, built as base URL + "/hub/spaces/chess/post/" +
     * topic id; each share test compares the channel's URL to it.
     */
    private String link;

    @Before
    public void space() {
        // Reset both share apps first, so a request left from an earlier test cannot satisfy this
        // test's checks.
        WeChatApp.reset();
        WeiboApp.reset();
        // Sign-in comes first: the user id is then looked up by the phone it registered with, and
        // the space below is created with that user as owner.
        signIn("13900000011", "secret11", "alice");
        me = Backend.userIdByPhone("13900000011");
        Backend.createSpace("chess", "Chess club", "Openings", me, null);
        String board = Backend.createBoard("chess", "General", "Anything");
        // The body is stored as HTML; the share tests expect it with the tags stripped, so
        // "<p>1.e4 c5 is sharp</p>" is shared as "1.e4 c5 is sharp".
        topicId = Backend.createTopic("chess", board, me, "Sicilian defence", "<p>1.e4 c5 is sharp</p>");
        link = Backend.baseUrl() + "/hub/spaces/chess/post/" + topicId;
    }

    /** Home in the space "chess", as the landing screen opens it. */
    private HomeActivity home() {
        // Opening home also makes "chess" the current space, which the topic screen and its share
        // link rely on.
        return openHome(space("chess", "Chess club"));
    }

    /** Opens the topic as a topic row does and taps an option of its share sheet. */
    private TopicDetailActivity share(int option) {
        // Home is opened before the topic screen so the topic screen sits over a home set on the
        // space, as it does when reached from a topic row.
        home();
        TopicDetailActivity detail = openTopicScreen(topicId);
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.topic_detail_rv);
        // More than one list item is taken as the sign that the topic has loaded; the sheet is
        // opened only after that, so the shared title and text come from the loaded topic.
        waitFor("topic", () -> list.getAdapter().getItemCount() > 1);
        detail.findViewById(R.id.share_layout).performClick();
        idle();
        // The share bar shows its options as a dialog, so the latest dialog is the sheet.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(option).performClick();
        idle();
        // Whichever option is chosen, the sheet must be gone afterwards; share() checks this for
        // every test.
        assertTrue(!sheet.isShowing());
        return detail;
    }

    /** SHARE-1: WeChat friend and moments get the topic's web page; WeChat's answers toast. */
    @Test
    public void shareToWechat() {
        // The friend option must target WeChat's session scene; the moments option further down
        // must target the timeline scene.
        share(R.id.layout_share_wx_friend);
        assertEquals("Open wx", lastToast());
        // The request that the share handed to WeChat, read back from WeChatApp.
        SendMessageToWX.Req req = (SendMessageToWX.Req) WeChatApp.pendingRequest();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals(link, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("Sicilian defence", req.message.title);
        // The description is the topic body with its HTML tags removed.
        assertEquals("1.e4 c5 is sharp", req.message.description);
        // A thumbnail must be attached; only its presence is checked, not its content.
        assertTrue(req.message.thumbData.length > 0);
        // Building WXEntryActivity with the "sent" answer plays back WeChat's callback: the
        // activity toasts the result and finishes itself.
        Activity entry = Robolectric.buildActivity(WXEntryActivity.class, WeChatApp.shareSent()).setup().get();
        assertEquals("Share success", lastToast());
        assertTrue(entry.isFinishing());

        // A second share in the same test; share() opens home and the topic again, so this request
        // is a new one, independent of the first.
        share(R.id.layout_share_wx_moment);
        req = (SendMessageToWX.Req) WeChatApp.pendingRequest();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals(link, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        // A cancelled answer must toast "Share cancel" instead of success.
        Robolectric.buildActivity(WXEntryActivity.class, WeChatApp.cancel()).setup();
        assertEquals("Share cancel", lastToast());
    }

    /** SHARE-2: Weibo gets the topic's web page and title; its answer toasts in the callback screen. */
    @Test
    public void shareToWeibo() {
        TopicDetailActivity detail = share(R.id.layout_share_wb);
        assertEquals("Open wb", lastToast());
        // The detail screen starts Weibo through an intent with WeiboApp's action; the content
        // itself is read from pendingShare().
        Intent weibo = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(WeiboApp.ACTION_WEIBO_ACTIVITY, weibo.getAction());
        SendMultiMessageToWeiboRequest post = (SendMultiMessageToWeiboRequest) WeiboApp.pendingShare();
        // Weibo's text object carries the title, while the web page object carries the link and
        // the stripped body.
        assertEquals("Sicilian defence", post.multiMessage.textObject.text);
        WebpageObject page = (WebpageObject) post.multiMessage.mediaObject;
        assertEquals(link, page.actionUrl);
        assertEquals("1.e4 c5 is sharp", page.description);

        // The answer intent Weibo would send back with status 0; the manifest must route it to the
        // callback screen before that screen is built with it.
        Intent answer = WeiboApp.shareResult(0);
        // Resolving through the package manager checks the app's declared intent filter, not just
        // the class named in the test.
        assertEquals(WBShareCallbackActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(answer, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        Activity callback = Robolectric.buildActivity(WBShareCallbackActivity.class, answer).setup().get();
        assertEquals("Share success", lastToast());
        assertTrue(callback.isFinishing());
    }

    /** SHARE-3: "more" opens the system chooser with title, app name and link as plain text. */
    @Test
    public void shareThroughSystemSheet() {
        TopicDetailActivity detail = share(R.id.layout_share_more);
        // The "more" option starts a chooser, so the send intent sits inside it as EXTRA_INTENT.
        Intent chooser = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share to", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Share", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is title + " - shared from " + app name + ": " + link, so the link reaches apps
        // that only take plain text.
        assertEquals("Sicilian defence - shared from My app name: " + link, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** SHARE-4: "copy link" puts the topic's link on the clipboard and says so. */
    @Test
    public void copyTopicLink() {
        share(R.id.layout_copy_link);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the first clip item is read; it must hold exactly the topic link.
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copy success", lastToast());
    }

    /** PUSH-1: a session with a push id subscribes its LeanCloud channel; without one it is left. */
    @Test
    public void registerAndUnregisterPush() {
        // The LeanCloud application id is set when the application is created, before any activity
        // runs.
        assertEquals("local-leancloud-app", AVOSCloud.getApplicationId()); // MainApplication.onCreate
        // The server now returns push id "push-alice" for this user; the session stored at login
        // does not have it yet.
        Backend.setPushId(me, "push-alice");
        // This home only refreshes the session from the server; the subscription is checked on the
        // next home, which reads the refreshed session.
        home(); // the login's session has no push id yet; home refreshes it from the server
        waitFor("session with push id", () -> "push-alice".equals(UserPreferences.getInstance().getSession().push_id));
        // Reopening home makes it subscribe with the push id now stored in the session.
        HomeActivity home = home();
        // The subscribed channels must be exactly the push id, nothing more.
        assertEquals(Set.of("push-alice"), PushService.getSubscribedChannels());
        // The notification entry is shown only while the session has a push id.
        assertEquals(View.VISIBLE, home.findViewById(R.id.noti_layout).getVisibility());

        // An empty push id on the server must lead to unsubscribing on the next refresh.
        Backend.setPushId(me, "");
        home();
        waitFor("session without push id", () -> UserPreferences.getInstance().getSession().push_id.isEmpty());
        home = home();
        // With an empty push id, no channel may stay subscribed.
        assertEquals(Set.of(), PushService.getSubscribedChannels());
        assertEquals(View.GONE, home.findViewById(R.id.noti_layout).getVisibility());
    }

    /** PUSH-2: a push for the current space badges at once and shows a notification titled by kind. */
    @Test
    public void pushShowsNotification() {
        HomeActivity home = home();
        ImageView badge = (ImageView) home.findViewById(R.id.iv_noti_tag);
        assertEquals(View.GONE, badge.getVisibility());
        // Type "message" with identifier "chess" targets the current space; the content is shown
        // as the notification text.
        push("{\"content\":\"bob: hi\",\"data\":{\"type\":\"message\",\"identifier\":\"chess\"}}");
        // the badge event reaches home through the app's event bus threads
        waitFor("badge", () -> badge.getVisibility() == View.VISIBLE);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = Shadows.shadowOf(manager);
        waitFor("notification", () -> notifications.size() == 1);
        // The notification is looked up with id -1.
        Notification shown = notifications.getNotification(-1);
        // The title comes from the payload's type: "message" gives "Private chat". The sub text is
        // the current space's name, not its identifier.
        assertEquals("Private chat", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("bob: hi", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Chess club", shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        // Tapping the notification must open home with the space carried as the "intent_space"
        // extra.
        Intent open = Shadows.shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("chess", ((Space) open.getSerializableExtra("intent_space")).identifier);

        // do-not-disturb (the settings switch) silences the next push
        manager.cancelAll();
        // The first push's notifications were cancelled just above, so a size of 0 below counts
        // only what the next push posts.
        UserPreferences.getInstance().saveDisturbMode(true);
        // Type "notification" for the same space; with do-not-disturb on it must post nothing.
        push("{\"content\":\"new reply\",\"data\":{\"type\":\"notification\",\"identifier\":\"chess\"}}");
        // Nothing should appear, so there is no condition to wait for; settle() lets pending work
        // run before the count is read.
        settle();
        assertEquals(0, notifications.size());
    }

    /** The LeanCloud SDK hands a push to the app as this in-app broadcast. */
    private static void push(String json) {
        Context app = RuntimeEnvironment.getApplication();
        // The broadcast is limited to the app's own package and carries the JSON under the SDK's
        // data key, which the app's receiver reads.
        app.sendBroadcast(new Intent("com.calmevel.hub.UPDATE_STATUS").setPackage(app.getPackageName())
                .putExtra("com.avos.avoscloud.Data", json));
        // idle() runs the receiver on the main looper before the caller checks its effects.
        idle();
    }
}
