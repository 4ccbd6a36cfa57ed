/*
 * Keeps the local conversation and message stores in step with the server for the signed-in user,
 * through one lazily created instance that also holds the WebSocketClient. openIM connects the
 * socket and calls syncMessages. That either pages through offline messages newer than the latest
 * stored timestamp or, when nothing is stored, pages through conversations and then each
 * conversation's history. Every fetched message passes through downloadMedia, which saves it,
 * pulls any image, audio or video file, and posts NewMessageEvent and MessageNotifyEvent to the
 * EventBus. Each response handler starts the next page request itself, so paging continues until
 * the server reports no more.
 */
package com.calmevel.morespace.ui.function.im;

import com.calmevel.morespace.controller.FlagMessageEvent;
import com.calmevel.morespace.database.ConversationDatabase;
import com.calmevel.morespace.database.MessageDatabase;
import com.calmevel.morespace.network.im.WebSocketClient;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.ConversationsRequest;
import com.calmevel.morespace.network.request.HistoryMessageRequest;
import com.calmevel.morespace.network.request.NotificationRequest;
import com.calmevel.morespace.network.request.OfflineMessageRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.ConversationsResponse;
import com.calmevel.morespace.network.response.NotificationResponse;
import com.calmevel.morespace.network.response.OfflineMessageResponse;
import com.calmevel.morespace.network.response.PrivateMessageResponse;
import com.calmevel.morespace.network.response.model.Conversation;
import com.calmevel.morespace.network.response.model.ConversationMessage;
import com.calmevel.morespace.util.OssTransfer;
import com.calmevel.morespace.util.StringPairLogger;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.util.event.EventBus;

import java.math.BigDecimal;
import java.util.List;

public class IMController {
    /**
     * volatile is required by the double-checked locking in getInstance, so another thread never
     * reads a reference to a partly constructed controller.
     */
    private static volatile IMController instance = null;
    /**
     * Next conversations page to request, starting at 1. The conversations handler advances it
     * while the server reports more, and syncMessages passes its current value. It is only
     * incremented, never reset, within this class.
     */
    private int page = 1;
    private WebSocketClient webSocketClient;

    private IMController() {
        // The socket client is fetched once here and reused by openIM and closeIM.
        webSocketClient = WebSocketClient.getInstance();
    }

