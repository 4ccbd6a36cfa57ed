/*
 * Shows the recommended feed as a pull-to-refresh, endless list that starts with a banner row.
 * Each full load first requests banners. Its handleResponse clears the list and adds the whole
 * BannerResponse as one row when it has banners, and its onFinish then requests page 1 of
 * recommended topics, which are appended below. Further pages come through loadMoreListener, which
 * adds a Footer row and, after a delay, requests the current page; the loading flag is cleared in
 * the topic request's onFinish. The banner delegate is paused and resumed with the fragment, and a
 * subscriber redraws rows for edited topics.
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

import com.calmevel.morespace.adapter2.BannerDelegate;
import com.calmevel.morespace.adapter2.HorizontalScrollItem;
import com.calmevel.morespace.adapter2.TopicBoardTitleDelegate;
import com.calmevel.morespace.adapter2.TopicItemDelegate;
import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.adapter3.MoreTypeHelper;
import com.calmevel.morespace.adapter3.OnLoadMoreListener;
import com.calmevel.morespace.controller.TransitionBaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.BannerRequest;
import com.calmevel.morespace.network.request.TopicsRequest;
import com.calmevel.morespace.network.response.BannerResponse;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.SpecialTopicsResponse;
import com.calmevel.morespace.network.response.TopicsResponse;
import com.calmevel.morespace.network.response.model.Footer;
import com.calmevel.morespace.network.response.model.Topic;
import com.calmevel.morespace.network.response.model.TopicBoardTitle;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.views.KoalaSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RecommendFragment extends TransitionBaseActivity {

    private MoreAdapter adapter;
    private List<Object> items;
    /**
     * Mirrors the server's meta.more and gates load-more; reset to true on each full reload.
     */
    private boolean hasMore;
    /**
     * Next topic page, advanced after each successful topics response; the banner chain always
     * starts topics at 1 explicitly.
     */
    private int page = 1;
    private KoalaSwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    /**
     * Kept as a field so onPause and onResume can reach the banner delegate.
     */
    private BannerDelegate bannerBinder;

    private void loadBanners() {
        BannerRequest request = new BannerRequest("home");
        request.addParams("count", "10");

        new RequestLogic.Builder().setTaskId("banners").setRequest(request).setListener(new KoalaTaskListener<BannerResponse>() {
            @Override
            protected void onResponse(BannerResponse result) {
                handleResponse(result);
            }

            @Override
            protected void onFinish() {
                loadTopics(1);
            }


            protected void handleResponse(BannerResponse result) {
                // Clearing here, not only in the callers, empties the list before the banner row
                // goes in, whatever it holds when this response arrives.
                items.clear();
                if (result.respCode == 0 && !result.banners.isEmpty()) {
                    // The BannerResponse object itself is the row; since it isn't an ArrayList,
                    // appendItems adds it whole and the adapter renders it with BannerDelegate.
                    appendItems(result);
                }
            }
        }).build().execute();
    }

    private void appendItems(Object object) {

        // Only an ArrayList, such as a topics page, is spread into rows; a BannerResponse or
        // Footer becomes one row.
        if (object instanceof ArrayList) {
            items.addAll((Collection<?>) object);
        } else {
            items.add(object);
        }
        MoreTypeHelper.notifyItems(adapter, items);
        // Besides the helper call, a full redraw is posted to the RecyclerView's queue so it runs
        // after any scroll or layout in progress.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void loadTopics(int page) {
        TopicsRequest request = new TopicsRequest();
        request.addParams("type", "recommended"); //"recommended" "latest"
        request.addParams("page", String.valueOf(page));
        request.addParams("per_page", "10");
        new RequestLogic.Builder().setTaskId("popular_discussed").setRequest(request).setListener(new KoalaTaskListener<TopicsResponse>() {
            @Override
            protected void onResponse(TopicsResponse result) {
                handleResponse(result);
            }

            @Override
            protected void onFinish() {
                // Cleared in onFinish rather than in handleResponse, so scroll loading resumes
                // once the request ends.
                loadMoreListener.loading = false;
            }

            protected void handleResponse(TopicsResponse result) {
                // Unlike the latest list, no page check is done here, so a response appends to
                // whatever the list holds.
                if (result.respCode == 0) {
                    hasMore = result.meta.more;
                    // page advances only on success; after an error the next load-more asks for
                    // the same page.
                    RecommendFragment.this.page++;
                    appendItems(result.topics);
                } else {
                    ErrorMessages.handleError(result.respError.code);
                }
                // Runs on both outcomes: the list goes to removeFooters, is redrawn, and the
                // refresh spinner stops.
                loadMoreListener.removeFooters(items);
                adapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
            }
        }).build().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recommend, container, false);

        refreshLayout = (KoalaSwipeRefreshLayout) view.findViewById(R.id.sr_recommend);
        refreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.focus));

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_recommend);
        items = new CopyOnWriteArrayList<>();

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addOnScrollListener(loadMoreListener);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new MoreAdapter();
        adapter.registerAll();
        bannerBinder = new BannerDelegate();
        // The adapter picks a delegate by item class, so each class registered here maps to one
        // row type.
        adapter.register(BannerResponse.class, bannerBinder);
        adapter.register(TopicBoardTitle.class, new TopicBoardTitleDelegate());
        adapter.register(Topic.class, new TopicItemDelegate());
        adapter.register(SpecialTopicsResponse.class, new HorizontalScrollItem());


        adapter.setItems(items);
        recyclerView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh empties the list, resets paging and reruns the banner-then-topics
                // chain from the start.
                items.clear();
                adapter.notifyDataSetChanged();
                page = 1;
                hasMore = true;
                loadBanners();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        items.clear();
        page = 1;
        hasMore = true;
        // The spinner is turned on here and off in the topics response handler at the end of the
        // chain.
        refreshLayout.setRefreshing(true);
        loadBanners();
        // Registered after the first load starts and unregistered in onDestroyView.
        EventBus.getInstance().register(topicUpdatedListener);
    }

    @Override
    public void onDestroyView() {
        EventBus.getInstance().unregister(topicUpdatedListener);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // bannerBinder is set in onCreateView, so the null check covers pause or resume before the
        // view exists.
        if (bannerBinder != null) {
            bannerBinder.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (bannerBinder != null) {
            bannerBinder.resume();
        }
    }

    OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {
        @Override
        public boolean canLoadMore() {
            return hasMore;
        }

        @Override
        public void onLoadMore(final View view) {
            // The flag is cleared only when the topic request finishes, so calls in between are ignored.
            if (loading) return;
            loading = true;
            // At most one footer trails the list: it is added only to a non-empty list whose last
            // row isn't already one.
            if (items.size() > 0 && !(items.get(items.size() - 1) instanceof Footer)) {
                Footer footer = new Footer();
                appendItems(footer);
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
            // The request starts 500 ms later, and loading is cleared when it finishes.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Uses the page value at run time, which the last successful response has
                    // already advanced.
                    loadTopics(page);
                }
            }, 500);
        }
    };

    private Subscriber<TopicEvent> topicUpdatedListener = new Subscriber<TopicEvent>() {
        @Override
        public void onEvent(TopicEvent event) {
            String id = event.topic.id;
            // items is a CopyOnWriteArrayList, so the loop walks a snapshot; each matching row is
            // redrawn, not replaced.
            for (Object o : items) {
                if (o instanceof Topic && ((Topic) o).id.equals(id)) {
                    int index = items.indexOf(o);
                    adapter.notifyItemChanged(index);
                }
            }
        }
    };
}
