/*
 * Shows a board's topics, ordered by latest reply, as a paged list with pull-to-refresh and
 * load-more at the bottom. onViewCreated subscribes to topic events and fetches page 1. Each
 * loadPage response appends topics, advances the page counter, removes the loading footer and
 * clears both the load-more flag and the refresh spinner. Scrolling posts SwitchEvent messages
 * whose flag depends on direction and on whether the list sits at its very top. Topic update,
 * delete and publish events patch the same topics list the adapter was given.
 */
package com.calmevel.morespace.ui.fragment.board;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.morespace.adapter2.TopicItemDelegate;
import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.adapter3.MoreTypeHelper;
import com.calmevel.morespace.adapter3.OnLoadMoreListener;
import com.calmevel.morespace.controller.SwitchEvent;
import com.calmevel.morespace.controller.TransitionBaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.BoardsIdTopicRequest;
import com.calmevel.morespace.network.response.TopicsResponse;
import com.calmevel.morespace.network.response.model.Footer;
import com.calmevel.morespace.network.response.model.Topic;
import com.calmevel.morespace.ui.fragment.home.TopicEvent;
import com.calmevel.morespace.ui.function.publishtopic.TopicDraftEvent;
import com.calmevel.morespace.ui.function.topicoperation.DeleteTopicEvent;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.views.KoalaSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BoardLatestFragment extends TransitionBaseActivity {


    private RecyclerView recyclerView;
    private KoalaSwipeRefreshLayout refreshLayout;
    private MoreAdapter adapter;
    /**
     * Next page to request. It starts at 1, rises only after a successful response and goes back
     * to 1 on pull-to-refresh.
     */
    private int page = 1;
    private List<Object> topics;
    /**
     * Starts false, so load-more cannot fire until a response sets it from meta.more.
     * Pull-to-refresh sets it back to true.
     */
    private boolean hasMore;
    /**
     * dy summed up while scrolling in one direction; once it passes 10 either way
     * a SwitchEvent is posted and the sum starts over.
     **/
    private int scrollOffset;
    /**
     * Sign of the first dy after a reset; 0 means no direction is recorded yet.
     */
    private int scrollDirection;
    /**
     * Read from the hosting activity's intent in onCreateView; every loadPage call needs it to
     * build the request.
     */
    private String boardId;
    private String boardTitle;

    /**
     * Drives paging and the scroll-direction signal. It shares the loading flag with loadPage's
     * response handler, which clears it.
     */
    OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {

        @Override
        public void onLoadMore(View view) {
            // The flag stays set until the request answers, so repeated scroll callbacks add at
            // most one footer and one request.
            if (!loading) {
                loading = true;

                // A footer row is added only when the list has items and does not already end with
                // a footer, so an empty list never gets one.
                if (topics.size() > 0 && !(topics.get(topics.size() - 1) instanceof Footer)) {
                    Footer footer = new Footer();
                    addItems(footer);
                    // The notify is deferred with post because RecyclerView rejects adapter
                    // changes made while it is inside a scroll callback.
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
        public void onScrolledHook(RecyclerView recyclerView, int dx, int dy) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int position = layoutManager.findFirstVisibleItemPosition();
            View firstChild = recyclerView.getChildAt(0);


            // Resting exactly at the top, with the first row's top edge at 0, always posts
            // SwitchEvent(true) and skips the direction tracking.
            if (position == 0 && firstChild.getTop() == 0) {
                EventBus.getInstance().post(new SwitchEvent(true));
                scrollOffset = 0;
                return;
            }

            // Example: direction 0 and dy=4 only records direction 4. Then dy 5, 4 and 3 bring the
            // offset to 12, and the next callback posts SwitchEvent(false) and resets the offset.
            // The direction stays 4 until a dy of the opposite sign clears it.
            if (scrollOffset > 10) {
                EventBus.getInstance().post(new SwitchEvent(false));
                scrollOffset = 0;
            } else if (scrollOffset < -10) {
                EventBus.getInstance().post(new SwitchEvent(true));
                scrollOffset = 0;
            } else if (scrollDirection < 0) {
                if (dy < 0) {
                    scrollOffset += dy;
                } else {
                    scrollOffset = 0;
                    scrollDirection = 0;
                }
            } else if (scrollDirection > 0) {
                if (dy > 0) {
                    scrollOffset += dy;
                } else {
                    scrollOffset = 0;
                    scrollDirection = 0;
                }
            } else {

                // The first dy after a reset only sets the direction and is not added to the
                // offset.
                scrollDirection = dy;
            }
        }

        @Override
        public void onLoadFinished(View view) {

            // loading is cleared when the request answers, together with the footer removal in
            // onResponse.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Uses the field's current value, which onResponse already advanced past the
                    // last page loaded.
                    loadPage(page);
                }
            }, 500);
        }
    };

    /**
     * A list is spread only when it is an ArrayList; anything else, a Footer included, becomes one
     * row. MoreTypeHelper.notifyItems then updates the adapter.
     */
    private void addItems(Object object) {
        if (object instanceof ArrayList) {
            topics.addAll((Collection<? extends Object>) object);
        } else {
            topics.add(object);
        }
        MoreTypeHelper.notifyItems(adapter, topics);
    }

    /**
     * Requests one page of 10 topics sorted by latest reply for boardId.
     */
    private void loadPage(int page) {
        BoardsIdTopicRequest boardsIdTopicRequest = new BoardsIdTopicRequest(boardId);
        boardsIdTopicRequest.addParams("type", "latest_replied");
        boardsIdTopicRequest.addParams("page", String.valueOf(page));
        boardsIdTopicRequest.addParams("per_page", "10");
        new RequestLogic.Builder().setTaskId("board_latest").setRequest(boardsIdTopicRequest).setListener(new KoalaTaskListener<TopicsResponse>() {
            @Override
            protected void onResponse(TopicsResponse response) {
                // On a non-zero respCode nothing is added and page stays the same, so the next
                // load-more asks for that page again.
                if (response.respCode == 0) {
                    hasMore = response.meta.more;
                    BoardLatestFragment.this.page++;
                    addItems(response.topics);
                }

                // Runs on both outcomes, so a failed request still drops the footer and allows
                // load-more again.
                loadMoreListener.removeFooters(topics);
                loadMoreListener.loading = false;
                adapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
            }

        }).build().execute();
    }

    /**
     * Posts SwitchEvent(true) only when the first row is fully at the top. The child-count check
     * keeps getChildAt(0) from returning null on an empty list.
     */
    public void notifyScrolledToTop() {
        int position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        if (recyclerView.getChildCount() > 0) {
            View firstChild = recyclerView.getChildAt(0);
            if (position == 0 && firstChild.getTop() == 0) {
                scrollOffset = 0;
                EventBus.getInstance().post(new SwitchEvent(true));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_new, container, false);
        boardId = getActivity().getIntent().getStringExtra("intent_board_id");
        boardTitle = getActivity().getIntent().getStringExtra("intent_toolbar_titile");

        refreshLayout = (KoalaSwipeRefreshLayout) rootView.findViewById(R.id.sr_new);
        refreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.focus));

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_new);
        // A copy-on-write list lets the event subscribers remove rows while they loop over it; the
        // for-each walks a snapshot, so no ConcurrentModificationException is thrown.
        topics = new CopyOnWriteArrayList<>();
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager contributionLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(contributionLayoutManager);
        adapter = new MoreAdapter();
        adapter.registerAll();
        // Registered after registerAll so Topic rows are drawn by this TopicItemDelegate.
        adapter.register(Topic.class, new TopicItemDelegate(true));
        recyclerView.setAdapter(adapter);
        adapter.setItems(topics);
        recyclerView.addOnScrollListener(loadMoreListener);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The list is cleared before the request, and the adapter is told at once.
                topics.clear();
                adapter.notifyDataSetChanged();
                page = 1;
                hasMore = true;
                loadPage(page);
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Subscribed here and unsubscribed in onDestroyView, so events only touch the list while
        // the view exists.
        EventBus.getInstance().register(topicUpdatedListener);
        EventBus.getInstance().register(topicDeletedListener);
        EventBus.getInstance().register(topicPublishedListener);
        // The spinner shows until the first response arrives; onResponse turns it off.
        refreshLayout.setRefreshing(true);
        loadPage(1);
    }

    @Override
    public void onDestroyView() {
        EventBus.getInstance().unregister(topicUpdatedListener);
        EventBus.getInstance().unregister(topicDeletedListener);
        EventBus.getInstance().unregister(topicPublishedListener);
        super.onDestroyView();
    }


    private Subscriber<DeleteTopicEvent> topicDeletedListener = new Subscriber<DeleteTopicEvent>() {
        @SuppressWarnings({"rawtypes", "unchecked"})
        @Override
        public void onEvent(DeleteTopicEvent event) {
            String topicId = event.topicId;
            for (Object object : topics) {
                if (!(object instanceof Topic)) {
                    continue;
                }
                // The index is looked up in the live list because the loop walks a snapshot. Only
                // the first matching topic is removed.
                int position = topics.indexOf(object);
                Topic topic = (Topic) object;
                if (topic.id.equals(topicId)) {
                    topics.remove(position);
                    adapter.notifyItemRemoved(position);
                    break;
                }
            }
        }
    };


    /**
     * Inserts a newly published topic at position 0 as a fresh Topic built from the event's
     * fields, then scrolls to it.
     */
    private Subscriber<TopicDraftEvent> topicPublishedListener = new Subscriber<TopicDraftEvent>() {
        @Override
        public void onEvent(TopicDraftEvent event) {
            Topic topic = new Topic();
            topic.id = event.topic.id;
            topic.title = event.topic.title;
            topic.board = event.topic.board;
            topic.ts = event.topic.ts;
            topic.user = event.topic.user;
            topic.attachment_url = event.topic.attachment_url;
            // A new topic starts with a reply count of "0", since the event carries no count.
            topic.replies_count = "0";
            topics.add(0, topic);
            adapter.notifyItemInserted(0);
            recyclerView.smoothScrollToPosition(0);
        }
    };


    /**
     * Only asks the adapter to rebind matching rows; the stored Topic object is not replaced.
     * Every row with that id is refreshed, because the loop has no break.
     */
    private Subscriber<TopicEvent> topicUpdatedListener = new Subscriber<TopicEvent>() {
        @SuppressWarnings({"rawtypes", "unchecked"})
        @Override
        public void onEvent(TopicEvent event) {
            String topicId = event.topic.id;
            for (Object object : topics) {
                if (object instanceof Topic) {
                    Topic topic = (Topic) object;
                    if (topic.id.equals(topicId)) {
                        int position = topics.indexOf(object);
                        adapter.notifyItemChanged(position);
                    }
                }
            }
        }
    };
}
