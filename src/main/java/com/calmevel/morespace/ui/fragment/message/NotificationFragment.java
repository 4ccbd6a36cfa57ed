/*
 * Shows the signed-in user's notifications as a paged list with pull-to-refresh and
 * load-on-scroll. onCreateView must run first: it builds the views and a single
 * CopyOnWriteArrayList that the adapter renders from. onViewCreated and the swipe handler clear
 * that list and request the first page (after = null). loadMoreListener requests later pages using
 * lastId as the cursor. Each response appends merged items, updates lastId and hasMore, and may
 * chain another request. It then removes any Footer, clears the loading flag and redraws the list.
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

import com.calmevel.morespace.adapter2.InformItemDelegate;
import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.adapter3.MoreTypeHelper;
import com.calmevel.morespace.adapter3.OnLoadMoreListener;
import com.calmevel.morespace.controller.FlagMessageEvent;
import com.calmevel.morespace.controller.TransitionBaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.NotificationRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.NotificationResponse;
import com.calmevel.morespace.network.response.model.Footer;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.views.KoalaSwipeRefreshLayout;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NotificationFragment extends TransitionBaseActivity {
    private KoalaSwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private MoreAdapter adapter;
    private RelativeLayout emptyLayout;
    /**
     * Items the adapter renders, set on it in onCreateView. Holds MergeNotification entries plus,
     * while a page is loading, at most one trailing Footer.
     */
    private List<Object> notifications;
    /**
     * Id of the last raw notification in the latest non-empty page, sent as "after" for the next
     * page; null means start from the first page.
     */
    private String lastId;
    /**
     * Copied from the server's meta.more on each successful response; gates both
     * loadMoreListener.canLoadMore and the chained fetch below.
     */
    private boolean hasMore;

    /**
     * Requests up to 30 notifications after the given id. All UI and list updates happen in the
     * listener when the response arrives.
     */
    private void loadNotifications(final String after) {
        NotificationRequest request = new NotificationRequest();
        request.addParams("after", after);
        request.addParams("count", "30");
        new RequestLogic.Builder().setTaskId("notifications").setRequest(request).setListener(new KoalaTaskListener<NotificationResponse>() {
            protected void handleResponse(NotificationResponse resp) {
                if (resp.respCode == 0) {
                    hasMore = resp.meta.more;
                    // An empty first page switches to the empty layout. An empty later page leaves
                    // the current list on screen.
                    if (resp.notifications.isEmpty()) {
                        if (after == null) {
                            recyclerView.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Stores the ts of the first notification of the first page only.
                        if (after == null) {
                            UserPreferences.getInstance().saveNotifyTs(resp.notifications.get(0).ts);
                        }
                        emptyLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        // The cursor comes from the raw notifications, not from the merged list,
                        // so the next page continues from the server's last returned item.
                        lastId = resp.notifications.get(resp.notifications.size()-1).id;
                        List<NotificationResponse.MergeNotification> list = resp.merge();
                        addItems(list);
                        // Fetch the next page while fewer than 10 items are shown
                        if (notifications.size() < 10 && hasMore) {
                            loadNotifications(lastId);
                        }
                        // Posted only for pages that contain notifications, not for empty or
                        // failed responses.
                        EventBus.getInstance().post(new FlagMessageEvent(true));
                    }
                }
                else {
                    // On failure only the first page falls back to the empty layout; already shown
                    // pages stay visible.
                    if (after == null) {
                        recyclerView.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                    ErrorMessages.handleError(resp.respError.code);
                }
                // Runs for every response, success or error. It drops the Footer added by
                // onLoadMore and clears loading; otherwise onLoadMore would never append a footer
                // again.
                loadMoreListener.removeFooters(notifications);
                loadMoreListener.loading = false;
                adapter.notifyDataSetChanged();
                // Stops the spinner started by onViewCreated or by a swipe.
                refreshLayout.setRefreshing(false);
            }

            @Override
            protected void onResponse(NotificationResponse response) {
                handleResponse(response);
            }
        }).build().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        emptyLayout = (RelativeLayout) view.findViewById(R.id.notify_null_layout);
        refreshLayout = (KoalaSwipeRefreshLayout) view.findViewById(R.id.fragment_notification_sr);
        refreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.focus));
        notifications = new CopyOnWriteArrayList<Object>();
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_notification_rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // Scrolling to the end drives paging through loadMoreListener.
        recyclerView.addOnScrollListener(loadMoreListener);
        adapter = new MoreAdapter();
        adapter.registerAll();
        // Registered after registerAll so merged notifications are drawn by InformItemDelegate.
        adapter.register(NotificationResponse.MergeNotification.class, new InformItemDelegate());
        adapter.setItems(notifications);
        recyclerView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe resets paging state (list, hasMore, lastId) before reloading from the
                // first page.
                emptyLayout.setVisibility(View.GONE);
                notifications.clear();
                hasMore = true;
                lastId = null;
                loadNotifications(null);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        notifications.clear();
        hasMore = true;
        // Shows the spinner for the initial load; handleResponse hides it.
        refreshLayout.setRefreshing(true);
        loadNotifications(null);
    }

    /**
     * Uses the inherited loading flag to avoid stacking footers. It is set in onLoadMore and
     * cleared only in handleResponse.
     */
    OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {
        @Override
        public boolean canLoadMore() {
            return hasMore;
        }

        @Override
        public void onLoadMore(View loadMoreView) {
            if (!loading) {
                loading = true;
                // Append a footer item unless one is already at the end
                if (notifications.size() > 0 && !(notifications.get(notifications.size() - 1) instanceof Footer)) {
                    Footer footer = new Footer();
                    addItems(footer);
                    // The full redraw is posted to the view's thread so it runs after the current
                    // scroll callback returns.
                    loadMoreView.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }

        @Override
        public void onLoadFinished(View loadMoreView) {
            // The next page is requested 500 ms later. loading is cleared when the request
            // answers.
            loadMoreView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Reads lastId when the runnable runs, 500 ms later, not when it was
                    // scheduled.
                    loadNotifications(lastId);
                }
            }, 500L);
        }
    };

    /**
     * A List argument is appended element by element; any other object, such as a Footer, is
     * appended as one item. MoreTypeHelper is then notified with the whole list.
     */
    private void addItems(Object newItems) {
        if (newItems instanceof List) {
            notifications.addAll((Collection) newItems);
        }
        else {
            notifications.add(newItems);
        }
        MoreTypeHelper.notifyItems(adapter, notifications);
    }
}
