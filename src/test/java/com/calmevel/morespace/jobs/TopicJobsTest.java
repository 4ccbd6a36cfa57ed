/*
 * Robolectric tests for the home feeds, the topic detail screen (replies, mentions, images,
 * reactions, links) and the in-app browser, run against the in-process stub backend. Each test
 * seeds data through Backend calls and opens activities with the intents the app itself builds. It
 * then polls with waitFor or idleFor until the UI shows the data, and checks both the visible text
 * and the stub store. The @Before method signs in a member and creates the space and board that
 * every test uses. Most topic tests go through openTopic, which opens home before the detail
 * screen, and every direct store read holds Backend.LOCK.
 */
package com.calmevel.morespace.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calmevel.morespace.JobTestBase;
import com.calmevel.morespace.controller.HomeActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.ui.fragment.board.BoardContentActivity;
import com.calmevel.morespace.ui.fragment.home.ReviewReplyActivity;
import com.calmevel.morespace.ui.fragment.home.TopicDetailActivity;
import com.calmevel.morespace.ui.fragment.home.TopicLoadImageActivity;
import com.calmevel.morespace.ui.fragment.home.TopicsContentActivity;
import com.calmevel.morespace.ui.fragment.me.MyProfileActivity;
import com.calmevel.morespace.ui.function.mention.AtChooseActivity;
import com.calmevel.morespace.ui.function.web.WebViewActivity;
import com.calmevel.morespace.util.FileUtils;
import com.calmevel.morespace.util.Md5Util;
import com.calmevel.morespace.views.MoreWebView;
import com.calmevel.morespace.views.banner.BannerView;
import com.werb.pickphotoview.PickPhotoActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import stubs.backend.Backend;
import stubs.backend.Store;

/** HOME-1..5, TOPIC-1..11, WEB-1..2: home feeds, topic detail and replies, in-app web pages. */
public class TopicJobsTest extends JobTestBase {

    /** A 1x1 PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    /**
     * Backend id of the signed-in user, resolved from the sign-in phone so replies and mentions
     * can name that user.
     */
    private String me;
    /**
     * Id of the second user, who owns the space and writes every topic made through topic().
     */
    private String bob;
    /**
     * Id of the only board in the space; topic() files every topic under it and the board banners
     * point to it.
     */
    private String board;

    /**
     * Signs in first, then builds a space owned by the other user and has the signed-in user join
     * it, so home has a space with one board.
     */
    @Before
    public void space() {
        signIn("13900000005", "secret5", "alice");
        me = Backend.userIdByPhone("13900000005");
        bob = Backend.createUser("13900000006", "secret6", "bob");
        Backend.createSpace("chess", "Chess club", "Openings", bob, null);
        Backend.joinSpace("chess", me, null);
        board = Backend.createBoard("chess", "General", "Anything");
    }

    /**
     * Creates a topic by the space owner in the shared board and returns its id; the body is
     * passed as HTML, and the render tests read it back in that form.
     */
    private String topic(String title, String body) {
        return Backend.createTopic("chess", board, bob, title, body);
    }

    /** Home in the space "chess", as the landing screen opens it. */
    private ActivityController<HomeActivity> home() {
        // The intent_space extra is the one the landing screen supplies; settle() runs before
        // returning so the first feed loads have finished when a test looks at the lists.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
        intent.putExtra("intent_space", space("chess", "Chess club"));
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        settle();
        return c;
    }

    /** Opens home (space, roles), then the topic as a topic row opens it. */
    private TopicDetailActivity openTopic(String topicId) {
        home();
        // The home controller is dropped and only the detail activity is returned.
        TopicDetailActivity detail = openTopicScreen(topicId);
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.topic_detail_rv);
        // The detail list keeps header, body and footer at positions 0 to 2, so a fourth item
        // means the reply section has arrived, either a reply floor or the empty-replies row.
        waitFor("topic and replies", () -> list.getAdapter().getItemCount() > 3);
        return detail;
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for positions that are not laid out, so
        // the list scrolls there and idles 50 ms first; the assert turns a remaining null into a
        // failure that names the position.
        list.scrollToPosition(position);
        idleFor(50);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /** A drag to the end of the list, as the user pulls up for more. */
    private static void scrollToEnd(RecyclerView list) {
        // 100000 pixels is far past the content of any list these tests build, so one call reaches
        // the bottom; the 600 ms idle gives the load-more request time to go out.
        list.scrollBy(0, 100000);
        idleFor(600);
    }

    private static void pullToRefresh(SwipeRefreshLayout layout) {
        // The layout is marked as refreshing before the shared helper runs, so the spinner state
        // matches what a real pull would leave.
        layout.setRefreshing(true);
        StartJobsTest.pullToRefresh(layout);
    }

