/*
 * Shows one topic as a scrolling list and lets the user reply to it, react to it, share it and
 * manage it. loadTopic fetches the topic and appends three clones of it (header, body, footer) to
 * items. loadReplies then pages in top-level replies, using the last reply id as the cursor. One
 * MoreAdapter renders the mixed list and picks a delegate from each row's typeClass. The bottom
 * bar switches between a share button and a send button; publishReply, publishChildReply or
 * uploadImage send the draft, and their results are patched into items locally. EventBus
 * subscribers registered in onCreate and removed in onDestroy keep topicState, the two popup menus
 * and the list in step with star, close, delete, mention and publish events.
 */
package com.calmevel.morespace.ui.fragment.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.adapter2.InformCommentDelegate;
import com.calmevel.morespace.adapter2.TopicDetailBodyDelegate;
import com.calmevel.morespace.adapter2.TopicDetailFooterDelegate;
import com.calmevel.morespace.adapter2.TopicDetailHeaderDelegate;
import com.calmevel.morespace.adapter2.ReplyEmptyDelegate;
import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.adapter3.MoreTypeHelper;
import com.calmevel.morespace.adapter3.OnLoadMoreListener;
import com.calmevel.morespace.typeresolver.BaseClassResolver;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.util.BitmapUtil;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.FileUtils;
import com.calmevel.morespace.util.ImageUtils;
import com.calmevel.morespace.util.InvitationHelper;
import com.calmevel.morespace.util.KeyboardUtils;
import com.calmevel.morespace.util.ListUtils;
import com.calmevel.morespace.util.OssTransfer;
import com.calmevel.morespace.util.SystemInfoUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.util.WeiboTokenStore;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.ExecuteHelper;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.PublishReplyRequest;
import com.calmevel.morespace.network.request.ReactionDelTopicIdRequest;
import com.calmevel.morespace.network.request.ReactionTopicIdRequest;
import com.calmevel.morespace.network.request.RepliesRequest;
import com.calmevel.morespace.network.request.TopicDetailRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.PublishReplyResponse;
import com.calmevel.morespace.network.response.ReactionTopicIdResponse;
import com.calmevel.morespace.network.response.RepliesResponse;
import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.network.response.TopicDetailResponse;
import com.calmevel.morespace.network.response.UserRolesResponse;
import com.calmevel.morespace.network.response.model.Footer;
import com.calmevel.morespace.network.response.model.MetaData;
import com.calmevel.morespace.network.response.model.Replies;
import com.calmevel.morespace.network.response.model.ReplyAttachment;
import com.calmevel.morespace.network.response.model.ReplyEmpty;
import com.calmevel.morespace.ui.fragment.board.TopicMoveActivity;
import com.calmevel.morespace.ui.function.mention.AtChooseActivity;
import com.calmevel.morespace.ui.function.mention.MentionUser;
import com.calmevel.morespace.ui.function.publishtopic.PublishBoardContentActivity;
import com.calmevel.morespace.ui.function.publishtopic.TopicPostEvent;
import com.calmevel.morespace.ui.function.topicoperation.DeleteReplyEvent;
import com.calmevel.morespace.ui.function.topicoperation.TopicClosedEvent;
import com.calmevel.morespace.ui.function.topicoperation.TopicOperations;
import com.calmevel.morespace.ui.function.topicoperation.TopicStarredEvent;
import com.calmevel.morespace.ui.function.web.WebPageEvent;
import com.calmevel.morespace.views.AppBarStateListener;
import com.calmevel.morespace.views.FloatView;
import com.calmevel.morespace.views.MyTextView;
import com.calmevel.morespace.views.MyToolbar;
import com.calmevel.morespace.views.ReplyMenuDialog;
import com.calmevel.morespace.views.SharePopupDialog;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * The fields below are shared by the anonymous listeners and subscribers, so every callback sees
 * the same list, paging cursor and reply draft.
 */
public class TopicDetailActivity extends BaseActivity {
    /**
     * Id of the topic shown. It is read from the intent in onCreate, replaced when a
     * TopicPostEvent arrives, and used in every request and task id.
     */
    private String topicId;
    /**
     * Closed and starred flags of the topic, set only by topicStateListener from the TopicInfo
     * that loadTopic posts. handleMenuItem and the star and close subscribers read its fields, so
     * that event must have arrived first.
     */
    private TopicInfo topicState;
    private MyToolbar toolbar;
    private RecyclerView recyclerView;
    private FrameLayout shareLayout;
    /**
     * Full topic response from loadTopic or from the last TopicPostEvent. Sharing, the role checks
     * and the ReviewReplyActivity intents all read it.
     */
    public TopicDetailResponse topic;
    /**
     * Mirrors meta.more of the last replies page. It starts true so that paging can begin. While
     * it is true, newly sent replies are not added to the list locally.
     */
    private boolean hasMoreReplies = true;
    private boolean isStarred;
    /**
     * Id of the last top-level reply loaded, sent as the after parameter for the next page; null
     * asks for the first page.
     */
    private String replyCursor;
    private MoreAdapter adapter;
    /**
     * Adapter rows in order: header, body and footer clones of the topic at indexes 0, 1 and 2,
     * then top-level replies, with an optional ReplyEmpty or paging Footer at the end.
     */
    private List<Object> items;
    private MyTextView replyContent;
    private Map<String, String> mentionedUsers;
    /**
     * Together with parentReplyId, marks the next send as a child reply to the reply chosen in
     * showReplyTarget. cancelReply clears both.
     */
    private boolean isReplyMode;
    private String parentReplyId;
    private PopupMenu adminMenu;
    private PopupMenu moreMenu;
    private FrameLayout sendButton;
    private EditText replyInput;
    private FrameLayout publishImageButton;
    private View placeholderView;
    private RelativeLayout replyLayout;
    private MyTextView replyUserName;
    private ImageView replyImage;
    private RelativeLayout imageLayout;
    /**
     * Image picked for the next reply. showPendingImage sets it; it is cleared after a successful
     * publish, when the preview is closed, or by cancelReply.
     */
    private File pendingImage;
    private FrameLayout replyImageLayout;
    private FloatView floatView;
    private com.calmevel.morespace.views.SharePopupDialog shareDialog;
    private RelativeLayout pageNullLayout;
    private MyTextView sendText;
    private PlaceholderFragment placeholderFragment;
    /**
     * Copy of the input text kept by replyTextWatcher; blank input is stored as an empty string.
     */
    private String replyText = "";

