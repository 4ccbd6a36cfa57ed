/*
 * Shows the detail of a group of notifications passed in the starting intent, laid out according
 * to the first notification's kind. For replies to a topic or mentions in a top-level reply, it
 * lists replies built from the notifications, looks up the topic id and offers a toolbar item that
 * opens the topic. For replies to a reply or mentions in a child reply, it loads the parent reply,
 * then the topic detail, and only then lists the parent followed by the child replies; it also
 * enables an input box for answering with @mentions. Reactions are listed as raw notifications.
 * The input box, the reply menu and the mention picker share mentionedUsers, parentReplyId and
 * replyContent, which sendChildReply reads when posting.
 */
package com.calmevel.morespace.ui.fragment.message;

import android.content.Intent;
import android.os.Bundle;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.adapter3.MoreTypeHelper;
import com.calmevel.morespace.adapter2.InformCommentDelegate;
import com.calmevel.morespace.adapter2.InformReactedDelegate;
import com.calmevel.morespace.adapter2.ParentReplyDelegate;
import com.calmevel.morespace.typeresolver.BaseClassResolver;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.database.TopicReadDatabase;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.ParentReplyRequest;
import com.calmevel.morespace.network.request.PublishReplyRequest;
import com.calmevel.morespace.network.request.TopicDetailRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.PublishReplyResponse;
import com.calmevel.morespace.network.response.TopicDetailResponse;
import com.calmevel.morespace.network.response.model.Notification;
import com.calmevel.morespace.network.response.model.Replies;
import com.calmevel.morespace.network.response.model.Topic;
import com.calmevel.morespace.ui.fragment.home.ReviewReplyActivity;
import com.calmevel.morespace.ui.fragment.home.TopicDetailActivity;
import com.calmevel.morespace.ui.fragment.home.TopicEvent;
import com.calmevel.morespace.ui.function.mention.AtChooseActivity;
import com.calmevel.morespace.ui.function.mention.MentionUser;
import com.calmevel.morespace.ui.function.topicoperation.TopicOperations;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.InvitationHelper;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.views.MyTextView;
import com.calmevel.morespace.views.ReplyMenuDialog;
import com.calmevel.morespace.views.SoleToolbar;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InformDetailActivity extends BaseActivity {

    private SoleToolbar toolbar;
    private ReplyMenuDialog replyHelper;
    private RecyclerView recyclerView;
    private List<Object> items;
    private MoreAdapter adapter;
    private EditText inputEditText;
    private MyTextView sendIconView;

    /**
     * Mirrors the input box: afterTextChanged sets it to the text, or to "" when the text is
     * blank.
     */
    private String replyContent;
    /**
     * Sent as parent_id for a new reply; it is set only when the user picks Reply on a listed
     * reply in the reply-to-reply kinds, and stays null until then.
     */
    private String parentReplyId;
    /**
     * Set directly in initView for the topic-reply and reaction kinds, and otherwise filled in
     * from server responses in openReplyDetail and loadParentReply.
     */
    private String topicId;
    /**
     * Copied from the first notification; it decides both the layout in initView and what the
     * Reply menu action does.
     */
    private String noticeKind;
    /**
     * Maps user id to username for each mention added through the Reply menu or the mention
     * picker; sendChildReply rewrites the text with it and clears it after a successful post.
     */
    private Map<String, String> mentionedUsers;

    /**
     * Opens the reply menu for a list row. The click type comes from one view tag and the Replies
     * object from another; only types 0 and -1 open the menu, and every other type is ignored.
     */
    private View.OnClickListener replyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int type = (int) v.getTag(R.id.icc_rv_reply_click_type);
            if (type == 0 || type == -1) {
                Replies replies = (Replies) v.getTag(R.id.icc_tag_commit_reply);
                replyHelper.show(replies, false);
            }
        }
    };

    /**
     * Sending requires at least one recorded mention; with an empty map it shows a toast and posts
     * nothing, whatever text is in the box.
     */
    View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mentionedUsers.size() == 0) {
                ToastUtil.showResToast(R.string.reply_null_at);
            } else {
                sendChildReply(topicId, parentReplyId);
            }
        }
    };

    /**
     * Every toolbar menu item opens the topic detail for the current topicId.
     */
    private Toolbar.OnMenuItemClickListener menuItemListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            Intent intent = new Intent();
            intent.setClass(InformDetailActivity.this, TopicDetailActivity.class);
            intent.putExtra("intent_topic_id", topicId);
            InformDetailActivity.this.startActivity(intent);
            return true;
        }
    };

    private ReplyMenuDialog.ReplyMenuCallback replyListener = new ReplyMenuDialog.ReplyMenuCallback() {
        @Override
        public void onReply(Replies replies) {
            switch (noticeKind) {
                case "topic_replied":
                case "mentioned_in_parent_reply":
                    openReplyDetail(replies.id, replies);
                    break;
                case "reply_replied":
                case "mentioned_in_child_reply":
                    mentionedUsers.put(replies.user.id, replies.user.username);
                    inputEditText.append("@" + replies.user.username + " ");
                    parentReplyId = replies.parent_id;
                    break;
            }
        }

        @Override
        public void onCopy(Replies replies) {
            TextFormatter.copyToClipboard(replies.body, InformDetailActivity.this);
            ToastUtil.showResToast(R.string.copy_success);
        }

        @Override
        public void onReport(Replies replies) {
            // A null token is treated as being logged out, so an invitation is shown instead of
            // the report dialog.
            if (UserPreferences.getInstance().getToken() == null) {
                ToastUtil.showResToast(R.string.no_login);
                InvitationHelper.showInvitation(InformDetailActivity.this);
            } else {
                TopicOperations.showReportDialog(4118,
                        replies.id, InformDetailActivity.this);
            }
        }

        @Override
        public void onDelete(Replies replies) {

        }
    };

    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            String sequence = charSequence.toString();
            // Runs after every change, so the mention picker opens both when "@" is typed and when
            // deleting leaves the text ending in "@", as in "hi @a" shrinking to "hi @". The 4120
            // tag is the value mentionListener checks.
            if (sequence.endsWith("@")) {
                Intent intent = new Intent();
                intent.setClass(InformDetailActivity.this, AtChooseActivity.class);
                intent.putExtra("intent_at_tag", 4120);
                intent.putExtra("intent_topic_id", topicId);
                InformDetailActivity.this.startActivity(intent);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // A blank input greys the send icon and empties replyContent; any other text uses the
            // focus color and stores the full text, spaces included.
            if (TextFormatter.isBlank(editable.toString())) {
                replyContent = "";
                sendIconView.setTextColor(getResources().getColor(R.color.gray));
            } else {
                replyContent = editable.toString();
                sendIconView.setTextColor(getResources().getColor(R.color.focus));
            }
        }
    };

    // On backspace right after "@name ", removes the whole mention
    View.OnKeyListener deleteKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int i, KeyEvent keyEvent) {
            // Only key-down backspace is handled. Returning false lets the EditText still run its
            // own backspace afterwards.
            if (i == KeyEvent.KEYCODE_DEL && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                String inputString = inputEditText.getText().toString();
                int atPosition = inputString.lastIndexOf("@");
                int endPosition = inputString.lastIndexOf(" ");

                // Does nothing unless the text ends in a space and contains "@". The empty-string
                // check matters because an empty string gives lastIndexOf -1, which equals length
                // - 1, and would otherwise pass. The first branch deletes the empty range (length,
                // length), so it removes nothing.
                if (((endPosition != inputString.length() - 1 || inputString.length() <= 0) || atPosition == -1)) {
                    inputEditText.getText().delete(inputString.length(), inputString.length());
                } else {
                    // Requires the whole text between the last "@" and the last space to be "@"
                    // followed by CJK ideographs, word characters or hyphens. For "hello @bob ",
                    // atPosition is 6 and endPosition is 10; "@bob" matches and characters 6 to 9
                    // are deleted. "@bob smith " fails because the last "@" and the last space do
                    // not enclose a single name.
                    final String pattern = "@[\\u4e00-\\u9fa5\\w\\-]+";
                    Pattern deletePat = Pattern.compile(pattern);
                    Matcher matcher = deletePat.matcher(inputString.substring(atPosition, endPosition));

                    if (matcher.matches()) {
                        inputEditText.getText().delete(atPosition, endPosition);
                    }
                }
            }
            return false;
        }
    };

    /**
     * Opens the topic stored in the clicked view's tag, passing the board name as the title, then
     * marks the topic read and posts a TopicEvent for it.
     */
    View.OnClickListener topicClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Topic topic = (Topic) view.getTag(R.id.icc_tag_topic);
            Intent intent = new Intent();
            intent.setClass(InformDetailActivity.this, TopicDetailActivity.class);
            intent.putExtra("intent_toolbar_titile", topic.board.name);
            intent.putExtra("intent_topic_id", topic.id);
            InformDetailActivity.this.startActivity(intent);

            TopicReadDatabase.markTopicRead(topic);
            EventBus.getInstance().post(new TopicEvent(topic));
        }
    };

    /**
     * Accepts only picks tagged 4120, the tag this screen passes to the picker. It appends the
     * name without "@" because the "@" that opened the picker is already in the input.
     */
    Subscriber<MentionUser> mentionListener = new Subscriber<MentionUser>() {
        @Override
        public void onEvent(MentionUser mentionUser) {
            if (mentionUser.position == 4120) {
                mentionedUsers.put(mentionUser.user.id, mentionUser.user.username);
                inputEditText.append(mentionUser.user.username + " ");
            }
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_inform_detail);
        mentionedUsers = new HashMap<>();

        String title = getIntent().getStringExtra("intent_invitation");
        // The list must hold at least one notification, because initView reads index 0; an empty
        // or missing list fails there.
        List<Notification> notifications = (List<Notification>) getIntent()
                .getSerializableExtra("intent_invitation_list");
        toolbar = (SoleToolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The menu dialog exists before initView builds the list, so reply clicks always find it.
        replyHelper = new ReplyMenuDialog(this, replyListener);

        initView(notifications);
        // Registered after the input box exists, because mentionListener appends to inputEditText.
        EventBus.getInstance().register(mentionListener);
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(mentionListener);
        super.onDestroy();
    }

    private void initView(List<Notification> notifications) {
        LinearLayout replyLayout = (LinearLayout) findViewById(R.id.inform_input_layout);
        RelativeLayout sendLayout = (RelativeLayout) findViewById(R.id.inform_input_reply_send);
        sendIconView = (MyTextView) findViewById(R.id.inform_input_reply_send_icon);
        inputEditText = (EditText) findViewById(R.id.inform_input_reply);
        inputEditText.addTextChangedListener(inputWatcher);
        inputEditText.setOnKeyListener(deleteKeyListener);
        recyclerView = (RecyclerView) findViewById(R.id.inform_list);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        items = new CopyOnWriteArrayList<>();
        adapter = new MoreAdapter();
        adapter.registerAll();
        adapter.setItems(items);
        recyclerView.setAdapter(adapter);

        // All layout decisions use only the first notification's kind; a kind not matched below
        // leaves the list empty and the input layout in its default state.
        noticeKind = notifications.get(0).kind;
        switch (notifications.get(0).kind) {
            case "topic_replied":
            case "mentioned_in_parent_reply":
                setToolbarMenu(toolbar, R.menu.menu_inform_detail, menuItemListener);
                adapter.register(Replies.class, new InformCommentDelegate(replyClickListener));
                topicId = notifications.get(0).content.topic.id;
                // Called with null replies only to learn the topic id from the response; no screen
                // opens, and a failure is not reported.
                openReplyDetail(notifications.get(0).content.reply.id, null);
                replyLayout.setVisibility(View.GONE);
                appendItems(convertToReplies(notifications));
                break;

            case "reply_replied":
            case "mentioned_in_child_reply":
                final Replies parentReply = notifications.get(0).content.parent_reply;
                // Only the id of this embedded parent reply is used afterwards; the parent that is
                // displayed is rebuilt from the server response in loadParentReply.
                parentReply.setTypeClass("parent_reply");
                loadParentReply(parentReply.id, notifications);
                replyLayout.setVisibility(View.VISIBLE);
                inputEditText.setHint(R.string.reply);
                sendIconView.setTextColor(getResources().getColor(R.color.gray));
                sendLayout.setOnClickListener(sendClickListener);
                break;

            case "topic_reacted":
                setToolbarMenu(toolbar, R.menu.menu_inform_detail, menuItemListener);
                // Reactions are shown as the notifications themselves through their own delegate,
                // without conversion to replies.
                adapter.register(Notification.class, new InformReactedDelegate());
                topicId = notifications.get(0).content.topic.id;
                replyLayout.setVisibility(View.GONE);
                appendItems(notifications);
                break;
        }
    }

    /**
     * Fetches a reply by id. With a Replies object, a successful response fills in the board id
     * and floor number, and the reply then opens in ReviewReplyActivity. Without one, the only
     * effect is to update topicId.
     */
    private void openReplyDetail(String id, final Replies replies) {
        ParentReplyRequest replyRequest = new ParentReplyRequest(id);
        KoalaTaskListener replyListener = new KoalaTaskListener<PublishReplyResponse>() {
            protected void handleResponse(PublishReplyResponse response) {
                if (response.respCode == 0) {
                    if (replies != null) {
                        // The reply built from a notification has no board id or floor number, so
                        // both are copied from the response before the screen is opened.
                        replies.topic.board_id = response.topic.board_id;
                        replies.floor_no = response.floor_no;

                        Intent intent = new Intent();
                        intent.setClass(InformDetailActivity.this, ReviewReplyActivity.class);
                        intent.putExtra("intent_topic", replies.topic);
                        intent.putExtra("intent_replies_id", replies);
                        intent.putExtra("intent_from_noti", false);
                        InformDetailActivity.this.startActivity(intent);
                    }
                    topicId = response.topic.id;
                } else {
                    // Errors are shown only for the user-started call from the reply menu; the
                    // background topic lookup from initView fails silently.
                    if (replies != null) {
                        ErrorMessages.handleError(response.respError.code);
                    }
                }
            }

            @Override
            protected void onResponse(PublishReplyResponse response) {
                handleResponse(response);
            }
        };

        new RequestLogic.Builder()
                .setTaskId("replies" + id)
                .setRequest(replyRequest)
                .setListener(replyListener)
                .build().execute();
    }

    private void sendChildReply(String id, String replyId) {
        // Turns each plain "@username" into the formatted mention
        for (String userId : mentionedUsers.keySet()) {
            String username = mentionedUsers.get(userId);
            String usernameAfterReplace = TextFormatter.buildMention(username, userId);
            replyContent = replyContent.replace("@" + username, usernameAfterReplace);
        }

        PublishReplyRequest sendRequest = new PublishReplyRequest(id);
        sendRequest.addParams("body", replyContent);
        // parent_id is whatever parentReplyId holds at send time.
        sendRequest.addParams("parent_id", replyId);

        KoalaTaskListener preplyListener = new KoalaTaskListener<PublishReplyResponse>() {
            protected void handleResponse(PublishReplyResponse response) {
                if (response.respCode == 0) {
                    ToastUtil.showResToast(R.string.success);
                    // Clearing the text also runs afterTextChanged, which resets replyContent to
                    // "" and greys the send icon.
                    inputEditText.setText("");
                    mentionedUsers.clear();
                    Replies replies = Replies.clone(response, "child_reply");
                    // The posted reply is shown only if the list has 15 items or fewer; see
                    // addItemAndScroll.
                    addItemAndScroll(replies);
                } else {
                    ErrorMessages.handleError(response.respError.code);
                }
            }

            @Override
            protected void onResponse(PublishReplyResponse response) {
                handleResponse(response);
            }
        };

        new RequestLogic.Builder()
                .setTaskId("replies" + id)
                .setRequest(sendRequest)
                .setListener(preplyListener)
                .build().execute();
    }

    /**
     * First step of the reply-to-reply path: it fetches the parent reply, stores its topic id and
     * then hands off to loadTopicDetail. A failure stops the chain after showing the error.
     */
    private void loadParentReply(final String replyId, final List<Notification> notifications) {
        ParentReplyRequest replyRequest = new ParentReplyRequest(replyId);
        KoalaTaskListener replyListener = new KoalaTaskListener<PublishReplyResponse>() {
            protected void handleResponse(PublishReplyResponse response) {
                if (response.respCode == 0) {
                    topicId = response.topic.id;
                    // The "parent_reply" type class is what the resolver in loadTopicDetail uses
                    // to pick the parent delegate.
                    Replies replies = Replies.clone(response, "parent_reply");
                    loadTopicDetail(notifications, replies);
                } else {
                    ErrorMessages.handleError(response.respError.code);
                }
            }

            @Override
            protected void onResponse(PublishReplyResponse response) {
                handleResponse(response);
            }
        };

        new RequestLogic.Builder()
                .setTaskId("replies" + replyId)
                .setRequest(replyRequest)
                .setListener(replyListener)
                .build().execute();
    }

    /**
     * Second step: it loads the topic, then fills the list. Nothing happens if topicId is blank,
     * so the list stays empty.
     */
    private void loadTopicDetail(final List<Notification> notifications, final Replies replies) {
        if (!TextFormatter.isBlank(topicId)) {
            TopicDetailRequest topicRequest = new TopicDetailRequest(topicId);
            KoalaTaskListener detailListener = new KoalaTaskListener<TopicDetailResponse>() {
                protected void handleResponse(TopicDetailResponse response) {
                    if (response.respCode == 0) {
                        // The delegates are registered only here because the parent delegate needs
                        // the loaded topic. The resolver casts every item to Replies and uses its
                        // typeClass, which works on this path because the parent and the converted
                        // children are all Replies.
                        adapter.register(Replies.ParentReply.class, new ParentReplyDelegate(
                                response.cloneTopic(), topicClickListener));
                        adapter.register(Replies.ChildReply.class, new InformCommentDelegate(replyClickListener));
                        adapter.setResolver(new BaseClassResolver() {
                            @Override
                            public Class resolveClass(Object o) {
                                return ((Replies) o).typeClass;
                            }
                        });

                        // The parent is added before the children so it appears at the top of the
                        // list.
                        items.add(replies);
                        appendItems(convertToReplies(notifications));
                    } else if (response.respCode == 404) {
                        ToastUtil.showResToast(R.string.page_not_found);
                        InformDetailActivity.this.finish();
                    } else {
                        ErrorMessages.handleError(response.respError.code);
                    }
                }

                @Override
                protected void onResponse(TopicDetailResponse response) {
                    handleResponse(response);
                }
            };

            new RequestLogic.Builder()
                    .setTaskId("topic " + topicId)
                    .setRequest(topicRequest)
                    .setListener(detailListener)
                    .build().execute();
        }
    }

    /**
     * Turns each notification into a child-type Replies whose author is the notifier and whose
     * time is the notification time. If the content has a top-level reply, that reply's id, body,
     * deleted flag, attachment and topic are copied. Otherwise, if it has a parent reply, the
     * child reply's fields and the parent id are copied. A notification with neither keeps only
     * the author and time.
     */
    private List<Replies> convertToReplies(List<Notification> notifications) {
        List<Replies> replies = new CopyOnWriteArrayList<>();
        for (Notification n : notifications) {
            Replies repliesDetail = new Replies();
            repliesDetail.user = n.notifier;
            repliesDetail.ts = n.ts;
            if (n.content.reply != null) {
                repliesDetail.id = n.content.reply.id;
                repliesDetail.body = n.content.reply.body;
                repliesDetail.topic = n.content.topic;
                repliesDetail.deleted = n.content.reply.deleted;
                if (n.content.reply.attachment != null) {
                    repliesDetail.attachment = n.content.reply.attachment;
                }
            } else if (n.content.parent_reply != null) {
                repliesDetail.id = n.content.child_reply.id;
                repliesDetail.deleted = n.content.child_reply.deleted;
                repliesDetail.body = n.content.child_reply.body;
                repliesDetail.parent_id = n.content.parent_reply.id;
            }

            repliesDetail.setTypeClass("child_reply");
            replies.add(repliesDetail);
        }
        return replies;
    }

    /**
     * Accepts either a single item or a list, appends to the shared list, and then schedules a
     * full adapter refresh. RecyclerView.post queues the refresh on the UI thread's message queue,
     * so it runs after the current work is done.
     */
    private void appendItems(Object data) {
        int start = items.size();
        if (data instanceof List) {
            items.addAll((Collection<?>) data);
        } else {
            items.add(data);
        }

        MoreTypeHelper.notifyItems(adapter, items);
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Appends only while the list has 15 or fewer items, so with 16 items a new reply is not shown
     * or scrolled to. When it does append, it refreshes immediately and scrolls to the last index,
     * where the new item sits.
     */
    public void addItemAndScroll(Object item) {
        if (items.size() <= 15) {
            appendItems(item);
            adapter.notifyDataSetChanged();
            recyclerView.smoothScrollToPosition(items.size() - 1);
        }
    }
}