    public static IMController getInstance() {
        // The first check skips locking once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (IMController.class) {
                if (instance == null) {
                    instance = new IMController();
                }
            }
        }
        return instance;
    }

    /**
     * Requests one page of 10 conversations. The parameter shadows the field, and follow-up pages
     * are driven from the field inside the handler.
     */
    private void loadConversations(final int page) {
        StringPairLogger.logWarning("IMController", "initConversation " + String.valueOf(page) + " start!");
        ConversationsRequest request = new ConversationsRequest();
        request.addParams("page", String.valueOf(page));
        request.addParams("per_page", String.valueOf(10));
        new RequestLogic.Builder()
                .setTaskId("conversations")
                .setRequest(request)
                .setListener(new KoalaTaskListener<ConversationsResponse>(KoalaTaskListener.MODE.BACKGROUND) {
                                 protected void onConversations(ConversationsResponse response) {
                                     // A non-zero respCode ends paging with no event and no
                                     // further request.
                                     if (response.respCode == 0) {
                                         if (!response.conversations.isEmpty()) {
                                             List<String> channels = ConversationDatabase.getChannels();
                                             for (Conversation conversation : response.conversations) {
                                                 // A known channel is rewritten only when its stored
                                                 // timestamp differs from the incoming top message's
                                                 // ts, compared as strings, so "1.50" and "1.5" count
                                                 // as different. An unknown channel is inserted.
                                                 if (channels.contains(conversation.channel)) {
                                                     if (!ConversationDatabase.getConversationTs(conversation.channel).equals(conversation.getTop_message().ts)) {
                                                         ConversationDatabase.updateConversation(conversation);
                                                     }
                                                 } else {
                                                     ConversationDatabase.saveConversation(conversation);
                                                 }
                                                 // fromFaye is false, so the top message is stored
                                                 // and may raise MessageNotifyEvent but never
                                                 // NewMessageEvent.
                                                 downloadMedia(conversation.top_message, false);
                                             }
                                             // Runs after every non-empty page and walks all
                                             // stored conversations, not only the ones on this
                                             // page.
                                             loadConversationHistories();
                                         }
                                         // While more pages exist, the field is bumped and the
                                         // next request starts from inside this handler. The last
                                         // page posts a MessageNotifyEvent with no message, which
                                         // marks the end of paging.
                                         if (response.meta.more) {
                                             IMController.this.page++;
                                             loadConversations(IMController.this.page);
                                         } else {
                                             EventBus.getInstance().post(new MessageNotifyEvent());
                                         }
                                     }
                                 }

                                 @Override
                                 protected void onResponse(ConversationsResponse response) {
                                     onConversations(response);
                                 }
                             }
                ).build().execute();
    }

    /**
     * The after cursor is a decimal timestamp string built by syncMessages. Each request asks for
     * up to 50 messages.
     */
    private void loadOfflineMessages(String after) {
        StringPairLogger.logWarning("IMController", "getOfflineMessage start!");
        OfflineMessageRequest request = new OfflineMessageRequest();
        request.addParams("after", after);
        request.addParams("size", String.valueOf(50));
        new RequestLogic.Builder()
                .setRequest(request).setTaskId("offline_message").setListener(new KoalaTaskListener<OfflineMessageResponse>(KoalaTaskListener.MODE.BACKGROUND) {
                    protected void onOfflineMessages(OfflineMessageResponse response) {
                        if (response.respCode == 0) {
                            if (!response.messages.isEmpty()) {
                                for (ConversationMessage message : response.messages) {
                                    // downloadMedia stores each message, which also moves the
                                    // newest stored timestamp forward.
                                    downloadMedia(message, false);
                                }
                            }
                            // The next page takes no cursor from this response. syncMessages
                            // recomputes it from MessageDatabase.getLastTsAll(), which now
                            // includes the messages just saved.
                            if (response.meta.more) {
                                syncMessages();
                            } else {
                                EventBus.getInstance().post(new MessageNotifyEvent());
                            }
                        }
                    }

                    @Override
                    protected void onResponse(OfflineMessageResponse response) {
                        onOfflineMessages(response);
                    }
                })
                .build().execute();
    }

    /**
     * Fetches up to 15 messages older than before in one channel and stores each through
     * downloadMedia. It does not page further, posts no completion event, and ignores a non-zero
     * respCode.
     */
    private void loadHistoryMessages(final String channel, final String before) {
        StringPairLogger.logWarning("IMController", "getHistoryMessage before " + before + " start!");
        HistoryMessageRequest request = new HistoryMessageRequest(channel);
        request.addParams("before", before);
        request.addParams("size", "15");
        new RequestLogic.Builder()
                .setRequest(request).setTaskId("message_" + channel)
                .setListener(new KoalaTaskListener<PrivateMessageResponse>(KoalaTaskListener.MODE.BACKGROUND) {
                    protected void onPrivateMessages(PrivateMessageResponse response) {
                        if (response.respCode == 0) {
                            if (!response.messages.isEmpty()) {
                                for (ConversationMessage message : response.messages) {
                                    downloadMedia(message, false);
                                }
                            }
                        }
                    }

                    @Override
                    protected void onResponse(PrivateMessageResponse response) {
                        onPrivateMessages(response);
                    }
                })
                .build().execute();
    }

    /**
     * Uses the stored notify timestamp as the before cursor for up to 30 notifications. Unlike the
     * other requests here, its listener is built without the BACKGROUND mode.
     */
    private void checkNotification() {
        final String ts = UserPreferences.getInstance().getNotifyTs();
        // With a blank stored timestamp no request is made at all.
        if (!TextFormatter.isBlank(ts)) {
            NotificationRequest request = new NotificationRequest();
            request.addParams("before", ts);
            request.addParams("count", "30");
            new RequestLogic.Builder().setRequest(request).setTaskId("notify_judge")
                    .setListener(new KoalaTaskListener<NotificationResponse>() {
                        protected void onNotifications(NotificationResponse response) {
                            if (response.respCode == 0) {
                                // The first notification's ts is compared numerically with the
                                // stored one: stored "100.5" and first "101.2" give 101.2 > 100.5
                                // and post FlagMessageEvent(false). Equal or older posts nothing.
                                if (!response.notifications.isEmpty() && Double.parseDouble(response.notifications.get(0).ts) > Double.parseDouble(ts))
                                    EventBus.getInstance().post(new FlagMessageEvent(false));
                            }
                        }

                        @Override
                        protected void onResponse(NotificationResponse response) {
                            onNotifications(response);
                        }
                    }).build().execute();
        }
    }

    /**
     * For each stored conversation, asks for history before its top message's ts, so the already
     * saved top message is not fetched again.
     */
    private void loadConversationHistories() {
        for (Conversation conversation : ConversationDatabase.getConversations()) {
            String ts = conversation.top_message.ts;
            loadHistoryMessages(conversation.channel, ts);
        }
    }

    /**
     * Synchronized on the singleton, so concurrent callers save and start downloads one at a time.
     * fromFaye decides whether NewMessageEvent is posted.
     */
    public synchronized void downloadMedia(final ConversationMessage message, final boolean fromFaye) {
        if (fromFaye)
            StringPairLogger.logWarning("IMController", "downloadMedia from Faye start!");
        else
            StringPairLogger.logWarning("IMController", "downloadMedia from Server start!");
        // Saved before the media type is checked, so location and unrecognised types are stored
        // too, and a message is kept even if its file download never succeeds.
        MessageDatabase.saveMessage(message);
        switch (message.media_type) {
            case "audio":
            case "image":
                // Events are posted only from onSuccess, so an audio or image message without an
                // attachment, or whose download fails, raises no event.
                if (message.attachment != null) {
                    OssTransfer.downloadResource("message", message.attachment.key, new OssTransfer.TransferCallback() {
                        @Override
                        public void onSuccess() {
                            if (fromFaye)
                                EventBus.getInstance().post(new NewMessageEvent(message));
                            // MessageNotifyEvent is only posted for messages from someone other
                            // than the current session's user.
                            if (!message.sender.id.equals(UserPreferences.getInstance().getCurrentSession(true).id))
                                EventBus.getInstance().post(new MessageNotifyEvent(message));
                        }
                    });
                }
                break;
            case "video":
                if (message.attachment != null) {
                    // the video's preview image is fetched first, then the video itself
                    OssTransfer.downloadResource("message", message.attachment.key.replace(".mp4", ".jpg"), new OssTransfer.TransferCallback() {
                        @Override
                        public void onSuccess() {
                            // For example, key "m/a.mp4" fetches "m/a.jpg" first and then
                            // "m/a.mp4". Events wait for both to succeed, and if the preview fails
                            // the video is never requested.
                            OssTransfer.downloadResource("message", message.attachment.key, new OssTransfer.TransferCallback() {
                                @Override
                                public void onSuccess() {
                                    if (fromFaye)
                                        EventBus.getInstance().post(new NewMessageEvent(message));
                                    if (!message.sender.id.equals(UserPreferences.getInstance().getCurrentSession(true).id))
                                        EventBus.getInstance().post(new MessageNotifyEvent(message));
                                }
                            });
                        }
                    });
                }
                break;
            // Text needs no download, so its events are posted at once.
            case "text":
                if (fromFaye)
                    EventBus.getInstance().post(new NewMessageEvent(message));
                if (!message.sender.id.equals(UserPreferences.getInstance().getCurrentSession(true).id))
                    EventBus.getInstance().post(new MessageNotifyEvent(message));
                break;
            // Location and any other media type are only stored, with no events.
            case "location":
            default:
                break;
        }
    }

    /**
     * Connects the socket, then syncs once over HTTP.
     */
    public void openIM() {
        StringPairLogger.logWarning("IMController", "openIM!");
        webSocketClient.connect();
        syncMessages();
    }

    public void closeIM() {
        StringPairLogger.logWarning("IMController", "closeIM!");
        webSocketClient.disconnect();
    }

    /**
     * Disconnects before connecting, so a fresh socket and a fresh sync follow.
     */
    public void switchIM() {
        StringPairLogger.logWarning("IMController", "switchIM!");
        closeIM();
        openIM();
    }

    /**
     * Does nothing without a token.
     */
    public void syncMessages() {
        if (UserPreferences.getInstance().getToken() != null) {
            double ts = MessageDatabase.getLastTsAll();
            // ask only for messages newer than the latest stored one
            BigDecimal bigDecimal = new BigDecimal(ts + 0.000001).setScale(6, BigDecimal.ROUND_HALF_UP);
            // For example, a stored ts of 100.25 becomes 100.250001, rounded to six places and
            // sent as "100.250001". A ts of 0 means nothing is stored, so conversations are loaded
            // from the current page instead.
            if (ts != 0) loadOfflineMessages(bigDecimal.stripTrailingZeros().toPlainString());
            else loadConversations(page);
            ConversationDatabase.getConversations();
            // The notification check runs on every sync, whichever branch was taken above.
            checkNotification();
        }
    }

}
