/*
 * Shows the newest topics as an endless, pull-to-refresh list and detects when the newest topic is
 * newer than the one last seen. items is the adapter's backing list. Pages are requested 10 at a
 * time, and each successful response appends its topics and advances page. Scrolling near the end
 * goes through loadMoreListener, which adds a Footer row and later requests the current page,
 * while its loading flag blocks further scroll-triggered requests until a response returns. On
 * page 1 the newest topic's ts is compared with the saved one, and a HomeRefreshEvent is posted
 * when it is larger. Bus subscribers remove or redraw rows for deleted or edited topics.
 */
package com.calmevel.morespace.ui.fragment.home;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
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
import com.calmevel.morespace.ui.function.topicoperation.DeleteTopicEvent;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.views.KoalaSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LatestTopicsFragment extends TransitionBaseActivity {

    /**
     * Backing list handed to the adapter; as a CopyOnWriteArrayList, the subscribers' for-each
     * loops walk a snapshot and can remove from the list without ConcurrentModificationException.
     */
    private List<Object> items;
    private KoalaSwipeRefreshLayout refreshLayout;
    private MoreAdapter adapter;
    private boolean hasMore;
    /**
     * Next page to request, 1-based; advanced only on a successful response and reset to 1 on
     * refresh.
     */
    private int page = 1;

    private void appendItems(Object object) {
        // Only an ArrayList is spread into its elements; anything else, such as a Footer, becomes
        // one row.
        if (object instanceof ArrayList) {
            items.addAll((Collection<?>) object);
        } else {
            items.add(object);
        }
        MoreTypeHelper.notifyItems(adapter, items);
    }

    private void loadTopics(int page) {
        // The page this request is for, kept so a late response can be matched against the current
        // page.
        final int requestedPage = page;
        TopicsRequest request = new TopicsRequest();
        request.addParams("type", "latest"); //"recommended" "latest"
        request.addParams("page", String.valueOf(page));
        request.addParams("per_page", "10");
        new RequestLogic.Builder().setTaskId("home_latest").setRequest(request).setListener(new KoalaTaskListener<TopicsResponse>() {
            @Override
            protected void onResponse(TopicsResponse result) {
                handleResponse(result);
            }

            protected void handleResponse(TopicsResponse result) {
                // Cleared before the stale check, so even a dropped response lets the next scroll
                // load.
                loadMoreListener.loading = false;
                // If a refresh reset page to 1 while page 3 was in flight, the page 3 response
                // arrives with 3 != 1 and is discarded instead of being appended to the new list.
                if (requestedPage != LatestTopicsFragment.this.page) {
                    return;
                }
                if (result.respCode == 0) {
                    // Only a first-page result is checked, since its first topic is the newest.
                    if(!result.topics.isEmpty() && LatestTopicsFragment.this.page == 1) {
                        String lastest = result.topics.get(0).ts;
                        String previous = UserPreferences.getInstance().getTopicTs();

                        // Timestamps compare as doubles: saved "100" and fetched "105" post the
                        // event, then "105" is saved, so the same topic does not trigger it twice.
                        if(Double.parseDouble(lastest) > Double.parseDouble(previous)) {
                            EventBus.getInstance().post(new HomeRefreshEvent());
                        }

                        UserPreferences.getInstance().saveTopicTs(lastest);
                    }

                    // On error page stays put, so the next load asks for the same page again.
                    hasMore = result.meta.more;
                    LatestTopicsFragment.this.page++;
                    appendItems(result.topics);
                } else {
                    ErrorMessages.handleError(result.respError.code);
                }
                // Runs after success and error alike: the list goes to the listener's
                // removeFooters, the whole list is redrawn and the spinner stops.
                loadMoreListener.removeFooters(items);
                adapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
            }
        }).build().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new, container, false);

        items = new CopyOnWriteArrayList<>();

        refreshLayout = (KoalaSwipeRefreshLayout) view.findViewById(R.id.sr_new);
        refreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.focus));

        RecyclerView recommendView = (RecyclerView) view.findViewById(R.id.rv_new);
        recommendView.setHasFixedSize(true);
        recommendView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new MoreAdapter();
        adapter.registerAll();
        // The adapter picks a delegate by each item's class; topic rows use TopicItemDelegate.
        adapter.register(Topic.class, new TopicItemDelegate());
        recommendView.setAdapter(adapter);

        adapter.setItems(items);
        recommendView.addOnScrollListener(loadMoreListener);
        recommendView.setItemAnimator(new DefaultItemAnimator());

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh empties the list and restarts from page 1 with hasMore set, so
                // load-more works again even after the last page had been reached.
                items.clear();
                adapter.notifyDataSetChanged();
                page = 1;
                hasMore = true;
                loadTopics(page);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyView, so the listeners live as long as the
        // view.
        EventBus.getInstance().register(topicDeletedListener);
        EventBus.getInstance().register(topicUpdatedListener);
        // The initial load turns the spinner on itself; handleResponse turns it off.
        refreshLayout.setRefreshing(true);
        items.clear();
        page = 1;
        hasMore = true;
        loadTopics(page);
    }

    @Override
    public void onDestroyView() {
        EventBus.getInstance().unregister(topicDeletedListener);
        EventBus.getInstance().unregister(topicUpdatedListener);
        super.onDestroyView();
    }

    OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {
        @Override
        public boolean canLoadMore() {
            // Mirrors the server's meta.more; once false, scrolling requests no more pages.
            return hasMore;
        }

        @Override
        public void onLoadMore(final View view) {
            // The flag is cleared only when the response returns, so calls in between are ignored.
            if (loading) return;
            loading = true;
            // A footer is added only to a non-empty list whose last row isn't already one, so at
            // most one trails the list.
            if (items.size() > 0 && !(items.get(items.size() - 1) instanceof Footer)) {
                Footer footer = new Footer();
                appendItems(footer);
                // The redraw is posted so it runs after the current scroll callback rather than
                // during it.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public void onLoadFinished(View view) {
            // The request starts 500 ms later, and loading is cleared when it returns.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadTopics(page);
                }
            }, 500);
        }
    };

    Subscriber<DeleteTopicEvent> topicDeletedListener = new Subscriber<DeleteTopicEvent>() {
        @Override
        public void onEvent(DeleteTopicEvent event) {
            // Topics are matched by id; only the first match is removed, and its position is sent
            // to the adapter for the remove animation.
            String id = event.topicId;
            for (Object o : items) {
                if (!(o instanceof Topic)) {
                    continue;
                }

                // indexOf runs on the live list, while the loop itself walks the snapshot taken
                // when it started.
                int index = items.indexOf(o);
                if (((Topic) o).id.equals(id)) {
                    items.remove(index);
                    adapter.notifyItemRemoved(index);
                    break;
                }
            }
        }
    };

    private Subscriber<TopicEvent> topicUpdatedListener = new Subscriber<TopicEvent>() {
        @Override
        public void onEvent(TopicEvent event) {
            // Every row holding a topic with this id is redrawn in place; the list's own object is
            // not replaced by event.topic.
            String id = event.topic.id;
            for (Object o : items) {
                if (o instanceof Topic && ((Topic) o).id.equals(id)) {
                    int index = items.indexOf(o);
                    adapter.notifyItemChanged(index);
                }
            }
        }
    };
}
