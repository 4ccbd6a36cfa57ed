/*
 * Shows paged topic search results. A query event resets items, page and hasMore and calls
 * loadTopics. The response appends the topics through addItems, advances page and clears the
 * loading state. The scroll listener's load-more step adds a Footer and then fetches the next
 * page, and a swipe refresh restarts at page 1. The list, page counter, keyword and the listener's
 * loading flag are shared by all these paths, and events arrive only between onViewCreated and
 * onDestroyView.
 */
package com.calmevel.morespace.ui.function.search;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calmevel.morespace.adapter2.SearchTopicDelegate;
import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.adapter3.MoreTypeHelper;
import com.calmevel.morespace.adapter3.OnLoadMoreListener;
import com.calmevel.morespace.controller.FlagTextEvent;
import com.calmevel.morespace.controller.TransitionBaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.util.KeyboardUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.BaseRequest;
import com.calmevel.morespace.network.request.SearchTopicRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.SearchTopicResponse;
import com.calmevel.morespace.network.response.model.Footer;
import com.calmevel.morespace.network.response.model.SearchTopic;
import com.calmevel.morespace.views.KoalaSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SearchTopicFragment extends TransitionBaseActivity {
    private MoreAdapter adapter;
    private RelativeLayout emptyLayout;
    /**
     * Starts true. Each successful response overwrites it with the server's meta.more, and
     * canLoadMore returns it to gate paging.
     */
    private boolean hasMore = true;
    /**
     * Created in onCreateView and handed to the adapter, so it is cleared and extended in place
     * and only replaced when the view is rebuilt.
     */
    private List<Object> items;
    OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {
        @Override
        public boolean canLoadMore() {
            return SearchTopicFragment.this.hasMore;
        }

        @Override
        public void onLoadStart() {
            KeyboardUtils.hideKeyboard(SearchTopicFragment.this.recyclerView);
        }

        @Override
        public void onLoadFinished(View view) {
            // The next page is fetched after 500 ms. loading is cleared only once that request has
            // answered, so onLoadMore cannot queue a second fetch meanwhile.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SearchTopicFragment.this.loadTopics(SearchTopicFragment.this.page);
                }
            }, 500);
        }

        @Override
        public void onLoadMore(View view) {
            if (!this.loading) {
                this.loading = true;
                // Append a footer placeholder while the next page loads
                if (SearchTopicFragment.this.items.size() > 0 && !(SearchTopicFragment.this.items.get(SearchTopicFragment.this.items.size() - 1) instanceof Footer)) {
                    // Items are non-empty only after a successful load has raised page to at least
                    // 2. So addItems appends the footer here instead of clearing the list.
                    SearchTopicFragment.this.addItems(new Footer());
                }
            }
        }
    };
    /**
     * The last non-blank query. It is sent as the "value" parameter and reused by paging and
     * refresh.
     */
    private String keyword;
    /**
     * Number of the next page to request. It starts at 1 and rises by one for each non-empty
     * response.
     */
    private int page = 1;
    private RecyclerView recyclerView;
    private KoalaSwipeRefreshLayout refreshLayout;
    Subscriber<FlagTextEvent> searchEventSubscriber = new Subscriber<FlagTextEvent>() {
        @Override
        public void onEvent(FlagTextEvent flagTextEvent) {
            // Events with enabled true are ignored.
            if (!flagTextEvent.enabled) {
                if (TextFormatter.isBlank(flagTextEvent.text)) {
                    // A blank query only hides both views; items and keyword stay as they were.
                    SearchTopicFragment.this.recyclerView.setVisibility(View.GONE);
                    SearchTopicFragment.this.emptyLayout.setVisibility(View.GONE);
                    return;
                }
                // Resetting page and hasMore first lets the results start from page 1 on an
                // emptied list, which the adapter is told of.
                SearchTopicFragment.this.keyword = flagTextEvent.text;
                SearchTopicFragment.this.items.clear();
                SearchTopicFragment.this.adapter.notifyDataSetChanged();
                SearchTopicFragment.this.page = 1;
                SearchTopicFragment.this.hasMore = true;
                SearchTopicFragment.this.refreshLayout.setRefreshing(true);
                SearchTopicFragment.this.loadTopics(SearchTopicFragment.this.page);
            }
        }
    };

    /**
     * size is taken before any clearing, so a later page is inserted starting at the old end. With
     * 10 items and 10 new topics it posts notifyItemRangeInserted(10, 10). Only an ArrayList is
     * spread into items; any other object, such as a Footer, is added as one entry.
     */
    private void addItems(Object obj) {
        final int size = this.items.size();
        if (this.page == 1) {
            this.items.clear();
        }
        if (obj instanceof ArrayList) {
            this.items.addAll((Collection) obj);
        } else {
            this.items.add(obj);
        }
        MoreTypeHelper.notifyItems(this.adapter, this.items);
        // On page 1 the list was cleared, so a full refresh is needed. Later pages are announced
        // as an inserted range, posted to run after the current pass.
        if (this.page == 1) {
            this.adapter.notifyDataSetChanged();
        } else {
            this.recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    SearchTopicFragment.this.adapter.notifyItemRangeInserted(size, SearchTopicFragment.this.items.size() - size);
                }
            });
        }
    }

    /**
     * Requests page i of the current keyword, 10 per page, under task id "search_topic". Results
     * come back through handleResponse.
     */
    private void loadTopics(int i) {
        BaseRequest searchTopicRequest = new SearchTopicRequest();
        searchTopicRequest.addParams("value", this.keyword);
        searchTopicRequest.addParams("page", String.valueOf(i));
        searchTopicRequest.addParams("per_page", "10");
        new RequestLogic.Builder().setTaskId("search_topic").setRequest(searchTopicRequest).setListener(new KoalaTaskListener<SearchTopicResponse>() {
            @Override
            protected void onResponse(SearchTopicResponse baseResponse) {
                handleResponse(baseResponse);
            }

            protected void handleResponse(SearchTopicResponse searchTopicResponse) {
                if (searchTopicResponse.respCode == 0) {
                    // hasMore is taken from meta.more even when the page is empty.
                    SearchTopicFragment.this.hasMore = searchTopicResponse.meta.more;
                    if (searchTopicResponse.topics.size() > 0) {
                        SearchTopicFragment.this.recyclerView.setVisibility(View.VISIBLE);
                        SearchTopicFragment.this.emptyLayout.setVisibility(View.GONE);
                        // page rises before addItems is called. So the first results arrive with
                        // page 2 and are appended to the already-cleared list rather than clearing
                        // it again.
                        SearchTopicFragment.this.page = SearchTopicFragment.this.page + 1;
                        SearchTopicFragment.this.addItems(searchTopicResponse.topics);
                    } else {
                        // Any empty page, including a later one, hides the list and shows the
                        // empty layout.
                        SearchTopicFragment.this.recyclerView.setVisibility(View.GONE);
                        SearchTopicFragment.this.emptyLayout.setVisibility(View.VISIBLE);
                    }
                }
                // These three steps run whatever the respCode. A failed request still drops the
                // footer, allows the next load and stops the spinner.
                SearchTopicFragment.this.loadMoreListener.removeFooters(SearchTopicFragment.this.items);
                SearchTopicFragment.this.loadMoreListener.loading = false;
                SearchTopicFragment.this.refreshLayout.setRefreshing(false);
            }
        }).build().execute();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_home_search_list, viewGroup, false);
        this.emptyLayout = (RelativeLayout) inflate.findViewById(R.id.search_null_layout);
        this.recyclerView = (RecyclerView) inflate.findViewById(R.id.search_list);
        this.refreshLayout = (KoalaSwipeRefreshLayout) inflate.findViewById(R.id.search_refresh);
        this.refreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.focus));
        // A fresh list is made each time the view is built; setItems below binds the adapter to
        // it.
        this.items = new CopyOnWriteArrayList<>();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        this.recyclerView.setLayoutManager(linearLayoutManager);
        this.adapter = new MoreAdapter();
        this.adapter.registerAll();
        this.adapter.register(SearchTopic.class, new SearchTopicDelegate());
        this.adapter.setItems(this.items);
        this.recyclerView.setAdapter(this.adapter);
        // The listener drives paging through canLoadMore, onLoadMore and onLoadFinished.
        this.recyclerView.addOnScrollListener(this.loadMoreListener);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh reuses the last keyword and restarts at page 1 on an emptied list.
                SearchTopicFragment.this.items.clear();
                SearchTopicFragment.this.adapter.notifyDataSetChanged();
                SearchTopicFragment.this.hasMore = true;
                SearchTopicFragment.this.page = 1;
                SearchTopicFragment.this.loadTopics(SearchTopicFragment.this.page);
            }
        });
        return inflate;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // Registered here and unregistered in onDestroyView, so the subscriber, which touches
        // views, only runs while those views exist.
        EventBus.getInstance().register(this.searchEventSubscriber);
    }

    @Override
    public void onDestroyView() {
        EventBus.getInstance().unregister(this.searchEventSubscriber);
        super.onDestroyView();
    }
}
