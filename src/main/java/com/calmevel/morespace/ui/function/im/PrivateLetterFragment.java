/*
 * Shows one private chat in a reversed RecyclerView whose item list keeps the newest message at
 * index 0, drawn at the bottom. The first page comes from MessageDatabase in onViewCreated. Pull
 * to refresh asks for messages before olderCursor, reading the database first and otherwise
 * fetching from the server, saving, and reading the database again. sendText and sendAttachment
 * insert loading placeholders that MessageUpdateEvent later replaces or marks failed, matched on
 * unique_id. EventBus subscribers registered in onViewCreated and removed in onDestroyView add
 * incoming messages and redraw rows, and the audio fields track one playing voice clip at a time.
 */
package com.calmevel.morespace.ui.function.im;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calmevel.morespace.adapter2.IncomingMessageDelegate;
import com.calmevel.morespace.adapter2.OutgoingMessageDelegate;
import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.adapter3.MoreTypeHelper;
import com.calmevel.morespace.adapter3.OnLoadMoreListener;
import com.calmevel.morespace.typeresolver.BaseClassResolver;
import com.calmevel.morespace.controller.TransitionBaseActivity;
import com.calmevel.morespace.database.MessageDatabase;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.HistoryMessageRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.PrivateMessageResponse;
import com.calmevel.morespace.network.response.model.ConversationMessage;
import com.calmevel.morespace.network.response.model.MessageAttachment;
import com.calmevel.morespace.network.response.model.User;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.ScreenUtils;
import com.calmevel.morespace.util.SystemInfoUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.util.media.AudioPlayer;
import com.calmevel.morespace.views.KoalaSwipeRefreshLayout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrivateLetterFragment extends TransitionBaseActivity {
    public RecyclerView recyclerView;
    private ImageView audioIcon;
    private KoalaSwipeRefreshLayout refreshLayout;
    /**
     * Ordered newest first: sends and incoming messages go to index 0, older pages are appended at
     * the end.
     */
    private List<Object> messages;

    /**
     * Timestamp cursor for the next older page, set by addMessages. It stays blank until a
     * non-empty load, and while blank, refresh just stops the spinner.
     */
    private String olderCursor;
    private String channel;
    private MoreAdapter adapter;

    OnLoadMoreListener scrollListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore(View view) {

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Posts ImMarker for every scroll step with negative dy.
            if (dy < 0)
                EventBus.getInstance().post(new ImMarker());
        }

        @Override
        public boolean canLoadMore() {
            // Returning false keeps the adapter's load-more from firing; older pages come only
            // from pull to refresh.
            return false;
        }

        @Override
        public void onLoadFinished(View view) {

        }
    };

    private View.OnClickListener resendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row view must carry its ConversationMessage under icc_tag_message.
            final ConversationMessage message = (ConversationMessage) v.getTag(R.id.icc_tag_message);
            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
            dialog.setTitle(R.string.re_send).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The failed row is removed before ResendEvent is posted, and the same message
                    // object is handed on with the event.
                    int index = messages.indexOf(message);
                    messages.remove(index);
                    adapter.notifyItemRemoved(index);
                    EventBus.getInstance().post(new ResendEvent(message));
                }
            }).setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            }).show();
        }
    };

    private Subscriber<NewMessageEvent> messageSentListener = new Subscriber<NewMessageEvent>() {
        @Override
        public void onEvent(NewMessageEvent event) {
            // Messages from the current user are skipped here because sendText and sendAttachment
            // already placed them. Others go through addIncomingMessage, which also stores them.
            if (event.message != null)
                if (!event.message.sender.id.equals(UserPreferences.getInstance().getCurrentSession(true).id))
                    addIncomingMessage(event.message);
        }
    };

    private Subscriber<ScrollToTopEvent> scrollToTopListener = new Subscriber<ScrollToTopEvent>() {
        @Override
        public void onEvent(ScrollToTopEvent event) {
            // Position 0 is the newest message, shown at the bottom by the reversed layout.
            recyclerView.smoothScrollToPosition(0);
        }
    };

    private Subscriber<MessageUpdateEvent> messageUpdateListener = new Subscriber<MessageUpdateEvent>() {
        @Override
        public void onEvent(MessageUpdateEvent event) {
            if (event.message != null) {
                // messages is a CopyOnWriteArrayList, so this loop walks a snapshot and the remove
                // and add inside it do not throw ConcurrentModificationException.
                for (Object object : messages) {
                    if (object instanceof ConversationMessage)
                        if (!TextFormatter.isBlank(((ConversationMessage) object).unique_id) && ((ConversationMessage) object).unique_id.equals(event.message.unique_id)) {
                            int index = messages.indexOf(object);
                            messages.remove(index);
                            // The server copy takes the placeholder's index. loading is cleared
                            // and the type set to out_message, so the resolver still picks the
                            // outgoing delegate.
                            event.message.loading = false;
                            event.message.setMessageType("out_message");
                            messages.add(index, event.message);
                            adapter.notifyItemChanged(index);
                        }
                }
            }
            // On failure the placeholder stays where it is and is only flagged, which lets the
            // outgoing delegate draw it as failed.
            if (!TextFormatter.isBlank(event.failedUniqueId)) {
                for (Object object : messages) {
                    if (object instanceof ConversationMessage)
                        if (!TextFormatter.isBlank(((ConversationMessage) object).unique_id) && ((ConversationMessage) object).unique_id.equals(event.failedUniqueId)) {
                            int index = messages.indexOf(object);
                            ((ConversationMessage) object).loading = false;
                            ((ConversationMessage) object).failed = true;
                            adapter.notifyItemChanged(index);
                        }
                }
            }
        }
    };

    private Subscriber<ItemChangedEvent> itemChangedListener = new Subscriber<ItemChangedEvent>() {
        @Override
        public void onEvent(ItemChangedEvent event) {
            // The position must lie inside the list; a null entry is skipped without a redraw.
            if (messages.get(event.position) != null) {
                adapter.notifyItemChanged(event.position);
            }
        }
    };

    /**
     * Taken from the clicked view's tag, then overwritten when the player handler reports what
     * code 2.
     */
    int audioDuration;
    private AudioPlayer audioPlayer;
    private String playingAudioPath;
    private boolean audioPlaying = false;
    private View.OnClickListener audioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String audioPath = (String) v.getTag(R.id.icc_tag_audio_path);
            // audioIcon still points at the previous clip's icon here, so it is reset to black
            // before being reassigned below.
            if (audioPlaying && !playingAudioPath.equals(audioPath)) {
                audioIcon.clearColorFilter();
                audioIcon.setColorFilter(getContext().getResources().getColor(R.color.black));
                audioPlayer.pause();
                audioPlayer.stop();
                audioPlaying = false;
            }
            playingAudioPath = audioPath;
            // The tag must hold an Integer, which is unboxed by the cast.
            audioDuration = (int) v.getTag(R.id.icc_tag_audio_duration);
            RelativeLayout relativeLayout = (RelativeLayout) v;
            audioIcon = (ImageView) relativeLayout.findViewById(R.id.iv_audio_play);
            // With a blank path nothing plays or stops, although playingAudioPath and audioIcon
            // have already been replaced.
            if (!TextFormatter.isBlank(audioPath)) {
                // Clicking while a clip plays stops it instead, including a click on the clip that
                // is playing.
                if (!audioPlaying) {
                    audioIcon.clearColorFilter();
                    audioIcon.setColorFilter(getContext().getResources().getColor(R.color.gray));
                    startAudioPlayback();
                    audioPlayer.play(audioPath);
                    audioPlaying = true;
                } else {
                    audioIcon.clearColorFilter();
                    audioIcon.setColorFilter(getContext().getResources().getColor(R.color.black));
                    audioPlayer.pause();
                    audioPlayer.stop();
                    audioPlaying = false;
                }
            }
        }
    };

    /**
     * Clears the flag and pauses only; the icon colour is left as it is.
     */
    private void stopAudio() {
        if (audioPlaying) {
            audioPlaying = false;
            audioPlayer.pause();
        }
    }

    /**
     * A new AudioPlayer is built for every play, after stopping the current one. new Handler()
     * binds to the calling thread's Looper, so the callbacks below run on the thread that started
     * playback.
     */
    private void startAudioPlayback() {
        if (audioPlaying) {
            audioPlayer.pause();
            audioPlayer.stop();
        }
        audioPlayer = new AudioPlayer(getActivity(), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // What code -28 calls stopAudio, code 0 clears the flag and turns the icon
                    // black, and code 2 stores msg.obj as the duration.
                    case -28: {
                        stopAudio();
                        break;
                    }
                    case 0: {
                        audioPlaying = false;
                        audioIcon.clearColorFilter();
                        audioIcon.setColorFilter(getContext().getResources().getColor(R.color.black));
                        break;
                    }
                    case 1: {
                        int currentPosition = (Integer) msg.obj;
                        break;
                    }
                    case 2: {
                        audioDuration = (Integer) msg.obj;
                        break;
                    }
                }
            }
        });
    }

    private void addIncomingMessage(ConversationMessage message) {
        message.setMessageType("in_message");
        // Index 0 is the newest slot, at the bottom of the reversed list.
        messages.add(0, message);
        adapter.notifyItemInserted(0);
        recyclerView.smoothScrollToPosition(0);
        // Stored after it is shown.
        MessageDatabase.saveMessage(message);
    }

    @SuppressWarnings("unchecked")
    private void addMessages(Object result) {
        int position = messages.size();
        if (result instanceof ArrayList) messages.addAll((ArrayList) result);
        else messages.add(result);
        MoreTypeHelper.notifyItems(adapter, messages);
        adapter.notifyItemRangeInserted(position, messages.size() - position);
        // position is 0 only on the first load; later pages also scroll the list by -60 dp.
        if (position != 0) recyclerView.smoothScrollBy(0, ScreenUtils.dpToPx(-60.0F));
        if (!messages.isEmpty()) {
            // cursor for the next page: just before the oldest loaded message
            ConversationMessage message = (ConversationMessage) messages.get(messages.size() - 1);
            // The last item must be a ConversationMessage. An oldest ts of "100.25" gives
            // 100.249995, rounded to six places as "100.249995", so the next query starts just
            // below it.
            olderCursor = new BigDecimal(Double.parseDouble(message.ts) - 0.000005).setScale(6, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
        }
        // Ends the refresh spinner for both database and server paths.
        refreshLayout.setRefreshing(false);
    }

    /**
     * Database first. A non-empty result is added after 250 ms on the calling thread's Looper; an
     * empty one goes to the server.
     */
    private void loadMessagesBefore(final String before) {
        final List<ConversationMessage> result = MessageDatabase.getMessages(channel, before);
        if (!result.isEmpty())
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    addMessages(result);
                }
            }, 250L);
        else fetchHistoryMessages(before);
    }

    private void fetchHistoryMessages(final String before) {
        HistoryMessageRequest request = new HistoryMessageRequest(channel);
        request.addParams("before", before);
        // Server pages are 30 messages, and this request's task id names the channel.
        request.addParams("size", "30");
        new RequestLogic.Builder()
                .setTaskId("history_message:" + channel)
                .setRequest(request)
                .setListener(new KoalaTaskListener<PrivateMessageResponse>() {
                                 protected void onPrivateMessages(PrivateMessageResponse response) {
                                     if (response.respCode == 0) {
                                         // An empty page only shows a toast, and olderCursor stays
                                         // unchanged.
                                         if (response.messages.isEmpty())
                                             ToastUtil.showResToast(R.string.load_null);
                                         else {
                                             // Saved, then read back through loadMessagesBefore
                                             // with the same cursor, so the list is always filled
                                             // from the database.
                                             MessageDatabase.saveMessages(response.messages);
                                             loadMessagesBefore(before);
                                         }
                                     } else ErrorMessages.handleError(response.respError.code);
                                     // Runs on every outcome, so the spinner never stays on after
                                     // a response.
                                     refreshLayout.setRefreshing(false);
                                 }

                                 @Override
                                 protected void onResponse(PrivateMessageResponse response) {
                                     onPrivateMessages(response);
                                 }
                             }
                ).build().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_private_letter, container, false);
        // The intent extra intent_user must be a User; the channel is "D" followed by its id.
        channel = "D" + ((User) getActivity().getIntent().getSerializableExtra("intent_user")).id;
        // Copy-on-write, so listeners can change the list while iterating over it.
        messages = new CopyOnWriteArrayList<>();
        refreshLayout = (KoalaSwipeRefreshLayout) view.findViewById(R.id.sr);
        refreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.focus));
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_private_letter_rv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setReverseLayout(true);
        // Reverse layout with stack-from-end puts index 0 at the bottom, so the newest message
        // sits there.
        linearLayoutManager.setStackFromEnd(true);
        adapter = new MoreAdapter();
        adapter.setItems(messages);
        adapter.register(ConversationMessage.OutMessage.class, new OutgoingMessageDelegate(resendClickListener, audioClickListener));
        adapter.register(ConversationMessage.InMessage.class, new IncomingMessageDelegate(audioClickListener));
        adapter.setResolver(new BaseClassResolver() {
            @Override
            public Class resolveClass(Object object) {
                // ConversationMessage rows resolve to their typeClass, which setMessageType sets,
                // so one model class maps to the incoming or outgoing delegate.
                if (object instanceof ConversationMessage) return ((ConversationMessage) object).typeClass;
                else return object.getClass();
            }
        });
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // A zero change duration makes notifyItemChanged updates, such as loading to sent, redraw
        // without the cross-fade.
        recyclerView.getItemAnimator().setChangeDuration(0L);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!TextFormatter.isBlank(olderCursor))
                    loadMessagesBefore(olderCursor);
                else refreshLayout.setRefreshing(false);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        EventBus.getInstance().register(messageSentListener);
        EventBus.getInstance().register(messageUpdateListener);
        EventBus.getInstance().register(itemChangedListener);
        EventBus.getInstance().register(scrollToTopListener);
        // Subscribers are registered first, then the first page is read from the database with a
        // null cursor and the list is scrolled to the newest row.
        addMessages(MessageDatabase.getMessages(channel, null));
        recyclerView.scrollToPosition(0);
    }

    @Override
    public void onDestroyView() {
        // Unregisters exactly the four subscribers registered in onViewCreated.
        EventBus.getInstance().unregister(messageSentListener);
        EventBus.getInstance().unregister(messageUpdateListener);
        EventBus.getInstance().unregister(itemChangedListener);
        EventBus.getInstance().unregister(scrollToTopListener);
        super.onDestroyView();
    }

    /**
     * Inserts a loading placeholder for an outgoing attachment. It is not stored here;
     * MessageUpdateEvent later swaps it for the server copy or marks it failed by unique_id.
     */
    public void sendAttachment(MessageAttachment attachment, String unique_id) {
        final ConversationMessage message = new ConversationMessage();
        message.setMessageType("out_message");
        message.sender = UserPreferences.getInstance().getCurrentSession(true).cloneUser();
        message.media_type = attachment.type;
        message.attachment = attachment;
        message.channel = channel;
        // Seconds as a double. String.valueOf on a value this large uses exponent form, e.g.
        // 1500000000123 ms gives "1.500000000123E9", which Double.parseDouble still reads.
        message.ts = String.valueOf(SystemInfoUtils.nowMillis() / 1000.0);
        message.unique_id = unique_id;
        message.loading = true;
        messages.add(0, message);
        adapter.notifyItemInserted(0);
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Same placeholder flow as sendAttachment, for a text message.
     */
    public void sendText(String text, String unique_id) {
        final ConversationMessage message = new ConversationMessage();
        message.setMessageType("out_message");
        message.sender = UserPreferences.getInstance().getCurrentSession(true).cloneUser();
        message.media_type = "text";
        message.text = text;
        message.channel = channel;
        message.ts = String.valueOf(SystemInfoUtils.nowMillis() / 1000.0);
        message.unique_id = unique_id;
        message.loading = true;
        messages.add(0, message);
        adapter.notifyItemInserted(0);
        recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops playback and returns the icon to black, so no clip keeps playing while the screen
        // is paused.
        if (audioPlaying) {
            audioPlayer.pause();
            audioPlayer.stop();
            audioPlaying = false;
            audioIcon.clearColorFilter();
            audioIcon.setColorFilter(getContext().getResources().getColor(R.color.black));
        }
    }
}