    /** Like waitFor, but lets the main looper's clock run too (delayed posts). */
    private static void waitAdvancing(String what, java.util.function.BooleanSupplier condition) {
        // Each poll first runs 50 ms of looper time, so a condition that only becomes true after a
        // delayed post can still be reached.
        waitFor(what, () -> {
            idleFor(50);
            return condition.getAsBoolean();
        });
    }

    /** The texts of the visible TextViews under a view. */
    private static List<String> textsIn(View v) {
        List<String> out = new ArrayList<>();
        // Walks the tree depth first; a view that is not VISIBLE is cut off together with all its
        // children, so a GONE container hides every label inside it, and empty texts are skipped.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(textsIn(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    private static String text(Activity activity, int id) {
        // A missing id or a view that is not a TextView fails with an exception rather than an
        // assertion message.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void clickSpan(TextView view, String covered) {
        // Fires the first ClickableSpan whose covered text equals the string exactly, as a tap
        // would. A partial overlap does not count, and no match fails with the whole text in the
        // message.
        Spanned text = (Spanned) view.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(covered)) {
                span.onClick(view);
                return;
            }
        }
        throw new AssertionError("no link on " + covered + " in " + text);
    }

    private static Intent nextFromApp() {
        // Reads the starts recorded on the application instead of on an activity. The tests use it
        // after span clicks, the image bridge and the share-link redirect.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String replyBodies(String topicId) {
        // Flattens the topic's replies in store iteration order. A child reply is prefixed with
        // its parent id in brackets, a floor gets no prefix, and each entry ends with "|". For
        // example, child "Why c5?" under floor f gives "(f)Why c5?|", and an empty string means
        // the topic has no replies.
        StringBuilder sb = new StringBuilder();
        synchronized (Backend.LOCK) {
            for (Store.Reply r : Backend.store().needSpace("chess").replies.values()) {
                if (r.topicId.equals(topicId)) sb.append(r.parentId == null ? "" : "(" + r.parentId + ")").append(r.body).append('|');
            }
        }
        return sb.toString();
    }

    // ---- home feeds ----

    /** HOME-1: the recommended tab shows the banner carousel above the recommended topics; autoplay pauses with the screen. */
    @Test
    public void recommendedFeedWithBannerCarousel() {
        String sicilian = topic("Sicilian defence", "<p>1.e4 c5</p>");
        topic("French defence", "<p>1.e4 e6</p>");
        // Only the first topic is flagged recommended, so the feed must show it and leave the
        // second out.
        Backend.setRecommended("chess", sicilian, true);
        Backend.createBanner("chess", "Open day", "Topic", sicilian, null);
        Backend.createBanner("chess", "Tournament", "Board", board, null);
        ActivityController<HomeActivity> c = home();
        HomeActivity home = c.get();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.rv_recommend);
        // Two items: the banner carousel row plus the single recommended topic.
        waitFor("banners and recommended topics", () -> list.getAdapter().getItemCount() == 2);
        List<String> texts = textsIn(list);
        // The carousel opens on "Tournament", the banner created last.
        assertTrue(texts.toString(), texts.contains("Tournament"));
        assertTrue(texts.toString(), texts.contains("Sicilian defence"));
        assertFalse(texts.toString(), texts.contains("French defence"));

        // After 3000 ms of looper time, autoplay has moved on to the other banner.
        idleFor(3000);
        assertTrue(textsIn(list).toString(), textsIn(list).contains("Open day"));
        // While paused, the same 3000 ms must not move the carousel; after resume it moves again,
        // and with two banners the next page is "Tournament" again.
        c.pause();
        idleFor(3000);
        assertTrue(textsIn(list).contains("Open day"));
        c.resume();
        idleFor(3000);
        assertTrue(textsIn(list).contains("Tournament"));
    }

    /** HOME-2: the latest tab pages ten topics at a time; a newer topic than the last seen shows the dot on the tab. */
    @Test
    public void latestTopicsPagedWithNewTopicsDot() {
        // Twelve topics against a page size of ten give a full first page and a two-item second
        // page: 10 rows, then 12 after scrolling.
        for (int i = 1; i <= 12; i++) topic("Topic " + i, "<p>Body " + i + "</p>");
        HomeActivity home = home().get();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.rv_new);
        waitFor("first page", () -> list.getAdapter().getItemCount() == 10);
        View dot = home.findViewById(R.id.message_dot);
        waitFor("new topics dot", () -> dot.getVisibility() == View.VISIBLE);

        ViewPager pager = (ViewPager) home.findViewById(R.id.tab_slider_view_page);
        // Page 1 of the tab pager is the latest tab; showing it must hide the dot at once.
        pager.setCurrentItem(1);
        idle();
        assertEquals(View.GONE, dot.getVisibility());
        scrollToEnd(list);
        waitFor("second page", () -> list.getAdapter().getItemCount() == 12);

        // The test switches back to tab 0 before adding a newer topic, so the refresh brings in a
        // topic past the last one seen and the dot returns. The refresh also replaces both pages
        // with one, so the count drops from 12 to 10.
        pager.setCurrentItem(0);
        topic("Fresh topic", "<p>New</p>");
        pullToRefresh((SwipeRefreshLayout) home.findViewById(R.id.sr_new));
        waitFor("refreshed first page and dot", () -> list.getAdapter().getItemCount() == 10 && dot.getVisibility() == View.VISIBLE);
    }

    /** HOME-3: a banner opens a topic, a board, a topic by its share link, or a web page. */
    @Test
    public void bannersOpenTheirTargets() {
        String sicilian = topic("Sicilian defence", "<p>1.e4 c5</p>");
        HomeActivity home = home().get();
        // These banners are created after home has loaded, so only the pull to refresh on the
        // recommended list brings them in.
        Backend.createBanner("chess", "Web", "WebPage", null, Backend.baseUrl() + "/help");
        // This share-host post link is typed as a web page, yet the test expects it to open the
        // topic screen rather than the browser.
        Backend.createBanner("chess", "Shared", "WebPage", null, NetworkConstants.getInstance().getShareHost() + "/post/" + sicilian);
        Backend.createBanner("chess", "Board", "Board", board, null);
        Backend.createBanner("chess", "Topic", "Topic", sicilian, null);
        pullToRefresh((SwipeRefreshLayout) home.findViewById(R.id.sr_recommend));
        settle();
        BannerView banner = (BannerView) home.findViewById(R.id.banner);
        ViewPager pager = (ViewPager) banner.getChildAt(0);

        // Pages run in reverse creation order: page 0 is the Topic banner made last, and page 3 is
        // the Web banner made first.
        Intent topic = clickBanner(home, pager, 0);
        assertEquals(TopicDetailActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals(sicilian, topic.getStringExtra("intent_topic_id"));
        Intent boardPage = clickBanner(home, pager, 1);
        assertEquals(BoardContentActivity.class.getName(), boardPage.getComponent().getClassName());
        assertEquals(board, boardPage.getStringExtra("intent_board_id"));
        Intent shared = clickBanner(home, pager, 2);
        assertEquals(TopicDetailActivity.class.getName(), shared.getComponent().getClassName());
        assertEquals(sicilian, shared.getStringExtra("intent_topic_id"));
        Intent web = clickBanner(home, pager, 3);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(Backend.baseUrl() + "/help", web.getStringExtra("intent_web_url"));
    }

    private static Intent clickBanner(Activity home, ViewPager pager, int page) {
        // The jump has no animation, so after idle the scroll offset is final and the shown page
        // is the child whose left edge equals the pager's horizontal scroll.
        pager.setCurrentItem(page, false);
        idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getScrollX()) {
                child.performClick();
                idle();
                // Returns the start recorded on the home activity; if no child lines up with the
                // scroll offset, the loop ends in an AssertionError.
                return Shadows.shadowOf(home).getNextStartedActivity();
            }
        }
        throw new AssertionError("no page " + page);
    }

    /** HOME-4: a topic row opens the topic and is marked read (grey dot). */
    @Test
    public void topicRowOpensTopicAndMarksItRead() {
        String sicilian = topic("Sicilian defence", "<p>1.e4 c5</p>");
        HomeActivity home = home().get();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.rv_new);
        waitFor("latest topics", () -> list.getAdapter().getItemCount() == 1);
        View row = row(list, 0);
        View dot = row.findViewById(R.id.topic_item_view_read);
        // The red dot drawable marks the row as unread before it is opened.
        assertEquals(R.drawable.shape_dot_red, Shadows.shadowOf(dot.getBackground()).getCreatedFromResId());
        row.performClick();
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(TopicDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(sicilian, next.getStringExtra("intent_topic_id"));
        // The toolbar title passed on is the board name, under the extra key exactly as spelled.
        assertEquals("General", next.getStringExtra("intent_toolbar_titile"));
        // The row is looked up again inside the poll because rebinding may give back a different
        // item view.
        waitFor("grey read dot", () -> R.drawable.shape_dot_gary
                == Shadows.shadowOf(row(list, 0).findViewById(R.id.topic_item_view_read).getBackground()).getCreatedFromResId());
    }

    /** HOME-5: popular discussed topics, most replied first. */
    @Test
    public void popularTopicsMostRepliedFirst() {
        topic("Quiet", "<p>q</p>");
        String busy = topic("Busy", "<p>b</p>");
        String some = topic("Some", "<p>s</p>");
        // Reply counts are Busy 2, Some 1 and Quiet 0, which sets the expected order.
        Backend.createReply("chess", busy, me, "one", null);
        Backend.createReply("chess", busy, me, "two", null);
        Backend.createReply("chess", some, me, "three", null);
        home();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopicsContentActivity.class);
        intent.putExtra("intent_toolbar_titile", "Popular");
        intent.putExtra("intent_board_id", "0");
        TopicsContentActivity popular = start(TopicsContentActivity.class, intent);
        // Quiet has the fewest replies and so comes last; once it is visible, the whole list has
        // loaded.
        waitFor("popular topics", () -> visibleTexts(popular).contains("Quiet"));
        List<String> texts = visibleTexts(popular);
        assertTrue(texts.toString(), texts.contains("Popular"));
        assertTrue(texts.toString(), texts.indexOf("Busy") < texts.indexOf("Some"));
        assertTrue(texts.toString(), texts.indexOf("Some") < texts.indexOf("Quiet"));
    }

    // ---- topic detail ----

    /** TOPIC-1: the topic shows header, body and footer; the placeholder goes once the body has rendered. */
    @Test
    public void topicDetailShowsHeaderBodyFooter() {
        String sicilian = topic("Sicilian defence", "<p>1.e4 c5</p>");
        TopicDetailActivity detail = openTopic(sicilian);
        List<String> texts = visibleTexts(detail);
        assertTrue(texts.toString(), texts.contains("bob"));
        assertTrue(texts.toString(), texts.contains("General"));
        assertTrue(texts.toString(), texts.contains("Sicilian defence"));
        // The single open done by openTopic is the only view, so the counter reads 1.
        assertTrue(texts.toString(), texts.contains("1 views"));
        // With no replies, the empty-replies text fills the reply section.
        assertTrue(texts.toString(), texts.contains(detail.getString(R.string.reply_empty)));
        View placeholder = detail.findViewById(R.id.placeholader);
        assertEquals(View.VISIBLE, placeholder.getVisibility());

        MoreWebView body = (MoreWebView) detail.findViewById(R.id.topic_detail_body_body);
        // The shadow WebView never renders, so progress 100 is sent straight to the chrome client.
        // The placeholder goes away on a later looper turn, hence waitAdvancing.
        Shadows.shadowOf((WebView) body).getWebChromeClient().onProgressChanged(body, 100);
        waitAdvancing("placeholder removed", () -> placeholder.getVisibility() == View.GONE);
    }

    /** TOPIC-1: a topic that is gone shows the not-found panel. */
    @Test
    public void missingTopicShowsNotFound() {
        // Home is opened first as in openTopic, but the detail screen is then started directly
        // with an id the backend does not have.
        home();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopicDetailActivity.class);
        intent.putExtra("intent_topic_id", "nosuchtopic");
        TopicDetailActivity detail = start(TopicDetailActivity.class, intent);
        waitFor("not found", () -> detail.findViewById(R.id.page_null_layout).getVisibility() == View.VISIBLE);
        assertEquals(detail.getString(R.string.page_not_found), lastToast());
        // A not-found result must also clear the loading placeholder.
        assertEquals(View.GONE, detail.findViewById(R.id.placeholader).getVisibility());
    }

    /** WEB-2: the body is rendered in the template, mentions as names, with the image bridge. */
    @Test
    public void topicBodyRenderedInTemplate() {
        // The body holds the mention markup "@[id:name]", which the template must render as plain
        // "@alice".
        String sicilian = topic("Sicilian defence", "<p>Ask @[" + me + ":alice] about 1.e4 c5</p>");
        TopicDetailActivity detail = openTopic(sicilian);
        MoreWebView body = (MoreWebView) detail.findViewById(R.id.topic_detail_body_body);
        ShadowWebView web = Shadows.shadowOf((WebView) body);
        // Reads the HTML the screen passed to loadDataWithBaseURL, which is the template after
        // substitution.
        String html = web.getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<p>Ask @alice about 1.e4 c5</p>"));
        assertTrue(html, html.contains("window.handler.clickImg"));
        // The template's body token must have been replaced, not left in the page.
        assertFalse(html, html.contains("#MoreSpaceTopicBody#"));
        // The page's image script calls window.handler, so the bridge must be registered under
        // that name with JavaScript on.
        assertNotNull(web.getJavascriptInterface("handler"));
        assertTrue(body.getSettings().getJavaScriptEnabled());
    }

    /** TOPIC-2: replies come ten at a time, with up to two child replies and a count row under each floor. */
    @Test
    public void repliesPaged() {
        String sicilian = topic("Sicilian defence", "<p>1.e4 c5</p>");
        String first = Backend.createReply("chess", sicilian, bob, "Reply 1", null);
        // Three children under the first floor; only two are shown inline, and the rest show as a
        // count.
        for (int i = 1; i <= 3; i++) Backend.createReply("chess", sicilian, me, "Child " + i, first);
        // Floors 2 to 12 make twelve floors in all.
        for (int i = 2; i <= 12; i++) Backend.createReply("chess", sicilian, bob, "Reply " + i, null);
        TopicDetailActivity detail = openTopic(sicilian);
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.topic_detail_rv);
        // Three fixed rows plus the first ten floors make 13; child replies add no rows of their
        // own.
        assertEquals(13, list.getAdapter().getItemCount());
        View floor = row(list, 3);
        List<String> texts = textsIn(floor);
        assertTrue(texts.toString(), texts.contains("Reply 1"));
        assertTrue(texts.toString(), texts.contains("alice: Child 1"));
        assertTrue(texts.toString(), texts.contains("alice: Child 2"));
        assertFalse(texts.toString(), texts.contains("alice: Child 3"));
        assertTrue(texts.toString(), texts.contains("3 replies"));
        // The first floor is numbered 1.
        assertEquals("1", ((TextView) floor.findViewById(R.id.inform_comment_floor_no)).getText().toString());

        scrollToEnd(list);
        // After the second page the list holds 3 + 12 = 15 rows, so the last row, index 14, is
        // Reply 12.
        waitFor("second page of replies", () -> list.getAdapter().getItemCount() == 15);
        assertTrue(textsIn(row(list, 14)).contains("Reply 12"));
    }

    /** TOPIC-3, TOPIC-7: a reply with an @mention picked from the topic's repliers. */
    @Test
    public void replyWithMention() {
        String sicilian = topic("Sicilian defence", "<p>1.e4 c5</p>");
        Backend.createReply("chess", sicilian, bob, "Any questions?", null);
        TopicDetailActivity detail = openTopic(sicilian);
        EditText input = (EditText) detail.findViewById(R.id.publish_reply);
        input.requestFocus();
        // A trailing "@" typed into the focused box starts the mention picker.
        input.setText("Thanks @");
        AtChooseActivity picker = (AtChooseActivity) startNext(detail);
        assertNotNull(picker);
        RecyclerView users = (RecyclerView) picker.findViewById(R.id.search_list);
        // The picker lists the topic's repliers, and bob's is the only reply.
        waitFor("repliers", () -> users.getAdapter().getItemCount() == 1);
        row(users, 0).performClick();
        idle();
        assertTrue(picker.isFinishing());
        // Picking finishes the picker, and its result puts "@bob " into the box with a trailing
        // space.
        waitFor("mention inserted", () -> input.getText().toString().equals("Thanks @bob "));

        detail.findViewById(R.id.publish_reply_send).performClick();
        waitFor("reply posted", () -> detail.getString(R.string.success).equals(lastToast()));
        // The stored body carries the mention markup, with two spaces before it as the test
        // asserts.
        assertTrue(replyBodies(sicilian), replyBodies(sicilian).contains("Thanks  @[" + bob + ":bob] |"));
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.topic_detail_rv);
        // Three fixed rows, bob's earlier floor and the new one make 5.
        waitFor("reply shown", () -> list.getAdapter().getItemCount() == 5);
        assertEquals("Thanks  @bob", text(row(list, 4), R.id.inform_comment_content).trim());
        // The box is cleared after a successful send.
        assertEquals("", input.getText().toString());
    }

    /** TOPIC-3: sending an empty reply box is refused. */
    @Test
    public void emptyReplyRefused() {
        String sicilian = topic("Sicilian defence", "<p>1.e4 c5</p>");
        TopicDetailActivity detail = openTopic(sicilian);
        detail.findViewById(R.id.publish_reply).requestFocus();
        detail.findViewById(R.id.publish_reply_send).performClick();
        idle();
        assertEquals(detail.getString(R.string.input_null), lastToast());
        // settle lets any request that might have gone out complete, so an empty replyBodies shows
        // that nothing was stored.
        settle();
        assertEquals("", replyBodies(sicilian));
    }

    /** TOPIC-7: typing a name in the picker searches the space's users. */
    @Test
    public void mentionPickerSearchesUsers() {
        String sicilian = topic("Sicilian defence", "<p>1.e4 c5</p>");
        // A third user joins who has not replied, so only the search can surface her.
        Backend.joinSpace("chess", Backend.createUser("13900000007", "secret7", "carol"), null);
        home();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AtChooseActivity.class);
        // The picker is started on its own with a tag extra and the topic id instead of from the
        // reply box.
        intent.putExtra("intent_at_tag", 4119);
        intent.putExtra("intent_topic_id", sicilian);
        AtChooseActivity picker = start(AtChooseActivity.class, intent);
        ((EditText) picker.findViewById(R.id.search_edit)).setText("car");
        // Gives the typed "car" 400 ms of looper time before the results are checked.
        idleFor(400);
        RecyclerView users = (RecyclerView) picker.findViewById(R.id.search_list);
        // Only one user in the space matches "car".
        waitFor("search results", () -> users.getAdapter().getItemCount() == 1);
        assertTrue(visibleTexts(picker).contains("carol"));
    }

    /** TOPIC-7: backspace at the end of "@bob why c5 " keeps the words typed after the mention. */
    @Test
    public void backspaceKeepsWordsAfterMention() {
        TopicDetailActivity detail = openTopic(topic("Sicilian defence", "<p>1.e4 c5</p>"));
        EditText input = (EditText) detail.findViewById(R.id.publish_reply);
        input.setText("@bob why c5 ");
        // A single delete key press at the end; the check only requires the words after the
        // mention to survive, not an exact result.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertTrue(input.getText().toString(), input.getText().toString().startsWith("@bob why c5"));
    }

    /** TOPIC-4: a reply with a picked image: uploaded to OSS, then posted with the attachment. */
    @Test
    public void replyWithImage() throws Exception {
        String sicilian = topic("Sicilian defence", "<p>1.e4 c5</p>");
        TopicDetailActivity detail = openTopic(sicilian);
        // The picked image is a real file in the cache dir, so the upload has bytes to send.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "board.png");
        java.nio.file.Files.write(picked.toPath(), PNG);

        // The image button starts the photo picker for a result, recorded with the request code
        // asserted below.
        detail.findViewById(R.id.publish_reply_image).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = Shadows.shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(21793, pick.requestCode);
        // The picker's gallery reads the "media" provider. This provider answers every query with
        // one row holding the picked file's path, so the gallery holds exactly that image.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor gallery = new MatrixCursor(projection);
                gallery.addRow(new Object[]{picked.getPath()});
                return gallery;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        PickPhotoActivity picker = Robolectric.buildActivity(PickPhotoActivity.class, pick.intent).setup().get();
        // The gallery list is reached by position in the picker's layout: the second child of the
        // content view's first child.
        ListView gallery = (ListView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        // Tapping item 0 picks the only image, and the picker finishes.
        gallery.performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are passed back to the detail screen, which then
        // shows the image preview.
        Shadows.shadowOf(detail).receiveResult(pick.intent, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.image_layout).getVisibility());

        detail.findViewById(R.id.publish_reply_send).performClick();
        waitFor("image reply posted", () -> detail.getString(R.string.success).equals(lastToast()));
        String url;
        synchronized (Backend.LOCK) {
            // The topic had no replies before, so the first reply in the store is the one just
            // posted.
            Store.Reply reply = Backend.store().needSpace("chess").replies.values().iterator().next();
            url = reply.attachment.get("url").getAsString();
        }
        // The object key is everything after ".com/", e.g. ".../chess/images/a.png" gives
        // "chess/images/a.png". That key must exist in the stub bucket, showing the upload
        // happened.
        String key = url.substring(url.indexOf(".com/") + 5);
        assertTrue(url, url.startsWith("https://morespace-topic.oss-cn-hangzhou.aliyuncs.com/chess/images/"));
        assertNotNull(Backend.ossObject("morespace-topic", key));
    }

    /** TOPIC-5: the quick-reply button of a floor replies to it inline. */
    @Test
    public void replyToReplyInline() {
        String sicilian = topic("Sicilian defence", "<p>1.e4 c5</p>");
        String floor = Backend.createReply("chess", sicilian, bob, "Any questions?", null);
        TopicDetailActivity detail = openTopic(sicilian);
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.topic_detail_rv);
        // Row 3 is the only floor; its quick-reply button makes it the reply target, shown with
        // the floor author's name.
        row(list, 3).findViewById(R.id.quick_reply_layout).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.reply_layout).getVisibility());
        assertEquals("bob", text(detail, R.id.reply_user_name));
        ((EditText) detail.findViewById(R.id.publish_reply)).setText("Why c5?");
        detail.findViewById(R.id.publish_reply_send).performClick();
        waitFor("child reply posted", () -> detail.getString(R.string.success).equals(lastToast()));
        // The new reply is stored with the floor as its parent.
        assertTrue(replyBodies(sicilian), replyBodies(sicilian).contains("(" + floor + ")Why c5?|"));
        RecyclerView rows = (RecyclerView) detail.findViewById(R.id.topic_detail_rv);
        // The child shows inline on the floor as "name: text".
        assertTrue(textsIn(row(rows, 3)).contains("alice: Why c5?"));
    }

    /** TOPIC-6: a floor's thread opens from its reply count and takes a reply. */
    @Test
    public void replyThread() {
        String sicilian = topic("Sicilian defence", "<p>1.e4 c5</p>");
        String floor = Backend.createReply("chess", sicilian, bob, "Any questions?", null);
        for (int i = 1; i <= 3; i++) Backend.createReply("chess", sicilian, bob, "Child " + i, floor);
        TopicDetailActivity detail = openTopic(sicilian);
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.topic_detail_rv);
        // With three children the container holds two inline replies and then the count row, so
        // child 2 is the count that opens the thread.
        ViewGroup children = (ViewGroup) row(list, 3).findViewById(R.id.inform_comment_reply_container);
        children.getChildAt(2).performClick();
        ReviewReplyActivity thread = (ReviewReplyActivity) startNext(detail);
        RecyclerView replies = (RecyclerView) thread.findViewById(R.id.reply_list);
        // Four rows with Child 3 at index 3, so the three children follow one leading row.
        waitFor("child replies", () -> replies.getAdapter().getItemCount() == 4);
        // The thread names the floor it belongs to, here floor 1.
        assertTrue(visibleTexts(thread).contains(thread.getString(R.string.floor, "1")));
        assertTrue(textsIn(row(replies, 3)).contains("Child 3"));

        ((EditText) thread.findViewById(R.id.review_reply_edit)).setText("Me too");
        thread.findViewById(R.id.publish_reply_send).performClick();
        // Posting in the thread adds a fifth row, index 4.
        waitFor("thread reply posted", () -> replies.getAdapter().getItemCount() == 5);
        assertTrue(textsIn(row(replies, 4)).contains("Me too"));
        // A thread reply is stored as a child of the floor, like a quick reply.
        assertTrue(replyBodies(sicilian), replyBodies(sicilian).contains("(" + floor + ")Me too|"));
        assertEquals(thread.getString(R.string.success), lastToast());
    }

    /** TOPIC-8: a reaction is added, shown highlighted and counted, and taken back. */
    @Test
    public void reactToTopic() {
        String sicilian = topic("Sicilian defence", "<p>1.e4 c5</p>");
        TopicDetailActivity detail = openTopic(sicilian);
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.topic_detail_rv);
        View thumbsUp = row(list, 2).findViewById(R.id.topic_detail_footer_emoji_thumbup);
        // No background means the reaction is not highlighted.
        assertNull(thumbsUp.getBackground());
        thumbsUp.performClick();
        // The footer switches to a count once a reaction exists.
        waitFor("reaction added", () -> visibleTexts(detail).contains("1 reactions"));
        assertNotNull(row(list, 2).findViewById(R.id.topic_detail_footer_emoji_thumbup).getBackground());
        synchronized (Backend.LOCK) {
            // The store records the signed-in user under the thumbsup reaction.
            assertTrue(Store.needTopic(Backend.store().needSpace("chess"), sicilian).reactions.get("thumbsup").contains(me));
        }

        // The row is fetched again because the footer is rebound after the change.
        row(list, 2).findViewById(R.id.topic_detail_footer_emoji_thumbup).performClick();
        // With no reactions left, the footer goes back to the how-this-topic prompt.
        waitFor("reaction removed", () -> visibleTexts(detail).contains(detail.getString(R.string.how_this_topic)));
        assertNull(row(list, 2).findViewById(R.id.topic_detail_footer_emoji_thumbup).getBackground());
        synchronized (Backend.LOCK) {
            assertTrue(Store.needTopic(Backend.store().needSpace("chess"), sicilian).reactions.get("thumbsup").isEmpty());
        }
    }

    /** TOPIC-9: the reply menu copies the reply's text. */
    @Test
    public void copyReplyText() {
        String sicilian = topic("Sicilian defence", "<p>1.e4 c5</p>");
        Backend.createReply("chess", sicilian, bob, "Play the Najdorf", null);
        TopicDetailActivity detail = openTopic(sicilian);
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.topic_detail_rv);
        // Tapping a floor opens the reply menu as a dialog.
        row(list, 3).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popupwindow_copy).performClick();
        idle();
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Play the Najdorf", clipboard.getText().toString());
        assertEquals(detail.getString(R.string.copy_success), lastToast());
        // Copying also dismisses the menu dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** TOPIC-10: tapping a body image opens it full-screen; it is downloaded into the images dir and can be saved. */
    @Test
    public void topicImageFullScreen() throws Exception {
        // The stub bucket holds the image under the key in the URL, so the full-screen download
        // finds it.
        Backend.putOssObject("morespace-topic", "chess/images/board.jpg", PNG);
        String url = "http://morespace-topic.oss-cn-hangzhou.aliyuncs.com/chess/images/board.jpg";
        String sicilian = topic("Sicilian defence", "<p><img src=\"" + url + "\"></p>");
        TopicDetailActivity detail = openTopic(sicilian);
        ShadowWebView web = Shadows.shadowOf((WebView) detail.findViewById(R.id.topic_detail_body_body));
        Object bridge = web.getJavascriptInterface("handler");
        // The bridge method is found by its declared signature of three Strings and made
        // accessible, then called with the URL and two size strings, as the page script would call
        // it.
        Method clickImg = bridge.getClass().getDeclaredMethod("clickImg", String.class, String.class, String.class);
        clickImg.setAccessible(true);
        clickImg.invoke(bridge, url, "300", "200");
        Intent next = nextFromApp();
        assertEquals(TopicLoadImageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getStringExtra("intent_img_click"));

        TopicLoadImageActivity image = start(TopicLoadImageActivity.class, next);
        // The downloaded file is named by the MD5 of the URL plus ".jpg" in the images dir.
        File saved = new File(FileUtils.getImagesDir(), Md5Util.md5(url) + ".jpg");
        // The test takes the first broadcast on the application as the sign that the download has
        // finished.
        waitFor("image downloaded", () -> !Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        // The saved bytes must equal the uploaded ones exactly.
        assertTrue(java.util.Arrays.equals(PNG, java.nio.file.Files.readAllBytes(saved.toPath())));
        image.findViewById(R.id.save_img).performClick();
        idle();
        // The save toast names the images directory.
        assertEquals(image.getString(R.string.save_img, FileUtils.getImagesDir()), lastToast());
        // Tapping the picture closes the full-screen screen.
        image.findViewById(R.id.picture).performClick();
        assertTrue(image.isFinishing());
    }

    /** TOPIC-11: links and @mentions in a reply, and links in the body, open their pages. */
    @Test
    public void linksAndMentionsInContent() {
        String sicilian = topic("Sicilian defence", "<p>1.e4 c5</p>");
        Backend.createReply("chess", sicilian, bob, "Ask @[" + me + ":alice] or see www.example.com/najdorf", null);
        TopicDetailActivity detail = openTopic(sicilian);
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.topic_detail_rv);
        TextView content = (TextView) row(list, 3).findViewById(R.id.inform_comment_content);
        // The mention markup displays as "@alice", and the link keeps its text without a scheme.
        assertEquals("Ask @alice or see www.example.com/najdorf", content.getText().toString());

        clickSpan(content, "www.example.com/najdorf");
        Intent web = nextFromApp();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://www.example.com/najdorf", web.getStringExtra("intent_web_url"));
        clickSpan(content, "@alice");
        Intent profile = nextFromApp();
        assertEquals(MyProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile is opened by user name, not by id.
        assertEquals("alice", profile.getStringExtra("intent_userName"));

        WebView body = (WebView) detail.findViewById(R.id.topic_detail_body_body);
        String post = NetworkConstants.getInstance().getShareHost() + "/post/" + sicilian;
        // A share-host post link is handled in the app: the client returns true and opens the
        // topic screen.
        assertTrue(Shadows.shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, post));
        Intent topic = nextFromApp();
        assertEquals(TopicDetailActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals(sicilian, topic.getStringExtra("intent_topic_id"));
        // Any other URL opens the browser, started from the detail activity.
        Shadows.shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, Backend.baseUrl() + "/help");
        Intent page = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(Backend.baseUrl() + "/help", page.getStringExtra("intent_web_url"));
    }

    // ---- web ----

    /** WEB-1: the in-app browser loads the page, shows its title and progress, goes back in history and closes. */
    @Test
    public void inAppBrowser() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        intent.putExtra("intent_toolbar_titile", "Help");
        intent.putExtra("intent_web_url", Backend.baseUrl() + "/help");
        WebViewActivity browser = start(WebViewActivity.class, intent);
        WebView web = (WebView) browser.findViewById(R.id.url_web);
        ShadowWebView shadow = Shadows.shadowOf(web);
        // The page URL from the intent is loaded as soon as the screen starts.
        assertEquals(Backend.baseUrl() + "/help", shadow.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        View progress = browser.findViewById(R.id.pb_progress);
        // The progress bar follows the client's page start and finish callbacks, which the test
        // calls by hand.
        shadow.getWebViewClient().onPageStarted(web, Backend.baseUrl() + "/help", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The page title received replaces the "Help" title from the intent.
        shadow.getWebChromeClient().onReceivedTitle(web, "Help page");
        shadow.getWebViewClient().onPageFinished(web, Backend.baseUrl() + "/help");
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(visibleTexts(browser).contains("Help page"));

        Toolbar toolbar = (Toolbar) browser.findViewById(R.id.toolbar);
        // With history available, clicking the toolbar's image buttons must go back once instead
        // of closing.
        shadow.setCanGoBack(true);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(browser.isFinishing());
        // The close menu action finishes the browser even though there is history.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_close_page, 0));
        assertTrue(browser.isFinishing());
    }
}
