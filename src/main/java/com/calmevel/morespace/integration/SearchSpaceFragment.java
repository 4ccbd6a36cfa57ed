/*
 * Shows paged space search results for a keyword received as a FlagTextEvent, with
 * pull-to-refresh, load-more on scroll and a tap that opens a preview. A new keyword or a refresh
 * resets page to 1 and hasMore to true, then calls requestSpaces. Each successful non-empty reply
 * advances page, copies meta.more into hasMore and appends through addItems. Load-more is split
 * across the listener's callbacks: onLoadMore appends a Footer, onLoadFinished sends the request
 * 500 ms later, and the reply removes footers and clears the listener's loading flag.
 */
package com.calmevel.morespace.integration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.adapter3.MoreTypeHelper;
import com.calmevel.morespace.adapter3.OnLoadMoreListener;
import com.calmevel.morespace.adapter2.SpaceViewType;
import com.calmevel.morespace.controller.FlagTextEvent;
import com.calmevel.morespace.controller.TransitionBaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.SearchSpaceRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.SearchSpaceResponse;
import com.calmevel.morespace.network.response.model.Division;
import com.calmevel.morespace.network.response.model.Footer;
import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.util.KeyboardUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SearchSpaceFragment extends TransitionBaseActivity {
    private RecyclerView resultList;
    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout emptyLayout;
    private MoreAdapter adapter;
    /**
     * List shared with the adapter; it holds the results, a Footer while more are loading, and
     * Divisions.
     */
    private List<Object> items;

    /**
     * Next page to request; a new keyword or a refresh sets it to 1.
     */
    private int page;
    private String keyword;
    /**
     * Copied from the last non-empty reply's meta.more and read by canLoadMore.
     */
    private boolean hasMore;

    OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore(View recyclerView) {
            // The listener's loading flag stays set until a reply arrives, so repeated end-of-list
            // callbacks add no more footers.
            if (!loading) {
                loading = true;
                // A footer goes in only after existing results, and never twice in a row.
                if (items.size() > 0 && !(items.get(items.size() - 1) instanceof Footer)) {
                    Footer footer = new Footer();
                    addItems(footer);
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
        public void onLoadFinished(View recyclerView) {
            // The request fires 500 ms later. The footer added in onLoadMore is removed,
            // and loading cleared, when the response arrives.
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // page is read when the delayed task runs, so it reflects the latest reply.
                    requestSpaces(page);
                }
            }, 500);
        }
    };

    View.OnClickListener previewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The clicked view carries its Space under the icc_tag_space tag id.
            Space space = (Space) view.getTag(R.id.icc_tag_space);

            Intent intent = new Intent();
            intent.setClass(getContext(), PreviewCommunityActivity.class);
            intent.putExtra("intent_preview_space", space);
            getContext().startActivity(intent);
        }
    };

    Subscriber<FlagTextEvent> keywordListener = new Subscriber<FlagTextEvent>() {
        @Override
        public void onEvent(FlagTextEvent event) {
            // A blank keyword hides both the list and the empty view but leaves items and page as
            // they were.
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
                requestSpaces(page);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_search_space, container, false);
        emptyLayout = (RelativeLayout) layout.findViewById(R.id.search_null_layout);
        resultList = (RecyclerView) layout.findViewById(R.id.search_list);
        refreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.search_refresh);
        refreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.black));
        items = new CopyOnWriteArrayList<>();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        resultList.setLayoutManager(layoutManager);
        adapter = new MoreAdapter();
        adapter.registerAll();
        // Space rows are bound by SpaceViewType, which receives previewClickListener for taps.
        adapter.register(Space.class, new SpaceViewType(previewClickListener));
        adapter.setItems(items);
        resultList.setAdapter(adapter);
        // The load-more listener is driven by the list's scroll events.
        resultList.addOnScrollListener(loadMoreListener);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Unlike a new keyword, refresh notifies at once, so the old rows disappear before
                // the reply arrives.
                items.clear();
                adapter.notifyDataSetChanged();
                page = 1;
                hasMore = true;
                requestSpaces(page);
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
     * Takes either an ArrayList of results, added in order, or a single item such as a Footer.
     * After adding, it updates the adapter through MoreTypeHelper and posts a full
     * notifyDataSetChanged for the next pass of the UI thread.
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
     * Requests one page of 10 spaces matching the current keyword.
     */
    private void requestSpaces(int page) {
        SearchSpaceRequest request = new SearchSpaceRequest();
        request.addParams("value", keyword);
        request.addParams("page", String.valueOf(page));
        request.addParams("per_page", "10");
        new RequestLogic.Builder().setTaskId("search_space")
                .setRequest(request)
                .setListener(new KoalaTaskListener<SearchSpaceResponse>() {
                    @Override
                    protected void onResponse(SearchSpaceResponse response) {
                        handleResponse(response);
                    }

                    protected void handleResponse(SearchSpaceResponse response) {
                        if (response.respCode == 0) {
                            // An empty reply shows the empty view and leaves page and hasMore
                            // unchanged, even when earlier pages are on screen.
                            if (response.spaces.size() > 0) {
                                resultList.setVisibility(View.VISIBLE);
                                emptyLayout.setVisibility(View.GONE);
                                hasMore = response.meta.more;
                                SearchSpaceFragment.this.page++;
                                addItems(response.spaces);
                            } else {
                                resultList.setVisibility(View.GONE);
                                emptyLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        // Runs for every reply, failed or not, so the footer goes away and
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
