/*
 * Shows one parent reply with its child replies and lets the user post a new child reply
 * containing @mentions. onCreate reads the topic, the parent reply and a from-notification flag
 * from the intent, builds the views, places the parent reply at row 0 and loads the first batch of
 * children. Paging is cursor-based: loadReplies asks for replies after lastReplyId. publishReply
 * rewrites the mentions recorded in mentionedUsers before sending, then appends the result through
 * addReply. Rows are typed by each Replies object's typeClass through a custom resolver, and
 * event-bus subscribers handle mention picks and reply deletions.
 */
package com.calmevel.morespace.ui.fragment.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.adapter2.InformCommentDelegate;
import com.calmevel.morespace.adapter2.ParentReplyDelegate;
import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.adapter3.MoreTypeHelper;
import com.calmevel.morespace.adapter3.OnLoadMoreListener;
import com.calmevel.morespace.typeresolver.BaseClassResolver;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.InvitationHelper;
import com.calmevel.morespace.util.ListUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.PublishReplyRequest;
import com.calmevel.morespace.network.request.ReviewReplyRequest;
import com.calmevel.morespace.network.response.PublishReplyResponse;
import com.calmevel.morespace.network.response.RepliesResponse;
import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.network.response.UserRolesResponse;
import com.calmevel.morespace.network.response.model.Footer;
import com.calmevel.morespace.network.response.model.Replies;
import com.calmevel.morespace.network.response.model.Topic;
import com.calmevel.morespace.ui.function.mention.AtChooseActivity;
import com.calmevel.morespace.ui.function.mention.MentionUser;
import com.calmevel.morespace.ui.function.topicoperation.DeleteReplyEvent;
import com.calmevel.morespace.ui.function.topicoperation.TopicOperations;
import com.calmevel.morespace.views.KoalaSwipeRefreshLayout;
import com.calmevel.morespace.views.MyTextView;
import com.calmevel.morespace.views.ReplyMenuDialog;
import com.calmevel.morespace.views.SoleToolbar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReviewReplyActivity extends BaseActivity {


    private KoalaSwipeRefreshLayout refreshLayout;
    /**
     * Starts false. loadReplies sets it from meta.more, and resetChildReplies sets it to true
     * before a reload.
     */
    private boolean hasMore;
    private MoreAdapter adapter;
    private RecyclerView recyclerView;
    private MyTextView sendTextView;
    private List<Object> items;
    private Replies parentReply;
    /**
     * Text to send, kept in step by the text watcher: blank input stores "", anything else stores
     * the full text.
     */
    private String replyBody;
    private Topic topic;
    /**
     * When true, the toolbar menu that opens the topic is not installed, and a successful publish
     * also posts a RepliesEvent.
     */
    private boolean fromNotification;
    private ReplyMenuDialog replyMenu;
    private EditText replyEditText;

    private Map<String, String> mentionedUsers;

    /**
     * Any menu item opens the topic's detail screen; the menu exists only when fromNotification is
     * false.
     */
    private Toolbar.OnMenuItemClickListener menuItemListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            Intent intent = new Intent();
            intent.setClass(ReviewReplyActivity.this, TopicDetailActivity.class);
            intent.putExtra("intent_topic_id", topic.id);
            startActivity(intent);
            return true;
        }
    };

    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a token the user gets the no-login toast and the invitation prompt, and
            // nothing is sent.
            if (UserPreferences.getInstance().getToken() == null) {
                ToastUtil.showResToast(R.string.no_login);
                InvitationHelper.showInvitation(ReviewReplyActivity.this);
                return;
            }

            UserRolesResponse userRolesResponse = UserPreferences.getInstance().getUserRoles();
            // Posting a reply needs the parent reply's board id to appear in the user's
            // create_reply roles.
            if (parentReply != null && !ListUtils.contains(parentReply.topic.board_id, userRolesResponse.create_reply)) {
                ToastUtil.showResToast(R.string.no_premission_to_reply);
                return;
            }

            // Blank input is ignored. publishReply sends replyBody rather than reading the edit
            // box again.
            if (!TextFormatter.isBlank(replyEditText.getText().toString())) {
                if (parentReply != null) {
                    publishReply(topic.id, parentReply.id);
                }
            }
        }
    };
    /**
     * Same footer-and-flag paging as the board list, except the next batch is keyed by lastReplyId
     * instead of a page number.
     */
    private OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {

        @Override
        public void onLoadMore(View view) {
            if (!loading) {
                loading = true;

                if (items.size() > 0 && !(items.get(items.size() - 1) instanceof Footer)) {
                    Footer footer = new Footer();
                    appendItems(footer);
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

            }
        }

        @Override
        public boolean canLoadMore() {
            return hasMore;
        }

        @Override
        public void onLoadFinished(View view) {

            // After the delay it loads the replies that come after lastReplyId under the parent
            // reply.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadReplies(lastReplyId, parentReply.id);
                }
            }, 500);
        }
    };

    private TextWatcher replyTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit that leaves the text ending in "@" opens the user picker, tagged 4120.
            // mentionListener accepts only picks carrying that tag.
            if (s.toString().endsWith("@")) {
                Intent intent = new Intent();
                intent.setClass(ReviewReplyActivity.this, AtChooseActivity.class);
                intent.putExtra("intent_at_tag", 4120);
                intent.putExtra("intent_topic_id", topic.id);
                startActivity(intent);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The send label turns gray for blank text and the focus color otherwise.
            if (TextFormatter.isBlank(s.toString())) {
                replyBody = "";
                sendTextView.setTextColor(getResources().getColor(R.color.gray));
            } else {
                replyBody = s.toString();
                sendTextView.setTextColor(getResources().getColor(R.color.focus));
            }
        }
    };

    View.OnClickListener childReplyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only clicks tagged with type 0 open the reply menu; other click types do nothing
            // here.
            int replyClickType = (int) v.getTag(R.id.icc_rv_reply_click_type);
            if (replyClickType == 0) {
                Replies replies = (Replies) v.getTag(R.id.icc_tag_commit_reply);
                SessionResponse sessionResponse = UserPreferences.getInstance().getCurrentSession(true);
                UserRolesResponse userRolesResponse = UserPreferences.getInstance().getUserRoles();
                boolean canDestroyReply = ListUtils.contains(replies.topic.board_id, userRolesResponse.destroy_reply);
                boolean canDestroyOwnReply = ListUtils.contains(replies.topic.board_id, userRolesResponse.destroy_own_reply);

                // The menu always appears. On the user's own reply the second argument is true
                // only with destroy_own_reply rights, on anyone else's only with destroy_reply
                // rights.
                if (replies.user.id.equals(sessionResponse.id)) {
                    if (canDestroyOwnReply) {
                        replyMenu.show(replies, true);
                    } else {
                        replyMenu.show(replies, false);
                    }
                } else {
                    if (canDestroyReply) {
                        replyMenu.show(replies, true);
                    } else {
                        replyMenu.show(replies, false);
                    }
                }

            }

        }
    };

    private ReplyMenuDialog.ReplyMenuCallback replyActionListener = new ReplyMenuDialog.ReplyMenuCallback() {
        @Override
        public void onReply(Replies replies) {
            // Records the mention so publishReply can convert it, and types "@name " into the box
            // for the user.
            mentionedUsers.put(replies.user.id, replies.user.username);
            replyEditText.append("@" + replies.user.username + " ");
        }

        @Override
        public void onCopy(Replies replies) {
            TextFormatter.copyToClipboard(replies.body, ReviewReplyActivity.this);
            ToastUtil.showResToast(R.string.copy_success);
        }

        @Override
        public void onReport(Replies replies) {
            // Reporting needs a login, the same check the send button makes.
            if (UserPreferences.getInstance().getToken() == null) {
                ToastUtil.showResToast(R.string.no_login);
                InvitationHelper.showInvitation(ReviewReplyActivity.this);
                return;
            }
            TopicOperations.showReportDialog(4118, replies.id, ReviewReplyActivity.this);
        }

        @Override
        public void onDelete(Replies replies) {
            // Only asks for confirmation; the row leaves the list when topicOpListener receives a
            // DeleteReplyEvent.
            TopicOperations.confirmDeleteReply(replies.id, ReviewReplyActivity.this);
        }
    };

    View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // When delete is pressed on text that ends with a complete mention followed by a
            // space, the whole mention is removed at once.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                String commentBody = replyEditText.getText().toString();

                int lastAt = commentBody.lastIndexOf("@");
                int lastSpace = commentBody.lastIndexOf(" ");
                // The mention branch runs only when the text is non-empty, contains "@" and ends
                // with a space.
                if (lastSpace != commentBody.length() - 1 || commentBody.length() <= 0 || lastAt == -1) {
                    replyEditText.getText().delete(commentBody.length(), commentBody.length());
                } else {
                    // Example: "hi @bob " gives lastAt=3 and lastSpace=7. The substring "@bob"
                    // matches the pattern of "@" plus letters, digits, "_", "-" or CJK characters,
                    // and delete(3, 7) leaves "hi ".
                    String subString = commentBody.substring(lastAt, lastSpace);
                    Pattern p = Pattern.compile("@[\\u4e00-\\u9fa5\\w\\-]+");
                    Matcher m = p.matcher(subString);
                    if (m.matches()) {
                        replyEditText.getText().delete(lastAt, lastSpace);
                    }
                }
            }
            // Returning false lets the EditText handle the key as well, so the normal
            // one-character delete still happens after the mention is removed.
            return false;
        }
    };


    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    /**
     * Paging cursor: the id of the last child reply loaded. It is null for the first load and
     * after a refresh.
     */
    private String lastReplyId;

    Subscriber<MentionUser> mentionListener = new Subscriber<MentionUser>() {
        @Override
        public void onEvent(MentionUser event) {

            // Only picks started by this screen's "@" trigger, tagged 4120, are taken.
            if (event.position == 4120) {
                mentionedUsers.put(event.user.id, event.user.username);
                // No "@" is added here because the "@" that opened the picker is already in the
                // box.
                replyEditText.append(event.user.username + " ");
            }
        }
    };


    /**
     * floorId is the parent reply's id. replyedId is the cursor; the request asks for 10 replies
     * after it.
     */
    private void loadReplies(String replyedId, String floorId) {
        ReviewReplyRequest reviewReplyRequest = new ReviewReplyRequest(floorId);
        reviewReplyRequest.addParams("after", replyedId);
        reviewReplyRequest.addParams("count", "10");
        new RequestLogic.Builder().setTaskId("parentReply" + floorId).setRequest(reviewReplyRequest).setListener(new KoalaTaskListener<RepliesResponse>() {
            @Override
            protected void onResponse(RepliesResponse response) {
                if (response.respCode == 0) {
                    hasMore = response.meta.more;
                    // The cursor moves only when replies came back. Each one is typed
                    // "child_reply" so the resolver draws it with InformCommentDelegate.
                    if (response.replies.size() > 0) {
                        lastReplyId = response.replies.get(response.replies.size() - 1).id;
                        for (Replies replies : response.replies) {
                            replies.setTypeClass("child_reply");
                        }

                        appendItems(response.replies);
                    }
                } else {
                    // Error codes go to ErrorMessages; the list is left unchanged.
                    ErrorMessages.handleError(response.respError.code);
                }

                // Runs on every response so the footer goes away and load-more can fire again.
                loadMoreListener.removeFooters(items);
                loadMoreListener.loading = false;
                adapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
            }

        }).build().execute();

    }


    /**
     * Only an ArrayList is spread into separate rows; any other object is appended as a single row
     * before the adapter is notified.
     */
    private void appendItems(Object object) {

        if (object instanceof ArrayList) {
            items.addAll((Collection<? extends Object>) object);
        } else {
            items.add(object);
        }
        MoreTypeHelper.notifyItems(adapter, items);
    }

    private void publishReply(String topicId, String replyId) {
        for (String id : mentionedUsers.keySet()) {
            String name = mentionedUsers.get(id);
            String commentString = TextFormatter.buildMention(name, id);
            replyBody = replyBody.replace("@" + name, commentString);
        }

        PublishReplyRequest publishReplyRequest = new PublishReplyRequest(topicId);
        publishReplyRequest.addParams("body", replyBody);
        publishReplyRequest.addParams("parent_id", replyId);
        new RequestLogic.Builder().setTaskId("parentReply" + topicId).setRequest(publishReplyRequest).setListener(new KoalaTaskListener<PublishReplyResponse>() {
            @Override
            protected void onResponse(PublishReplyResponse response) {
                if (response.respCode == 0) {
                    // When opened from a notification, a copy of the new reply is also posted as a
                    // RepliesEvent.
                    if (fromNotification) {
                        EventBus.getInstance().post(new RepliesEvent(Replies.clone(response, "child_reply")));
                    }
                    ToastUtil.showResToast(R.string.success);
                    // Clearing the box fires the text watcher, which resets replyBody to "" and
                    // grays the send label.
                    replyEditText.setText("");

                    // The response is copied into a Replies typed "child_reply" so it renders like
                    // the loaded children.
                    Replies replies = Replies.clone(response, "child_reply");
                    addReply(replies);
                } else {
                    ErrorMessages.handleError(response.respError.code);
                }

            }

        }).build().execute();
    }


    private void initViews() {
        replyEditText = (EditText) findViewById(R.id.review_reply_edit);
        replyEditText.addTextChangedListener(replyTextWatcher);
        replyEditText.setOnKeyListener(keyListener);
        findViewById(R.id.publish_reply_send).setOnClickListener(sendClickListener);


        sendTextView = (MyTextView) findViewById(R.id.send_text);

        SoleToolbar toolbar = (SoleToolbar) findViewById(R.id.toolbar);
        // With no parent reply or a blank floor number the title is the generic reply string;
        // otherwise the floor number is formatted into the title.
        if (parentReply == null || TextFormatter.isBlank(parentReply.floor_no)) {
            toolbar.setTitle(R.string.reply);
        } else {
            toolbar.setTitle(String.format(MainApplication.getInstance().getString(R.string.floor), parentReply.floor_no));
        }
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (!fromNotification) {
            setToolbarMenu(toolbar, R.menu.menu_inform_detail, menuItemListener);
        }

        refreshLayout = (KoalaSwipeRefreshLayout) findViewById(R.id.activity_review_reply_refresh);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.focus));
        recyclerView = (RecyclerView) findViewById(R.id.reply_list);
        LinearLayoutManager contributionLayoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(contributionLayoutManager);
        recyclerView.addOnScrollListener(loadMoreListener);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // A copy-on-write list lets topicOpListener remove a row while looping over a snapshot of
        // the list.
        items = new CopyOnWriteArrayList<>();

        adapter = new MoreAdapter();
        adapter.registerAll();
        adapter.register(Replies.ParentReply.class, new ParentReplyDelegate(topic, backClickListener));
        adapter.register(Replies.ChildReply.class, new InformCommentDelegate(childReplyClickListener));
        // Replies rows resolve to the class stored by setTypeClass, so one model class can use the
        // parent or the child delegate; other objects, such as Footer, resolve by their own class.
        adapter.setResolver(new BaseClassResolver() {
            @Override
            public Class resolveClass(Object o) {
                return o instanceof Replies ? ((Replies) o).typeClass : o.getClass();
            }
        });
        adapter.setItems(items);
        recyclerView.setAdapter(adapter);

        // Refresh keeps the parent row, drops every child row and reloads from the start with a
        // null cursor.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                resetChildReplies();
                lastReplyId = null;
                loadReplies(lastReplyId, parentReply.id);
            }
        });
    }

    /**
     * The new reply is shown only when every page is loaded and the list has at most 15 rows.
     * Example: the parent plus 10 children with hasMore false gets the reply appended and scrolled
     * to the end; otherwise it is skipped.
     */
    public void addReply(Object object) {
        if (items.size() <= 15 && !hasMore) {
            appendItems(object);
            adapter.notifyDataSetChanged();
            recyclerView.smoothScrollToPosition(items.size() - 1);
        }
    }

    /**
     * Resets the cursor and hasMore before a reload.
     */
    public void resetChildReplies() {
        lastReplyId = null;
        hasMore = true;
        // The loop stops before index 0 so the parent reply stays. Removing from the end keeps the
        // remaining indices valid for each notifyItemRemoved.
        for (int i = items.size() - 1; i > 0; i--) {

            items.remove(i);
            adapter.notifyItemRemoved(i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mentionedUsers = new HashMap<>();
        replyMenu = new ReplyMenuDialog(this, replyActionListener);
        // The topic supplies the id for the menu, the @ picker and publishing, so later code
        // expects this extra to be present.
        topic = (Topic) getIntent().getSerializableExtra("intent_topic");
        parentReply = (Replies) getIntent().getSerializableExtra("intent_replies_id");
        fromNotification = getIntent().getBooleanExtra("intent_from_noti", false);
        setContentView(R.layout.activity_review_reply);
        initViews();
        // Runs after initViews because items and the adapter are created there. Without a parent
        // reply the list stays empty and nothing loads.
        if (parentReply != null) {
            parentReply.setTypeClass("parent_reply");
            appendItems(parentReply);
            refreshLayout.setRefreshing(true);
            loadReplies(lastReplyId, parentReply.id);
        }

        // Both subscribers stay registered until onDestroy.
        EventBus.getInstance().register(mentionListener);
        EventBus.getInstance().register(topicOpListener);
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(mentionListener);
        EventBus.getInstance().unregister(topicOpListener);
        super.onDestroy();
    }


    /**
     * Removes the first row whose reply id matches the deleted one; this can be the parent reply
     * at row 0.
     */
    Subscriber<DeleteReplyEvent> topicOpListener = new Subscriber<DeleteReplyEvent>() {
        @SuppressWarnings({"rawtypes", "unchecked"})
        @Override
        public void onEvent(DeleteReplyEvent event) {
            String replyId = event.replyId;
            for (Object object : items) {
                if (object instanceof Replies) {
                    Replies reply = (Replies) object;
                    if (reply.id.equals(replyId)) {
                        // The index comes from the live list because the loop walks a snapshot.
                        int position = items.indexOf(object);
                        items.remove(position);
                        adapter.notifyItemRemoved(position);
                        break;
                    }
                }
            }
        }
    };

}
