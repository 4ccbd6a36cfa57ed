/*
 * Shows a paged, pull-to-refresh list of topics requested with type "popular_discussed", ten per
 * page. onCreateView builds the list, adapter and refresh handler, and onViewCreated then resets
 * paging and requests page 1. When the list is scrolled, loadMoreListener appends a Footer row
 * and, 500 ms later, requests the current page. handleTopics appends the returned topics, advances
 * page, stores whether more exist, strips footers, clears the loading flag and stops the spinner.
 * The adapter, the load callbacks and the topic-change subscriber all share items; the subscriber
 * is registered in onViewCreated and removed in onDestroyView.
 */
package com.calmevel.morespace.ui.fragment.home;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.morespace.adapter2.TopicItemDelegate;
import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.adapter3.MoreTypeHelper;
import com.calmevel.morespace.adapter3.OnLoadMoreListener;
import com.calmevel.morespace.controller.TransitionBaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.TopicsRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.TopicsResponse;
import com.calmevel.morespace.network.response.model.Footer;
import com.calmevel.morespace.network.response.model.Topic;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.views.KoalaSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PopularTopicsFragment extends TransitionBaseActivity {

    /**
     * The spinner is turned on for the first load and turned off in handleTopics, whatever the
     * response code.
     */
    private KoalaSwipeRefreshLayout refreshLayout;

    /**
     * Holds Topic rows plus at most one trailing Footer while a page is loading; the adapter reads
     * this same list.
     */
    private List<Object> items;
    private MoreAdapter adapter;
    /**
     * The next page to request. It starts at 1 and grows only on a successful response, so after
     * pages 1 and 2 succeed it is 3.
     */
    private int page = 1;
    /**
     * Copied from resp.meta.more after each successful page; once it is false, canLoadMore stops
     * further page loads until a refresh sets it back to true.
     */
    private boolean hasMore;
    private LinearLayoutManager layoutManager;

    /**
     * Only an ArrayList is spread into items one element at a time; any other object, including a
     * List of another type, is added as a single row.
     */
    private void addItems(Object object) {
        if (object instanceof ArrayList) {
            items.addAll((List<Object>) object);
        } else {
            items.add(object);
        }
        MoreTypeHelper.notifyItems(adapter, items);
    }

    // Shows a footer at the end of the list, then loads the next page after a short delay
    OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore(View view) {
            // The next page is fetched 500 ms after the request to load more. The loading flag is
            // cleared when the response arrives, not once the request is issued.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadTopics(page);

                }
            }, 500);
        }

        @Override
        public boolean canLoadMore() {
            return hasMore;
        }

        @Override
        public void onLoadFinished(View view) {
            // The loading flag lets repeated scroll callbacks add at most one footer until
            // handleTopics clears it. The footer is skipped on an empty list and when the last row
            // is already a Footer.
            if (!loading) {
                loading = true;
                if (items.size() > 0 && !(items.get(items.size() - 1 ) instanceof Footer)){
                    addItems(new Footer());

                    // Posting the refresh defers it until the current scroll callback has
                    // returned.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    };

    /**
     * The task id carries the page number, so page 3 gives "popular_discussed page3".
     */
    private void loadTopics(final int page) {
        TopicsRequest request = new TopicsRequest();
        request.addParams("type", "popular_discussed");
        request.addParams("page", String.valueOf(page));
        request.addParams("per_page", "10");
        new RequestLogic.Builder()
                .setTaskId("popular_discussed page" + page)
                .setRequest(request)
                .setListener(new KoalaTaskListener<TopicsResponse>() {
                    @Override
                    protected void onResponse(TopicsResponse response) {
                        handleTopics(response);
                    }

                    protected void handleTopics(TopicsResponse resp) {
                        // Only respCode 0 changes page and hasMore. On any other code both stay as
                        // they were, so the next load-more asks for the same page again.
                        if (resp.respCode == 0) {
                            hasMore = resp.meta.more;
                            PopularTopicsFragment.this.page++;
                            addItems(resp.topics);

                        }
                        // This cleanup runs on success and failure alike, so the footer goes away,
                        // the next scroll can start a load, and the spinner stops.
                        loadMoreListener.removeFooters(items);
                        loadMoreListener.loading = false;
                        adapter.notifyDataSetChanged();
                        refreshLayout.setRefreshing(false);
                    }
                })
                .build()
                .execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recommend, container, false);
        refreshLayout = (KoalaSwipeRefreshLayout) rootView.findViewById(R.id.sr_recommend);
        refreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.focus));
        RecyclerView recommendRv = (RecyclerView) rootView.findViewById(R.id.rv_recommend);
        // A copy-on-write list lets the subscriber loop over a snapshot while a response adds to
        // the list.
        items = new CopyOnWriteArrayList<Object>();
        recommendRv.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getContext());
        recommendRv.setLayoutManager(layoutManager);
        adapter = new MoreAdapter();
        // The shared view types are registered before the Topic delegate.
        adapter.registerAll();
        adapter.register(Topic.class, new TopicItemDelegate());
        recommendRv.setAdapter(adapter);
        adapter.setItems(items);
        recommendRv.addOnScrollListener(loadMoreListener);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull clears the rows and resets paging so that page 1 is fetched again;
                // handleTopics stops the spinner.
                items.clear();
                adapter.notifyDataSetChanged();
                hasMore = true;
                page = 1;
                loadTopics(page);
            }
        });

        return rootView;
    }

    /**
     * Redraws each Topic row whose id matches the event's topic, at the index indexOf returns for
     * that row.
     */
    private Subscriber<TopicEvent> topicChangedListener = new Subscriber<TopicEvent>() {
        @Override
        public void onEvent(TopicEvent event) {
            String id = event.topic.id;
            for (Object object : items) {
                if (object instanceof Topic) {
                    if (((Topic) object).id.equals(id)) {
                        int position = items.indexOf(object);
                        adapter.notifyItemChanged(position);
                    }
                }
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Subscribes first, then resets paging, shows the spinner and starts the page 1 request.
        EventBus.getInstance().register(topicChangedListener);
        items.clear();
        hasMore = true;
        page = 1;
        refreshLayout.setRefreshing(true);
        loadTopics(page);
    }

    @Override
    public void onDestroyView() {
        // Unsubscribing before super stops topic events from reaching this view after it is torn
        // down.
        EventBus.getInstance().unregister(topicChangedListener);
        super.onDestroyView();
    }

}