    /**
     * Shared by both popup menus. Star and report need a login token, and edit and delete are
     * refused while topicState says the topic is closed. Move, open and close go straight to
     * TopicOperations or another activity without a check here.
     */
    private void handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_starred:
                if (UserPreferences.getInstance().getToken() == null) {
                    ToastUtil.showResToast(R.string.no_login);
                    InvitationHelper.showInvitation(this);
                } else {
                    TopicOperations.starTopic(topicId);
                }
                break;
            case R.id.action_unstarred:
                TopicOperations.unstarTopic(topicId);
                break;
            case R.id.action_edit:
                if (topicState.closed) {
                    ToastUtil.showResToast(R.string.topic_was_closed);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("intent_topic_edit", topic);
                    intent.setClass(this, PublishBoardContentActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.action_move:
                Intent intent1 = new Intent();
                intent1.setClass(this, TopicMoveActivity.class);
                intent1.putExtra("intent_topic_id", topicId);
                // The move screen receives only the topic id and is started with the new-task
                // flag.
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent1);
                break;
            case R.id.action_open:
                TopicOperations.reopenTopic(topicId);
                break;
            case R.id.action_close:
                TopicOperations.closeTopic(topicId);
                break;
            case R.id.action_delete:
                if (topicState.closed) {
                    ToastUtil.showResToast(R.string.topic_was_closed);
                } else {
                    TopicOperations.confirmDeleteTopic(topicId, this);
                }
                break;
            case R.id.action_report:
                if (UserPreferences.getInstance().getToken() == null) {
                    ToastUtil.showResToast(R.string.no_login);
                    InvitationHelper.showInvitation(this);
                } else {
                    TopicOperations.showReportDialog(4117, topicId, this);
                }
                break;
        }
    }

    /**
     * Puts the bottom bar into child-reply mode for the tapped reply. The image and share buttons
     * are hidden, the send button and a quote of the reply are shown, and the reply's id becomes
     * parentReplyId for sendClickListener.
     */
    private void showReplyTarget(final Replies replies) {
        isReplyMode = true;
        replyInput.requestFocus();
        shareLayout.setVisibility(View.GONE);
        publishImageButton.setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
        replyImageLayout.setVisibility(View.VISIBLE);
        imageLayout.setVisibility(View.GONE);
        replyLayout.setVisibility(View.VISIBLE);
        replyUserName.setText(replies.user.username);
        // An image reply is quoted by a fixed string instead of its body.
        if (replies.attachment != null && replies.attachment.type.equals("image")) {
            replyContent.setText(R.string.image_reply);
        } else {
            replyContent.setText(replies.body);
        }
        parentReplyId = replies.id;
    }

    /**
     * Posts a top-level reply with replyText as the body and an optional image attachment.
     * sendClickListener calls it with null for text; uploadImage calls it once the upload
     * succeeded and the attachment url is filled in.
     */
    private void publishReply(ReplyAttachment attachment) {
        // Each chosen user's "@name" in the text is rewritten to the mention markup before
        // sending. replace matches the name literally.
        for (String userId : mentionedUsers.keySet()) {
            String userName = mentionedUsers.get(userId);
            // For example, with the map {"7": "ann"}, the text "hi @ann " becomes "hi " followed
            // by buildMention("ann", "7") and a space.
            String markdownMention = TextFormatter.buildMention(userName, userId);
            replyText = replyText.replace("@" + userName, markdownMention);
        }
        PublishReplyRequest request = new PublishReplyRequest(topicId);
        request.addParams("body", replyText);
        // Attachment fields use bracketed keys; the size sent here is the metadata compressImage
        // returned in uploadImage.
        if (attachment != null) {
            request.addParams("attachment[url]", attachment.url);
            request.addParams("attachment[type]", attachment.type);
            request.addParams("attachment[meta][h]", attachment.meta.height);
            request.addParams("attachment[meta][w]", attachment.meta.width);
        }
        new RequestLogic.Builder().setTaskId("replies" + topicId).setRequest(request).setListener(new KoalaTaskListener<PublishReplyResponse>() {
            protected void handleResponse(PublishReplyResponse response) {
                if (response.respCode == 0) {
                    // Drops the empty-list marker first. The list is assumed to be non-empty,
                    // which holds once the topic rows are in. After removal, items.size() equals
                    // the old last index: with 4 rows, index 3 is removed and notifyItemRemoved(3)
                    // is called.
                    if (items.get(items.size() - 1) instanceof ReplyEmpty) {
                        items.remove(items.size() - 1);
                        adapter.notifyItemRemoved(items.size());
                    }
                    replyInput.setText(null);
                    // The response becomes a Replies row typed child_reply, so the resolver sends
                    // it to InformCommentDelegate.
                    Replies reply = Replies.clone(response, "child_reply");
                    // The reply is shown at once only when every page is loaded. Otherwise it
                    // would land before pages still to come, so the list is left unchanged.
                    if (!hasMoreReplies) {
                        // An image reply takes the place of the placeholder row that
                        // addImageReplyItem inserted; a text reply is appended.
                        if (reply.attachment != null) {
                            replaceImageReply(reply);
                        } else {
                            appendItem(reply);
                        }
                        // The view jumps to the new reply only on short lists of at most 15 rows.
                        if (items.size() <= 15) {
                            recyclerView.scrollToPosition(items.size() - 1);
                        }
                    }
                    pendingImage = null;
                    ToastUtil.showResToast(R.string.success);
                    // Recomputes which bottom button is shown now that the field is empty.
                    updateSendButton();
                } else {
                    ErrorMessages.handleError(response.respError.code);
                }
            }

            @Override
            protected void onResponse(PublishReplyResponse response) {
                handleResponse(response);
            }
        }).build().execute();
    }

    /**
     * Previews a picked image in the bottom bar and stores it as pendingImage. The file is decoded
     * twice: first with inJustDecodeBounds to read only its size, then with the sample size
     * ImageUtils derives from those bounds and the preview's area. This way a large photo is not
     * loaded at full resolution.
     */
    private void showPendingImage(File file) {
        final ViewGroup.LayoutParams params = replyImage.getLayoutParams();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        // Pixel area of the preview view; for example, 200 by 150 gives 30000.
        int frameSize = params.width * params.height;
        opts.inSampleSize = ImageUtils.calculateInSampleSize(opts, -1, frameSize);
        opts.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        replyImage.setImageBitmap(bitmap);
        replyImageLayout.setVisibility(View.VISIBLE);
        // The reply quote and the image preview share one floating area; picking an image hides
        // the quote.
        replyLayout.setVisibility(View.GONE);
        imageLayout.setVisibility(View.VISIBLE);
        sendText.setTextColor(getResources().getColor(R.color.focus));
        pendingImage = file;
        sendButton.setVisibility(View.VISIBLE);
        shareLayout.setVisibility(View.GONE);
    }

    /**
     * Adds one row or, for an ArrayList, every element of it, then notifies the adapter. The extra
     * notifyDataSetChanged is posted to the RecyclerView, so it runs in a later main-thread
     * message after the current callback returns.
     */
    private void appendItem(Object item) {
        items.size();
        // A page of replies arrives as a list and is spread into separate rows; any other object
        // becomes a single row.
        if (item instanceof ArrayList) {
            items.addAll((Collection<? extends Object>) item);
        } else {
            items.add(item);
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
     * Requests one page of top-level replies after the given cursor: 10 replies per page, each
     * with up to 3 child replies. A null cursor asks for the first page, and the task id then ends
     * in "null".
     */
    private void loadReplies(String after) {
        RepliesRequest request = new RepliesRequest(topicId);
        request.addParams("after", after);
        request.addParams("count", "10");
        request.addParams("child_replies_size", "3");
        new RequestLogic.Builder().setTaskId("replies" + topicId + after).setRequest(request).setListener(new KoalaTaskListener<RepliesResponse>() {
            protected void handleResponse(RepliesResponse response) {
                if (response.respCode == 0) {
                    // An empty page appends a ReplyEmpty marker instead of replies. removeFooters
                    // runs on the error branch too.
                    hasMoreReplies = response.meta.more;
                    if (response.replies.size() > 0) {
                        // The cursor moves to the last reply of this page. For example, ids a, b,
                        // c mean the next request asks for replies after c.
                        replyCursor = response.replies.get(response.replies.size() - 1).id;
                        for (Replies reply : response.replies) {
                            // Each reply is typed child_reply, so the resolver sends it to
                            // InformCommentDelegate.
                            reply.setTypeClass("child_reply");
                        }
                        appendItem(response.replies);
                    } else {
                        appendItem(new ReplyEmpty());
                    }
                } else {
                    ErrorMessages.handleError(response.respError.code);
                }
                // The loading flag is freed here rather than in onLoadFinished, so only one page
                // request is outstanding at a time. After an error, hasMoreReplies is unchanged,
                // so a later scroll asks for the same cursor again.
                pagingListener.removeFooters(items);
                pagingListener.loading = false;
                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onResponse(RepliesResponse response) {
                handleResponse(response);
            }
        }).build().execute();
    }

    /**
     * Posts a reply under parentId, with the same mention rewrite as publishReply but no
     * attachment. On success the field and reply mode are cleared and the new reply is attached to
     * its parent row, whether or not more pages remain.
     */
    private void publishChildReply(String topicId, String parentId) {
        for (String userId : mentionedUsers.keySet()) {
            String userName = mentionedUsers.get(userId);
            String markdownMention = TextFormatter.buildMention(userName, userId);
            replyText = replyText.replace("@" + userName, markdownMention);
        }
        PublishReplyRequest request = new PublishReplyRequest(topicId);
        request.addParams("body", replyText);
        // parent_id is the only field that marks this request as a child reply.
        request.addParams("parent_id", parentId);
        new RequestLogic.Builder().setTaskId("parentReply" + topicId).setRequest(request).setListener(new KoalaTaskListener<PublishReplyResponse>() {
            protected void handleResponse(PublishReplyResponse response) {
                if (response.respCode == 0) {
                    ToastUtil.showResToast(R.string.success);
                    replyInput.setText(null);
                    // cancelReply runs before the row update, so the bar returns to top-level mode
                    // even when the parent row is not in the list.
                    cancelReply();
                    Replies reply = Replies.clone(response, "child_reply");
                    appendChildReply(reply);
                    updateSendButton();
                } else {
                    ErrorMessages.handleError(response.respError.code);
                }
            }

            @Override
            protected void onResponse(PublishReplyResponse response) {
                handleResponse(response);
            }
        }).build().execute();
    }

    /**
     * Finds the local placeholder for an uploaded image and puts the server's reply at the same
     * index. A row matches when its attachment has a non-blank fileName that the returned url
     * contains. Only the first match is replaced. When nothing matches, the new reply is not added
     * at all.
     */
    private void replaceImageReply(Replies publishReplyResponse) {
        if (publishReplyResponse.attachment.type.equals("image")) {
            for (Object item : items) {
                if (item instanceof Replies &&
                        ((Replies) item).attachment != null &&
                        !TextFormatter.isBlank(((Replies) item).attachment.fileName) &&
                        publishReplyResponse.attachment.url.contains(((Replies) item).attachment.fileName)) {
                    int index = items.indexOf(item);
                    items.remove(index);
                    items.add(index, publishReplyResponse);
                    adapter.notifyItemChanged(index);
                    return;
                }
            }
        }
    }

    /**
     * Shows an image reply before its upload finishes, built from local data: the draft text, the
     * compressed file's name and size, the session user and the current time in seconds. As with
     * text replies, the row is added only when no more pages remain.
     */
    private void addImageReplyItem(ReplyAttachment attachment) {
        // The preview area is hidden as soon as sending starts, whether or not a row is added.
        replyImageLayout.setVisibility(View.GONE);
        if (!hasMoreReplies) {
            Replies reply = new Replies();
            reply.body = replyText;
            reply.attachment = new ReplyAttachment();
            // fileName is what replaceImageReply later looks for inside the returned url.
            reply.attachment.fileName = attachment.fileName;
            reply.attachment.type = attachment.type;
            reply.attachment.meta = new MetaData();
            reply.attachment.meta.w = attachment.meta.width;
            reply.attachment.meta.h = attachment.meta.height;
            reply.user = UserPreferences.getInstance().getCurrentSession(true).cloneUser();
            // Milliseconds are divided down to whole seconds; for example, 12345678 ms becomes
            // "12345".
            reply.ts = String.valueOf(SystemInfoUtils.nowMillis() / 1000);
            reply.setTypeClass("child_reply");
            if (items.get(items.size() - 1) instanceof ReplyEmpty) {
                items.remove(items.size() - 1);
                adapter.notifyItemRemoved(items.size());
            }
            items.add(reply);
            // The row is inserted at the very end, after any ReplyEmpty marker has been removed.
            adapter.notifyItemInserted(items.size() - 1);
        }
    }

    /**
     * Sends the pending image as a reply in three steps. It compresses the image into a new,
     * uniquely named file in the topic image folder and shows a placeholder row. It then uploads
     * the file in the background and publishes once the transfer reports success. Only onSuccess
     * is overridden here, so publishing depends on that callback.
     */
    private void uploadImage(File imageFile) {
        final File uploadImageFile = new File(FileUtils.getTopicImageDir(),
                FileUtils.buildUniqueName());
        // compressImage returns the size metadata that both the placeholder row and the publish
        // request use.
        final MetaData meta = FileUtils.compressImage(imageFile,
                uploadImageFile, 500, 500, 1024);
        final ReplyAttachment attachment = new ReplyAttachment();
        attachment.type = "image";
        attachment.meta = meta;
        attachment.fileName = uploadImageFile.getName();
        addImageReplyItem(attachment);
        ExecuteHelper.getLogicHelper().executeOnBackground(new Runnable() {
            @Override
            public void run() {
                OssTransfer.uploadResource("topic", null, uploadImageFile.getPath(), new OssTransfer.TransferCallback() {
                    @Override
                    public void onSuccess() {
                        // The attachment's url is filled in only now, so publishReply sends a
                        // complete attachment.
                        attachment.url = OssTransfer.getImageUrl(uploadImageFile);
                        publishReply(attachment);
                    }
                });
            }
        });
    }

    /**
     * Adds a reaction to the topic and writes the returned counts into the footer row. The footer
     * is assumed to be at index 2, after the header and body that loadTopic and
     * topicPublishedListener append. It is the same object the adapter shows, so changing its
     * fields and notifying index 2 redraws it.
     */
    private void addReaction(String reaction) {
        ReactionTopicIdRequest request = new ReactionTopicIdRequest(topicId);
        request.addParams("reaction", reaction);
        request.addParams("topic_id", topicId);
        new RequestLogic.Builder().setTaskId("reactions_count id" + topicId + reaction).setRequest(request).setListener(new KoalaTaskListener<ReactionTopicIdResponse>() {
            protected void handleResponse(ReactionTopicIdResponse response) {
                if (response.respCode == 0) {
                    TopicDetailResponse footer = (TopicDetailResponse) items.get(2);
                    footer.reactions_count = response.reactions_count;
                    footer.my_reactions = response.my_reactions;
                    adapter.notifyItemChanged(2);

                } else {
                    ErrorMessages.handleError(response.respError.code);
                }
            }

            @Override
            protected void onResponse(ReactionTopicIdResponse response) {
                handleResponse(response);
            }
        }).build().execute();
    }

    /**
     * Attaches a new child reply to its parent row, found by id, and raises the parent's count by
     * one. Only top-level rows are searched; when the parent is not in the list, nothing changes.
     */
    private void appendChildReply(Replies reply) {
        final String parentId = reply.parent_id;
        for (Object item : items) {
            if (item instanceof Replies && ((Replies) item).id.equals(parentId)) {
                ((Replies) item).replies.add(reply);
                ((Replies) item).replies_count += 1;
                int index = items.indexOf(item);
                adapter.notifyItemChanged(index);
                return;
            }
        }
    }

    /**
     * Counterpart of addReaction using the delete request; the reaction is passed to the request's
     * constructor and as a parameter. The footer at index 2 is updated the same way.
     */
    private void removeReaction(String reaction) {
        ReactionDelTopicIdRequest request = new ReactionDelTopicIdRequest(topicId, reaction);
        request.addParams("reaction", reaction);
        request.addParams("topic_id", topicId);
        new RequestLogic.Builder().setTaskId("del reactions_count id" + topicId + reaction).setRequest(request).setListener(new KoalaTaskListener<ReactionTopicIdResponse>() {
            protected void handleResponse(ReactionTopicIdResponse response) {
                if (response.respCode == 0) {
                    TopicDetailResponse footer = (TopicDetailResponse) items.get(2);
                    footer.reactions_count = response.reactions_count;
                    footer.my_reactions = response.my_reactions;
                    adapter.notifyItemChanged(2);
                } else {
                    ErrorMessages.handleError(response.respError.code);
                }
            }

            @Override
            protected void onResponse(ReactionTopicIdResponse response) {
                handleResponse(response);
            }
        }).build().execute();
    }

    /**
     * This wires up every view. It must run after items is created and before
     * loadTopic, whose callbacks use the adapter and pageNullLayout. The listener fields it
     * attaches are initialized during construction, so they already exist here.
     */
    private void initViews() {
        pageNullLayout = (RelativeLayout) findViewById(R.id.page_null_layout);
        replyImageLayout = (FrameLayout) findViewById(R.id.topic_float_layout);
        imageLayout = (RelativeLayout) findViewById(R.id.image_layout);
        replyImage = (ImageView) findViewById(R.id.reply_image);
        // One navClickListener serves reply_image_close, reply_close, back_layout and more_layout,
        // switching on the view id.
        findViewById(R.id.reply_image_close).setOnClickListener(navClickListener);
        replyLayout = (RelativeLayout) findViewById(R.id.reply_layout);
        replyUserName = (MyTextView) findViewById(R.id.reply_user_name);
        replyContent = (MyTextView) findViewById(R.id.reply_content);
        findViewById(R.id.reply_close).setOnClickListener(navClickListener);
        publishImageButton = (FrameLayout) findViewById(R.id.publish_reply_image);
        publishImageButton.setOnClickListener(publishImageClickListener);
        shareLayout = (FrameLayout) findViewById(R.id.share_layout);
        // Sharing passes the whole topic, so it needs loadTopic to have set topic first.
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.show(topic);
            }
        });
        sendText = (MyTextView) findViewById(R.id.send_text);
        // The send label starts gray; replyTextWatcher and showPendingImage switch it to the focus
        // color.
        sendText.setTextColor(getResources().getColor(R.color.gray));
        sendButton = (FrameLayout) findViewById(R.id.publish_reply_send);
        sendButton.setOnClickListener(sendClickListener);
        replyInput = (EditText) findViewById(R.id.publish_reply);
        replyInput.addTextChangedListener(replyTextWatcher);
        replyInput.setOnKeyListener(replyKeyListener);
        // Gaining focus always switches the bar to the send button. Without a login token the
        // invitation is shown as well, but focus is not refused.
        replyInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (UserPreferences.getInstance().getToken() == null) {
                        ToastUtil.showResToast(R.string.no_login);
                        InvitationHelper.showInvitation(TopicDetailActivity.this);
                    }
                    shareLayout.setVisibility(View.GONE);
                    sendButton.setVisibility(View.VISIBLE);
                }
            }
        });
        replyInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserPreferences.getInstance().getToken() == null) {
                    ToastUtil.showResToast(R.string.no_login);
                    InvitationHelper.showInvitation(TopicDetailActivity.this);
                }
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.topic_detail_rv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addOnScrollListener(pagingListener);
        adapter = new MoreAdapter();
        adapter.setItems(items);
        // Delegates are registered by view class: the three topic parts, child replies and the
        // ReplyEmpty marker.
        adapter.registerAll();
        adapter.register(TopicDetailResponse.TopicHeader.class, new TopicDetailHeaderDelegate());
        adapter.register(TopicDetailResponse.TopicBody.class, new TopicDetailBodyDelegate());
        // The footer delegate receives reactionListener, so reaction taps end in addReaction or
        // removeReaction.
        TopicDetailFooterDelegate footerDelegate = new TopicDetailFooterDelegate(this, reactionListener, true);
        adapter.register(TopicDetailResponse.TopicFooter.class, footerDelegate);
        adapter.register(Replies.ChildReply.class, new InformCommentDelegate(replyClickListener));
        adapter.register(ReplyEmpty.class, new ReplyEmptyDelegate());
        // TopicDetailResponse and Replies rows resolve to the typeClass set on them by clone or
        // setTypeClass. This lets one model class render through several delegates. Every other
        // row, such as ReplyEmpty, resolves by its own class.
        adapter.setResolver(new BaseClassResolver() {
            @Override
            public Class resolveClass(Object item) {
                if (item instanceof TopicDetailResponse) {
                    return ((TopicDetailResponse) item).typeClass;
                }
                if (item instanceof Replies) {
                    return ((Replies) item).typeClass;
                }
                return item.getClass();
            }
        });
        recyclerView.setAdapter(adapter);
        floatView = (FloatView) findViewById(R.id.float_view);
        floatView.getBackLayout().setOnClickListener(navClickListener);
        floatView.getMoreLayout().setOnClickListener(navClickListener);
        final AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        // appBarStateListener shows the floating back and more buttons only while the app bar is
        // collapsed.
        appBarLayout.addOnOffsetChangedListener(appBarStateListener);
        // moreMenu is anchored to the floating more button, while adminMenu from onCreate is
        // anchored to the toolbar. The subscribers fill both from the same menu resource.
        moreMenu = new PopupMenu(this, floatView.getMoreLayout());
    }

    /**
     * Fetches the topic once. A blank id sends no request and leaves the placeholder showing.
     */
    private void loadTopic() {
        if (!TextFormatter.isBlank(topicId)) {
            TopicDetailRequest request = new TopicDetailRequest(topicId);
            new RequestLogic.Builder().setTaskId("topic " + topicId).setRequest(request).setListener(new KoalaTaskListener<TopicDetailResponse>() {
                protected void handleResponse(TopicDetailResponse response) {
                    if (response.respCode == 0) {
                        // topic keeps the full response. The three rows are separate clones, so
                        // each can carry its own type.
                        topic = response;
                        TopicDetailResponse headerItem = TopicDetailResponse.clone(response, "header");
                        TopicDetailActivity.this.appendItem(headerItem);
                        TopicDetailResponse bodyItem = TopicDetailResponse.clone(response, "body");
                        TopicDetailActivity.this.appendItem(bodyItem);
                        TopicDetailResponse footerItem = TopicDetailResponse.clone(response, "footer");
                        TopicDetailActivity.this.appendItem(footerItem);
                        // Posting TopicInfo lets topicStateListener set topicState and fill both
                        // menus from the topic's closed, favorited, board and author values.
                        EventBus.getInstance().post(new TopicInfo(response.closed, response.favorited, response.board.id, response.user.id));
                        // Replies are requested only after the topic rows exist, so the first page
                        // lands after index 2.
                        loadReplies(null);
                    } else if (response.respCode == 404) {
                        ToastUtil.showResToast(R.string.page_not_found);
                        pageNullLayout.setVisibility(View.VISIBLE);
                        // The empty listener makes the overlay consume taps, so the views under it
                        // do not react.
                        pageNullLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                        if (placeholderView.getVisibility() == View.VISIBLE) {
                            placeholderView.setVisibility(View.GONE);
                        }
                    } else {
                        ErrorMessages.handleError(response.respError.code);
                    }
                }

                @Override
                protected void onResponse(TopicDetailResponse response) {
                    handleResponse(response);
                }
            }).build().execute();
        }
    }

    /**
     * Empties the whole list, topic rows included, and rewinds paging to the first page.
     */
    private void resetReplies() {
        items.clear();
        replyCursor = null;
        hasMoreReplies = true;
    }

    /**
     * Keeps replyText in step with the field and opens the mention picker when the text ends in
     * '@'.
     */
    TextWatcher replyTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any change that leaves '@' as the last character opens the picker, including a
            // deletion back to an '@'. The tag 4119 is the value atChosenListener checks, so only
            // picks started here are inserted.
            if (s.toString().endsWith("@")) {
                Intent intent = new Intent();
                intent.setClass(TopicDetailActivity.this, AtChooseActivity.class);
                intent.putExtra("intent_at_tag", 4119);
                intent.putExtra("intent_topic_id", topicId);
                startActivity(intent);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Blank text, for example only spaces, is stored as "" and turns the send label gray.
            if (TextFormatter.isBlank(s.toString())) {
                replyText = "";
                sendText.setTextColor(getResources().getColor(R.color.gray));
            } else {
                replyText = s.toString();
                sendText.setTextColor(getResources().getColor(R.color.focus));
            }
        }
    };
    /**
     * Scroll paging. onLoadMore adds one Footer row and onLoadStart closes the keyboard.
     * onLoadFinished asks for the next page, and loadReplies removes the footer and frees loading
     * when the answer arrives.
     */
    OnLoadMoreListener pagingListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore(final View currentItem) {
            // loading is a field of OnLoadMoreListener; it blocks a second footer while a page is
            // pending.
            if (!loading) {
                loading = true;
                if (items.size() > 0) {
                    // The last-row check keeps at most one Footer at the end of the list.
                    if (!(items.get(items.size() - 1) instanceof Footer)) {
                        Footer footer = new Footer();
                        appendItem(footer);
                        currentItem.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        }

        @Override
        public boolean canLoadMore() {
            // Paging stops once a page reports meta.more as false.
            return hasMoreReplies;
        }

        @Override
        public void onLoadStart() {
            updateSendButton();
            replyInput.clearFocus();
            KeyboardUtils.hideKeyboard(replyInput);
        }

        @Override
        public void onLoadFinished(View currentItem) {
            // The next page is requested 500 ms after loading finishes, and the flag is cleared
            // when it answers. Until that point further triggers are ignored.
            currentItem.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadReplies(replyCursor);
                }
            }, 500);
        }
    };
    /**
     * Handles taps on reply rows. The view must carry two tags: the kind of click and the reply.
     * Kind -1 starts a child reply and kind 0 opens the reply menu. Any other value opens
     * ReviewReplyActivity with a copy of the topic and the reply.
     */
    private View.OnClickListener replyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int replyType = (int) v.getTag(R.id.icc_rv_reply_click_type);
            Replies replies = (Replies) v.getTag(R.id.icc_tag_commit_reply);
            if (replyType == -1) {
                showReplyTarget(replies);
            } else if (replyType == 0) {
                SessionResponse session = UserPreferences.getInstance().getCurrentSession(true);
                UserRolesResponse userRoles = UserPreferences.getInstance().getUserRoles();
                // The check compares the reply's author with the session user. Each branch gates the
                // dialog's second argument on the board id being in the matching role list.
                boolean canDestroyReply = ListUtils.contains(topic.board.id, userRoles.destroy_reply);
                boolean canDestroyOwnReply = ListUtils.contains(topic.board.id, userRoles.destroy_own_reply);
                if (replies.user.id.equals(session.id)) {
                    if (canDestroyOwnReply) {
                        replyMenuDialog.show(replies, true);
                    } else {
                        replyMenuDialog.show(replies, false);
                    }
                } else {
                    if (canDestroyReply) {
                        replyMenuDialog.show(replies, true);
                    } else {
                        replyMenuDialog.show(replies, false);
                    }
                }
            } else {
                Intent intent = new Intent();
                intent.setClass(TopicDetailActivity.this, ReviewReplyActivity.class);
                intent.putExtra("intent_from_noti", true);
                intent.putExtra("intent_topic", topic.cloneTopic());
                intent.putExtra("intent_replies_id", replies);
                startActivity(intent);
            }
        }
    };
    private View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.more_layout:
                    moreMenu.show();
                    break;
                case R.id.reply_close:
                    cancelReply();
                    break;
                // Closing the image preview drops the pending image, so the next send is text
                // only.
                case R.id.reply_image_close:
                    replyImageLayout.setVisibility(View.GONE);
                    pendingImage = null;
                    updateSendButton();
                    break;
                case R.id.back_layout:
                    finish();
                    break;
            }
        }
    };
    /**
     * Toggles the star based on isStarred, which starResultListener updates from each
     * TopicStarredEvent.
     */
    private View.OnClickListener starClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isStarred) {
                TopicOperations.unstarTopic(topicId);
            } else {
                TopicOperations.starTopic(topicId);
            }
        }
    };
    View.OnKeyListener replyKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Backspace right after "@name " removes the whole mention
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                // Example: "hi @ann " has length 8, its last '@' is at 3 and its last space is at
                // 7, the end. So "@ann", from 3 to 7, is checked and deleted, leaving "hi  ".
                String s = replyInput.getText().toString();
                if (s.length() != 0) {
                    int startIndex = s.lastIndexOf("@");
                    int endIndex = s.lastIndexOf(" ");
                    // With no '@', or with text that does not end in a space, the delete call
                    // spans an empty range and removes nothing.
                    if (startIndex == -1 || endIndex != s.length() - 1) {
                        replyInput.getText().delete(s.length(), s.length());
                    } else {
                        // A match needs the whole stretch after the '@' to be CJK ideographs, word
                        // characters or hyphens, at least one. A lone "@ " is left alone.
                        Pattern someAtPattern = Pattern.compile("@[\\u4e00-\\u9fa5\\w\\-]+");
                        if (someAtPattern.matcher(s.substring(startIndex, endIndex)).matches()) {
                            replyInput.getText().delete(startIndex, endIndex);
                        }
                    }
                }
            }
            // The key is never consumed, so the field's own backspace handling still runs after a
            // mention is removed.
            return false;
        }
    };
    /**
     * Decides what a tap on send publishes. The checks run in order: login token, then the
     * create_reply role for the topic's board, then reply mode and draft content.
     */
    View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (UserPreferences.getInstance().getToken() == null) {
                ToastUtil.showResToast(R.string.no_login);
                InvitationHelper.showInvitation(TopicDetailActivity.this);
            } else {
                UserRolesResponse roles = UserPreferences.getInstance().getUserRoles();
                if (ListUtils.contains(topic.board.id, roles.create_reply)) {
                    // In child-reply mode only text is sent; showReplyTarget hides the image
                    // button there.
                    if (isReplyMode && !TextFormatter.isBlank(parentReplyId)) {
                        if (TextFormatter.isBlank(replyText)) {
                            ToastUtil.showResToast(R.string.input_null);
                        } else {
                            publishChildReply(topicId, parentReplyId);
                        }
                    } else {
                        if (TextFormatter.isBlank(replyText) && pendingImage == null) {
                            ToastUtil.showResToast(R.string.input_null);
                        } else {
                            // A pending image takes priority over text. uploadImage sends it, and
                            // the current text goes along as the body once the upload succeeds.
                            // For example, the text "look" plus an image gives one reply with the
                            // body "look" and the image.
                            if (pendingImage != null) {
                                uploadImage(pendingImage);
                            } else if (!TextFormatter.isBlank(replyText)) {
                                publishReply(null);
                            }
                        }
                    }
                } else {
                    ToastUtil.showResToast(R.string.no_premission_to_reply);
                }
            }
        }
    };
    /**
     * Toolbar menu clicks take the same path as popup menu clicks, and both report the click as
     * handled.
     */
    private Toolbar.OnMenuItemClickListener toolbarMenuListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            handleMenuItem(item);
            return true;
        }
    };
    private PopupMenu.OnMenuItemClickListener menuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            handleMenuItem(item);
            return true;
        }
    };
    /**
     * Bridge from the footer delegate, which reports a reaction string either way: onValue adds
     * that reaction and onError removes it.
     */
    ValueCallback reactionListener = new ValueCallback() {
        @Override
        public void onValue(String value) {
            addReaction(value);
        }

        @Override
        public void onError(String error) {
            removeReaction(error);
        }
    };

    /**
     * Menu for a reply row. replyClickListener shows it with a flag for delete permission, and its
     * actions come back through replyMenuListener.
     */
    private ReplyMenuDialog replyMenuDialog;
    private ReplyMenuDialog.ReplyMenuCallback replyMenuListener = new ReplyMenuDialog.ReplyMenuCallback() {
        @Override
        public void onReply(Replies replies) {
            Intent intent = new Intent();
            intent.setClass(TopicDetailActivity.this, ReviewReplyActivity.class);
            intent.putExtra("intent_from_noti", true);
            intent.putExtra("intent_replies_id", replies);
            intent.putExtra("intent_topic", topic.cloneTopic());
            startActivity(intent);
        }

        @Override
        public void onCopy(Replies replies) {
            TextFormatter.copyToClipboard(replies.body, TopicDetailActivity.this);
            ToastUtil.showResToast(R.string.copy_success);
        }

        @Override
        public void onReport(Replies replies) {
            if (UserPreferences.getInstance().getToken() == null) {
                ToastUtil.showResToast(R.string.no_login);
                InvitationHelper.showInvitation(TopicDetailActivity.this);
            } else {
                // A reply is reported by its own id with a different code from the topic report,
                // after the same login check.
                TopicOperations.showReportDialog(4118, replies.id, TopicDetailActivity.this);
            }
        }

        @Override
        public void onDelete(Replies replies) {
            // Only the confirmation starts here; the row itself is removed by replyDeletedListener
            // when a DeleteReplyEvent arrives.
            TopicOperations.confirmDeleteReply(replies.id, TopicDetailActivity.this);
        }
    };
    /**
     * Each share target links to the share host plus "/post/" plus the topic id, with the title
     * and excerpt as text.
     */
    SharePopupDialog.ShareCallback shareListener = new SharePopupDialog.ShareCallback() {
        @Override
        public void onWxFriend(TopicDetailResponse topic) {
            ToastUtil.showResToast(R.string.open_wx);
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = NetworkConstants.getInstance().getShareHost() + "/post/" + topic.id;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = topic.title;
            msg.description = topic.excerpt;
            // The thumbnail is the topic's attachment resized to 80 by 80 when there is one, or
            // else the launcher icon. It is then encoded as PNG bytes for thumbData.
            Bitmap thumb = null;
            if (!TextFormatter.isBlank(topic.attachment_url)) {
                thumb = ImageUtils.decodeBitmap(ImageUtils.getResizedImageFile(topic.attachment_url,
                        80, 80, 1024).getPath());
            } else {
                thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            }
            byte[] resizePhotoBytes = BitmapUtil.bitmapToPngBytes(thumb, true);
            msg.thumbData = resizePhotoBytes;
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = BitmapUtil.appendTimestamp("webPage");
            req.message = msg;
            // WXSceneSession sends the link to a single chat; onWxMoment is the same except that
            // it uses WXSceneTimeline.
            req.scene = SendMessageToWX.Req.WXSceneSession;
            MainApplication.getInstance().getWxApi().sendReq(req);
        }

        @Override
        public void onWxMoment(TopicDetailResponse topic) {
            ToastUtil.showResToast(R.string.open_wx);
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = NetworkConstants.getInstance().getShareHost() + "/post/" + topic.id;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = topic.title;
            msg.description = topic.excerpt;
            Bitmap thumb = null;
            if (!TextFormatter.isBlank(topic.attachment_url)) {
                thumb = ImageUtils.decodeBitmap(ImageUtils.getResizedImageFile(topic.attachment_url,
                        80, 80, 1024).getPath());
            } else {
                thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            }
            byte[] resizePhotoBytes = BitmapUtil.bitmapToPngBytes(thumb, true);
            msg.thumbData = resizePhotoBytes;
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = BitmapUtil.appendTimestamp("webPage");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            MainApplication.getInstance().getWxApi().sendReq(req);
        }

        @Override
        public void onWeibo(TopicDetailResponse topic) {
            ToastUtil.showResToast(R.string.open_wb);
            com.sina.weibo.sdk.api.WebpageObject mediaObject = new com.sina.weibo.sdk.api.WebpageObject();
            mediaObject.identify = com.sina.weibo.sdk.utils.Utility.generateGUID();
            mediaObject.title = topic.title;
            mediaObject.description = topic.excerpt;
            Bitmap thumb = null;
            if (!TextFormatter.isBlank(topic.attachment_url)) {
                thumb = ImageUtils.decodeBitmap(ImageUtils.getResizedImageFile(topic.attachment_url,
                        80, 80, 1025).getPath());
            } else {
                thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            }
            mediaObject.setThumbImage(thumb);
            mediaObject.actionUrl = NetworkConstants.getInstance().getShareHost() + "/post/" + topic.id;
            mediaObject.defaultText = topic.title;
            com.sina.weibo.sdk.api.TextObject text = new com.sina.weibo.sdk.api.TextObject();
            text.text = topic.title;
            final com.sina.weibo.sdk.api.WeiboMultiMessage weiboMessage = new com.sina.weibo.sdk.api.WeiboMultiMessage();
            weiboMessage.textObject = text;
            weiboMessage.mediaObject = mediaObject;
            com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest request = new com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest();
            request.transaction = String.valueOf(System.currentTimeMillis());
            request.multiMessage = weiboMessage;
            com.sina.weibo.sdk.auth.AuthInfo authInfo = new com.sina.weibo.sdk.auth.AuthInfo(TopicDetailActivity.this, MainApplication.getInstance().getWeiboAppId(),
                    MainApplication.getInstance().getWeiboRedirectUrl(), MainApplication.getInstance().getWeiboScope());
            // A stored access token is passed when there is one, or else an empty string.
            // onComplete stores the token parsed from the returned bundle for the next share.
            com.sina.weibo.sdk.auth.Oauth2AccessToken token = WeiboTokenStore.loadToken(TopicDetailActivity.this.getApplicationContext());
            String weiboToken = "";
            if (token != null) {
                weiboToken = token.getToken();
            }
            MainApplication.getInstance().getWeiboApi().sendRequest(TopicDetailActivity.this, request, authInfo, weiboToken, new com.sina.weibo.sdk.auth.WeiboAuthListener() {
                @Override
                public void onComplete(Bundle bundle) {
                    com.sina.weibo.sdk.auth.Oauth2AccessToken newToken = com.sina.weibo.sdk.auth.Oauth2AccessToken.parseAccessToken(bundle);
                    WeiboTokenStore.saveToken(TopicDetailActivity.this.getApplicationContext(), newToken);
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onWeiboException(com.sina.weibo.sdk.exception.WeiboException e) {
                }
            });
        }

        @Override
        public void onMore(TopicDetailResponse topic) {
            String url = NetworkConstants.getInstance().getShareHost() + "/post/" + topic.id;
            String title = topic.title;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share));
            // share_text is formatted with the title, the app name and the link, in that order.
            shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.share_text),
                    title, getString(R.string.my_app_name), url));
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));
        }

        @Override
        public void onCopyLink(TopicDetailResponse topic) {
            // The copied text is only the link, with no title.
            TextFormatter.copyToClipboard(NetworkConstants.getInstance().getShareHost() + "/post/" +
                    topic.id, TopicDetailActivity.this);
            ToastUtil.showResToast(R.string.copy_success);
        }
    };
    /**
     * Both menus are cleared before being inflated again from the updated topicState, so their
     * items are rebuilt rather than added twice. topicState must already be set by the TopicInfo
     * event.
     */
    private Subscriber<TopicStarredEvent> starResultListener = new Subscriber<TopicStarredEvent>() {
        @Override
        public void onEvent(TopicStarredEvent t) {
            adminMenu.getMenu().clear();
            moreMenu.getMenu().clear();
            topicState.starred = t.starred;
            inflateToolbarMenu(adminMenu, R.menu.menu_admin, topicState, menuItemListener);
            inflateToolbarMenu(moreMenu, R.menu.menu_admin, topicState, menuItemListener);
            // isStarred feeds starClickListener.
            isStarred = t.starred;
            if (t.starred) {
                ToastUtil.showResToast(R.string.star_success);
            } else {
                ToastUtil.showResToast(R.string.unstar_success);
            }
        }
    };
    /**
     * Takes the TopicInfo posted by loadTopic as the topic state and fills both menus from it.
     */
    private Subscriber<TopicInfo> topicStateListener = new Subscriber<TopicInfo>() {
        @Override
        public void onEvent(TopicInfo t) {
            topicState = t;
            inflateToolbarMenu(adminMenu, R.menu.menu_admin, t, menuItemListener);
            inflateToolbarMenu(moreMenu, R.menu.menu_admin, t, menuItemListener);
        }
    };
    /**
     * Rebuilds the menus in the same way as for starring, driven by the closed flag;
     * handleMenuItem then refuses edit and delete while the topic is closed.
     */
    private Subscriber<TopicClosedEvent> closeResultListener = new Subscriber<TopicClosedEvent>() {
        @Override
        public void onEvent(TopicClosedEvent t) {
            adminMenu.getMenu().clear();
            moreMenu.getMenu().clear();
            topicState.closed = t.closed;
            inflateToolbarMenu(adminMenu, R.menu.menu_admin, topicState, menuItemListener);
            inflateToolbarMenu(moreMenu, R.menu.menu_admin, topicState, menuItemListener);
            if (t.closed) {
                ToastUtil.showResToast(R.string.close_success);
            } else {
                ToastUtil.showResToast(R.string.reOpen_success);
            }
        }
    };
    /**
     * Half a second after a WebPageEvent, the placeholder fragment added in onCreate is removed
     * and its container hidden. The isFinishing check avoids a fragment transaction on an activity
     * that is already closing.
     */
    private Subscriber<WebPageEvent> webLoadedListener = new Subscriber<WebPageEvent>() {
        @Override
        public void onEvent(WebPageEvent t) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        getSupportFragmentManager().beginTransaction().remove(placeholderFragment).commit();
                        placeholderView.setVisibility(View.GONE);
                    }
                }
            }, 500);
        }
    };
    /**
     * When a TopicPostEvent arrives, the list is rebuilt from the event's topic. Rows are cleared,
     * paging is rewound, three topic rows are added and the first reply page is requested. No
     * TopicInfo is posted here, so topicState and the menus keep their values.
     */
    private Subscriber<TopicPostEvent> topicPublishedListener = new Subscriber<TopicPostEvent>() {
        @Override
        public void onEvent(TopicPostEvent t) {
            topic = t.topic;
            topicId = t.topic.id;
            resetReplies();
            TopicDetailResponse headerItem = TopicDetailResponse.clone(topic, "header");
            appendItem(headerItem);
            TopicDetailResponse bodyItem = TopicDetailResponse.clone(topic, "body");
            appendItem(bodyItem);
            TopicDetailResponse footerItem = TopicDetailResponse.clone(topic, "footer");
            appendItem(footerItem);
            loadReplies(null);
        }
    };
    private Subscriber<MentionUser> atChosenListener = new Subscriber<MentionUser>() {
        @Override
        public void onEvent(MentionUser t) {
            if (t.position == 4119) {
                mentionedUsers.put(t.user.id, t.user.username);
                replyInput.append(t.user.username + " ");
            }
        }
    };
    /**
     * Removes the first top-level row whose id matches. Child replies nested inside a row are not
     * searched, and an unknown id changes nothing.
     */
    private Subscriber<DeleteReplyEvent> replyDeletedListener = new Subscriber<DeleteReplyEvent>() {
        @Override
        public void onEvent(DeleteReplyEvent t) {
            String replyId = t.replyId;
            for (Object item : items) {
                if (item instanceof Replies && ((Replies) item).id.equals(replyId)) {
                    int index = items.indexOf(item);
                    items.remove(index);
                    adapter.notifyItemRemoved(index);
                    return;
                }
            }
        }
    };
    /**
     * Each ReactionRemovedEvent sends a delete request for its reaction and refreshes the footer
     * from the answer.
     */
    private Subscriber<ReactionRemovedEvent> reactionRemovedListener = new Subscriber<ReactionRemovedEvent>() {
        @Override
        public void onEvent(ReactionRemovedEvent t) {
            removeReaction(t.reaction);
        }
    };
    /**
     * Only the fully expanded and fully collapsed states change the floating bar; other states
     * leave it as it was.
     */
    private AppBarStateListener appBarStateListener = new com.calmevel.morespace.views.AppBarStateListener() {
        @Override
        public void onStateChanged(AppBarLayout appBarLayout, State state) {
            if (state == State.EXPANDED) {
                floatView.setVisibility(View.GONE);
            } else if (state == State.COLLAPSED) {
                floatView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Only request code 21793 is handled. It reads the first path of the selected list, which must
     * hold at least one entry, and previews the image when the path is non-blank and the file
     * exists; otherwise nothing happens.
     */
    public void handleImageResult(int requestCode, Intent data) {
        switch (requestCode) {
            case 21793:
                List<String> images = (List<String>) data.getSerializableExtra("intent_img_list_select");
                String imagePath = images.get(0);
                if (TextFormatter.isBlank(imagePath) || !new File(imagePath).exists()) {
                } else {
                    showPendingImage(new File(imagePath));
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are dropped before any data is read.
        if (resultCode != RESULT_CANCELED) {
            handleImageResult(requestCode, data);
        }
    }

    /**
     * Exactly one of send and share is shown: send whenever the field has text or the image area
     * is visible, and share otherwise.
     */
    private void updateSendButton() {
        if (replyInput.getText().length() > 0 || replyImageLayout.getVisibility() != View.GONE) {
            sendButton.setVisibility(View.VISIBLE);
            shareLayout.setVisibility(View.GONE);
        } else {
            shareLayout.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves child-reply mode and drops any pending image but keeps the typed text; the image
     * button comes back.
     */
    private void cancelReply() {
        isReplyMode = false;
        parentReplyId = null;
        replyImageLayout.setVisibility(View.GONE);
        pendingImage = null;
        publishImageButton.setVisibility(View.VISIBLE);
        updateSendButton();
    }

    /**
     * After the login check, opens a photo picker for a single image with a camera option; the
     * picked path is read in handleImageResult.
     */
    private View.OnClickListener publishImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (UserPreferences.getInstance().getToken() == null) {
                ToastUtil.showResToast(R.string.no_login);
                InvitationHelper.showInvitation(TopicDetailActivity.this);
            } else {
                new com.werb.pickphotoview.PickPhotoView.Builder(TopicDetailActivity.this)
                        .setPickPhotoSize(1)
                        .setShowCamera(true)
                        .setSpanCount(4).setLightStatusBar(true)
                        .setStatusBarColor("#ffffff")
                        .setToolbarColor("#ffffff")
                        .setToolbarIconColor("#000000")
                        .start();
            }
        }
    };

    /**
     * Order matters here. The collections and dialogs are created before initViews uses them, and
     * the topic id is read before loadTopic. The placeholder fragment covers the page until
     * webLoadedListener removes it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_detail);
        Window win = getWindow();
        // On KitKat and newer, the translucent status and navigation flags are cleared, so content
        // is not drawn behind the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        mentionedUsers = new HashMap<>();
        // The list is a CopyOnWriteArrayList, so the for-each loops that remove or replace an
        // entry mid-loop (replaceImageReply, replyDeletedListener) iterate a snapshot and do not
        // throw ConcurrentModificationException. It must exist before initViews hands it to
        // the adapter.
        items = new CopyOnWriteArrayList<>();
        replyMenuDialog = new ReplyMenuDialog(this, replyMenuListener);
        topicId = getIntent().getStringExtra("intent_topic_id");
        shareDialog = new SharePopupDialog(this, shareListener);
        toolbar = (MyToolbar) findViewById(R.id.toolbar);
        toolbar.setConfig("title");
        toolbar.setLeftIcon(R.mipmap.icon_back, R.color.black, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        adminMenu = new PopupMenu(this, toolbar.getRightIcon());
        toolbar.setRightIcon(R.mipmap.icon_more_black, R.color.black, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adminMenu.show();
            }
        });
        placeholderView = findViewById(R.id.placeholader);
        placeholderView.setVisibility(View.VISIBLE);
        // The placeholder fragment is instantiated with the application context and put into the
        // placeholder container.
        placeholderFragment = (PlaceholderFragment) android.support.v4.app.Fragment.instantiate(MainApplication.getInstance(), PlaceholderFragment.class.getName());
        getSupportFragmentManager().beginTransaction().replace(R.id.placeholader, placeholderFragment).commit();
        initViews();
        loadTopic();
        // Eight subscribers are registered after loadTopic has started; onDestroy removes the same
        // eight.
        EventBus.getInstance().register(topicStateListener);
        EventBus.getInstance().register(starResultListener);
        EventBus.getInstance().register(closeResultListener);
        EventBus.getInstance().register(webLoadedListener);
        EventBus.getInstance().register(topicPublishedListener);
        EventBus.getInstance().register(atChosenListener);
        EventBus.getInstance().register(replyDeletedListener);
        EventBus.getInstance().register(reactionRemovedListener);
    }

    /**
     * Unregisters every subscriber before the activity goes, so no further bus events reach this
     * screen.
     */
    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(topicStateListener);
        EventBus.getInstance().unregister(starResultListener);
        EventBus.getInstance().unregister(closeResultListener);
        EventBus.getInstance().unregister(webLoadedListener);
        EventBus.getInstance().unregister(topicPublishedListener);
        EventBus.getInstance().unregister(atChosenListener);
        EventBus.getInstance().unregister(replyDeletedListener);
        EventBus.getInstance().unregister(reactionRemovedListener);
        super.onDestroy();
    }
}
