/*
 * Shows the user's conversations, read from ConversationDatabase, in a list that has an
 * empty-state view. The list is built in onCreateView. Four bus listeners are registered in
 * onViewCreated and unregistered in onDestroyView. Each listener clears the same item list,
 * refills it from the database and notifies the adapter. Pulling to refresh only asks IMController
 * to sync; the list changes only when one of the listeners fires, and only the MessageNotifyEvent
 * and ReloadTabsEvent listeners stop the refresh spinner.
 */
package com.calmevel.morespace.ui.fragment.message;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.adapter2.ConversationItem;
import com.calmevel.morespace.controller.FlagEvent;
import com.calmevel.morespace.controller.TransitionBaseActivity;
import com.calmevel.morespace.database.ConversationDatabase;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.model.Conversation;
import com.calmevel.morespace.ui.fragment.home.ReloadTabsEvent;
import com.calmevel.morespace.ui.function.im.IMController;
import com.calmevel.morespace.ui.function.im.MessageNotifyEvent;
import com.calmevel.morespace.ui.function.login.SpaceResult;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.views.KoalaSwipeRefreshLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatFragment extends TransitionBaseActivity {

    private KoalaSwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    /**
     * The single list object that the adapter receives in onCreateView; the listeners mutate it in
     * place instead of replacing it, so the adapter and this field keep pointing at the same list.
     */
    private List<Object> items;
    private MoreAdapter adapter;
    private RelativeLayout emptyLayout;

    /**
     * Reloads the whole conversation list, ends any pull-to-refresh in progress and switches
     * between the list and the empty view.
     */
    private Subscriber<MessageNotifyEvent> imListener = new Subscriber<MessageNotifyEvent>() {
        @Override
        public void onEvent(MessageNotifyEvent event) {
            items.clear();
            items.addAll(ConversationDatabase.getConversations());
            adapter.notifyDataSetChanged();
            refreshLayout.setRefreshing(false);
            // This branch and its matching ones hide the empty view, or show it again if the
            // list becomes empty.
            if (items.size() != 0) {
                emptyLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Reloads the list but leaves the spinner and the empty view as they are, so a list that goes
     * from empty to filled through this event alone keeps showing the empty view.
     */
    private Subscriber<MessageBusTarget> messageListener = new Subscriber<MessageBusTarget>() {
        @Override
        public void onEvent(MessageBusTarget messageBusTarget) {
            items.clear();
            items.addAll(ConversationDatabase.getConversations());
            adapter.notifyDataSetChanged();

            // Only an unread total of exactly zero posts the flag; any other total posts nothing.
            if (ConversationDatabase.totalUnread == 0) {
                EventBus.getInstance().post(new FlagEvent(true));
            }
        }
    };

    /**
     * Same reload and empty-view switch as the MessageNotifyEvent listener, but it does not stop
     * the refresh spinner.
     */
    private Subscriber<SpaceResult> loginListener = new Subscriber<SpaceResult>() {
        @Override
        public void onEvent(SpaceResult spaceResult) {
            items.clear();
            items.addAll(ConversationDatabase.getConversations());
            adapter.notifyDataSetChanged();

            if (items.size() != 0) {
                emptyLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Package-private, unlike the other listeners, and does the same as the MessageNotifyEvent
     * listener.
     */
    Subscriber<ReloadTabsEvent> reloadTabsListener = new Subscriber<ReloadTabsEvent>() {
        @Override
        public void onEvent(ReloadTabsEvent event) {
            items.clear();
            items.addAll(ConversationDatabase.getConversations());
            adapter.notifyDataSetChanged();
            refreshLayout.setRefreshing(false);
            if (items.size() != 0) {
                emptyLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        // A copy-on-write list copies its array on each write, so every clear followed by addAll
        // in a listener makes two copies; anything that iterates the list sees a stable snapshot
        // during a reload.
        items = new CopyOnWriteArrayList<>();
        items.addAll(ConversationDatabase.getConversations());

        refreshLayout = (KoalaSwipeRefreshLayout) view.findViewById(R.id.sr);
        refreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.focus));
        emptyLayout = (RelativeLayout) view.findViewById(R.id.notify_null_layout);
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_notification_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The list is made visible first; the check below hides it again only when there is
        // nothing to show.
        recyclerView.setVisibility(View.VISIBLE);

        adapter = new MoreAdapter();
        adapter.register(Conversation.class, new ConversationItem());
        adapter.setItems(items);
        recyclerView.setAdapter(adapter);

        if (items.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        // A swipe only starts a sync; the spinner keeps running until a MessageNotifyEvent or
        // ReloadTabsEvent reaches this fragment.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                IMController.getInstance().syncMessages();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registration waits until the view exists because every listener uses refreshLayout,
        // emptyLayout, recyclerView or adapter, which are only assigned in onCreateView.
        EventBus.getInstance().register(imListener);
        EventBus.getInstance().register(messageListener);
        EventBus.getInstance().register(loginListener);
        EventBus.getInstance().register(reloadTabsListener);
    }

    @Override
    public void onDestroyView() {
        // All four listeners are unregistered before the view is destroyed, matching the
        // registrations in onViewCreated, so later events no longer reach views and an adapter
        // that are being torn down.
        EventBus.getInstance().unregister(imListener);
        EventBus.getInstance().unregister(messageListener);
        EventBus.getInstance().unregister(loginListener);
        EventBus.getInstance().unregister(reloadTabsListener);
        super.onDestroyView();
    }
}
