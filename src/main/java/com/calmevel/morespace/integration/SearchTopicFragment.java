/*
 * Shows paged topic search results for a keyword received as a FlagTextEvent, with pull-to-refresh
 * and load-more on scroll. A new keyword or a refresh resets page to 1 and hasMore to true, then
 * calls requestTopics. Each successful non-empty reply advances page, copies meta.more into
 * hasMore, drops topics without a space, and appends the rest through addItems. Load-more goes
 * through the listener's callbacks: onLoadMore appends a Footer, onLoadFinished requests the next
 * page 500 ms later, and the reply removes footers and clears the listener's loading flag.
 */
package com.calmevel.morespace.integration;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.adapter3.MoreTypeHelper;
import com.calmevel.morespace.adapter3.OnLoadMoreListener;
import com.calmevel.morespace.adapter2.SearchTopicViewType;
import com.calmevel.morespace.controller.FlagTextEvent;
import com.calmevel.morespace.controller.TransitionBaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.BaseRequest;
import com.calmevel.morespace.network.request.SearchHubTopicRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.SearchTopicResponse;
import com.calmevel.morespace.network.response.model.Division;
import com.calmevel.morespace.network.response.model.Footer;
import com.calmevel.morespace.network.response.model.SearchTopic;
import com.calmevel.morespace.util.KeyboardUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SearchTopicFragment extends TransitionBaseActivity {
    private RecyclerView resultList;
    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout emptyLayout;
    private MoreAdapter adapter;
    /**
     * List shared with the adapter, holding the topics, a Footer while more are loading, and
     * Divisions.
     */
    private List<Object> items;

    /**
     * Next page to request; a new keyword or a refresh sets it back to 1.
     */
    private int page;
    private String keyword;
    /**
     * Copied from the last non-empty reply's meta.more; canLoadMore returns it, so it gates
     * further loads.
     */
    private boolean hasMore;

    OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore(final View recyclerView) {
            // The listener's loading flag stays set until a reply arrives, so the footer is added
            // once per load.
            if (!loading) {
                loading = true;
                // The footer follows existing results only, and is not added when one is already
                // last.
                if (items.size() > 0 && !(items.get(items.size() - 1) instanceof Footer)) {
                    Footer footer = new Footer();
                    addItems(footer);
                    // A second full notify is posted through the list view, in addition to the one
                    // addItems posts.
                    recyclerView.post(new Runnable() {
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
        public void onLoadStart() {
            KeyboardUtils.hideKeyboard(resultList);
        }

        @Override
        public void onLoadFinished(View view) {
            // The request fires 500 ms later. The footer added in onLoadMore is removed,
            // and loading cleared, when the response arrives.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // page is read when the delayed task runs, so it matches the latest reply.
                    requestTopics(page);
                }
            }, 500);
        }
    };

    Subscriber<FlagTextEvent> keywordListener = new Subscriber<FlagTextEvent>() {
        @Override
        public void onEvent(FlagTextEvent event) {
            // A blank keyword hides both the list and the empty view without clearing items or
            // resetting page.
            if (TextFormatter.isBlank(event.text)) {
                resultList.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.GONE);
            } else {
                keyword = event.text;
                // items is cleared without a notify here; the adapter is refreshed only once a
                // non-empty reply adds results.
                items.clear();
                page = 1;
                hasMore = true;
                refreshLayout.setRefreshing(true);
                requestTopics(page);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_home_search_list, container, false);
        emptyLayout = (RelativeLayout) layout.findViewById(R.id.search_null_layout);
        resultList = (RecyclerView) layout.findViewById(R.id.search_list);
        refreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.search_refresh);
        refreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.black));
        // The whole layout takes the search_view_open colour as its background.
        layout.setBackgroundColor(getResources().getColor(R.color.search_view_open));
        items = new CopyOnWriteArrayList<>();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        resultList.setLayoutManager(layoutManager);
        adapter = new MoreAdapter();
        adapter.registerAll();
        // SearchTopic rows are bound by SearchTopicViewType.
        adapter.register(SearchTopic.class, new SearchTopicViewType());
        adapter.setItems(items);
        resultList.setAdapter(adapter);
        // DefaultItemAnimator animates rows as the adapter reports changes.
        resultList.setItemAnimator(new DefaultItemAnimator());
        resultList.addOnScrollListener(loadMoreListener);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh notifies at once, so the old rows disappear before the new reply
                // arrives.
                items.clear();
                adapter.notifyDataSetChanged();
                page = 1;
                hasMore = true;
                requestTopics(page);
            }
        });

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The keyword subscription lasts from onViewCreated until onDestroyView.
        EventBus.getInstance().register(keywordListener);
    }

    @Override
    public void onDestroyView() {
        EventBus.getInstance().unregister(keywordListener);
        super.onDestroyView();
    }

    /**
     * Takes either an ArrayList of topics, added in order, or a single item such as a Footer. It
     * then updates the adapter through MoreTypeHelper and posts a full notifyDataSetChanged for
     * the next pass of the UI thread.
     */
    private void addItems(Object object) {
        items.size();
        if (object instanceof ArrayList) {
            items.addAll((Collection<?>) object);
        } else {
            items.add(object);
        }

        // Once there is nothing more to load, close the list with a spacer
        if (!hasMore) {
            items.add(new Division(getResources().getDimension(R.dimen.margin_25dp),
                    R.color.search_view_open));
        }
        MoreTypeHelper.notifyItems(adapter, items);

        resultList.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Requests one page of 10 topics matching the current keyword.
     */
    private void requestTopics(int page) {
        BaseRequest request = new SearchHubTopicRequest();
        request.addParams("value", keyword);
        request.addParams("page", String.valueOf(page));
        request.addParams("per_page", "10");
        new RequestLogic.Builder().setTaskId("search_topic")
                .setRequest(request)
                .setListener(new KoalaTaskListener<SearchTopicResponse>() {
                    @Override
                    protected void onResponse(SearchTopicResponse response) {
                        handleResponse(response);
                    }

                    protected void handleResponse(SearchTopicResponse response) {
                        if (response.respCode == 0) {
                            // An empty reply shows the empty view and leaves page and hasMore
                            // unchanged, even when earlier pages are shown.
                            if (response.topics.size() > 0) {
                                resultList.setVisibility(View.VISIBLE);
                                emptyLayout.setVisibility(View.GONE);
                                hasMore = response.meta.more;
                                SearchTopicFragment.this.page++;
                                // Only topics with a space are kept: a reply of 10 with 3 lacking
                                // one adds 7, while page still advances by one.
                                ArrayList<SearchTopic> topics = new ArrayList<>();
                                for (SearchTopic searchTopic : response.topics) {
                                    if (searchTopic.space != null) {
                                        topics.add(searchTopic);
                                    }
                                }
                                addItems(topics);
                            } else {
                                resultList.setVisibility(View.GONE);
                                emptyLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        // Runs for every reply, failed or not, so the footer is removed and
                        // load-more can fire again.
                        loadMoreListener.removeFooters(items);
                        loadMoreListener.loading = false;
                        refreshLayout.setRefreshing(false);
                    }
                })
                .build()
                .execute();
    }
}
