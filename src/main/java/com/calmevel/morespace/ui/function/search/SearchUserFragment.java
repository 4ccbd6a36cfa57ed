/*
 * Lists users in one of two modes. One is the repliers of a topic, whose id comes from the host
 * activity's intent, fetched 30 per page. The other is keyword search results, fetched 10 per
 * page. A blank keyword selects replier mode for scroll paging and refresh, and query events from
 * the bus reset the list and pick the mode. Tapping a user either posts a MentionUser and closes
 * the activity or opens the profile screen, depending on the type passed to newInstance. Both
 * loaders share items, page, hasMore and the listener's loading flag.
 */
package com.calmevel.morespace.ui.function.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calmevel.morespace.adapter2.SearchUserDelegate;
import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.adapter3.MoreTypeHelper;
import com.calmevel.morespace.adapter3.OnLoadMoreListener;
import com.calmevel.morespace.controller.FlagTextEvent;
import com.calmevel.morespace.controller.TransitionBaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.util.KeyboardUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.SearchUserRequest;
import com.calmevel.morespace.network.request.TopicRepliersRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.SearchUserResponse;
import com.calmevel.morespace.network.response.model.Footer;
import com.calmevel.morespace.network.response.model.User;
import com.calmevel.morespace.ui.fragment.me.MyProfileActivity;
import com.calmevel.morespace.ui.function.mention.MentionUser;
import com.calmevel.morespace.views.KoalaSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SearchUserFragment extends TransitionBaseActivity {
    private MoreAdapter adapter;
    private RelativeLayout emptyLayout;
    /**
     * Starts false, so scroll paging stays off until one of two things happens. Either a query or
     * refresh sets it true, or a non-empty response copies meta.more into it.
     */
    private boolean hasMore;
    private List<Object> items;
    OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {
        @Override
        public boolean canLoadMore() {
            return SearchUserFragment.this.hasMore;
        }

        @Override
        public void onLoadStart() {
            KeyboardUtils.hideKeyboard(SearchUserFragment.this.recyclerView);
        }

        @Override
        public void onLoadFinished(View view) {
            // The next page is requested 500 ms after the load step finishes. loading stays set
            // until that response arrives, so onLoadMore cannot start a second fetch meanwhile.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A blank or null keyword pages through the topic's repliers; otherwise it
                    // pages through the search results. The same page counter serves both modes.
                    if (TextFormatter.isBlank(SearchUserFragment.this.keyword)) {
                        SearchUserFragment.this.loadRepliers(SearchUserFragment.this.topicId, SearchUserFragment.this.page);
                    } else {
                        SearchUserFragment.this.loadUsers(SearchUserFragment.this.page);
                    }
                }
            }, 500);
        }

        @Override
        public void onLoadMore(View view) {
            // onLoadMore acts only while no load is pending. The flag is cleared again in both
            // response handlers.
            if (!this.loading) {
                this.loading = true;
                // Append a footer placeholder while the next page loads
                if (SearchUserFragment.this.items.size() > 0 && !(SearchUserFragment.this.items.get(SearchUserFragment.this.items.size() - 1) instanceof Footer)) {
                    // Items are non-empty only after a page has loaded, and this addItems always
                    // appends, so the footer lands after the last user.
                    SearchUserFragment.this.addItems(new Footer());
                    // addItems has already called notifyDataSetChanged; this posted call repeats
                    // it after the current pass.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            SearchUserFragment.this.adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    };
    /**
     * Next page to request in whichever mode is active. A non-empty response raises it by one.
     */
    private int page = 1;
    private RecyclerView recyclerView;
    private KoalaSwipeRefreshLayout refreshLayout;
    Subscriber<FlagTextEvent> searchEventSubscriber = new Subscriber<FlagTextEvent>() {
        @Override
        public void onEvent(FlagTextEvent flagTextEvent) {
            if (!flagTextEvent.enabled) {
                // Empty text hides both views. With a topic id it resets keyword, items, page and
                // hasMore and reloads replier page 1, otherwise it stops there.
                if (TextFormatter.isBlank(flagTextEvent.text)) {
                    SearchUserFragment.this.recyclerView.setVisibility(View.GONE);
                    SearchUserFragment.this.emptyLayout.setVisibility(View.GONE);
                    if (!TextFormatter.isBlank(SearchUserFragment.this.topicId)) {
                        // The blank text is stored as keyword, which puts later paging and refresh
                        // into replier mode.
                        SearchUserFragment.this.keyword = flagTextEvent.text;
                        SearchUserFragment.this.items.clear();
                        SearchUserFragment.this.page = 1;
                        SearchUserFragment.this.hasMore = true;
                        SearchUserFragment.this.refreshLayout.setRefreshing(true);
                        SearchUserFragment.this.loadRepliers(SearchUserFragment.this.topicId, 1);
                        return;
                    }
                    return;
                }
                // A non-blank query switches to search mode. The cleared list reaches the adapter
                // only when addItems runs on a non-empty response.
                SearchUserFragment.this.keyword = flagTextEvent.text;
                SearchUserFragment.this.items.clear();
                SearchUserFragment.this.page = 1;
                SearchUserFragment.this.hasMore = true;
                SearchUserFragment.this.refreshLayout.setRefreshing(true);
                SearchUserFragment.this.loadUsers(SearchUserFragment.this.page);
            }
        }
    };
    /**
     * Null until the first query event; null counts as blank, so it selects replier mode.
     */
    private String keyword;
    /**
     * Stays 0 when no arguments were given, which leads to the profile branch on click.
     */
    private int tabType;
    /**
     * Null when the intent has no "intent_topic_id" extra.
     */
    private String topicId;
    View.OnClickListener userClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            User user = (User) view.getTag(R.id.icc_rv_click_id);
            // Each of the four listed types posts a MentionUser carrying that same number and
            // closes the host activity. Any other value opens MyProfileActivity with the user
            // under "intent_user".
            if (SearchUserFragment.this.tabType == 4119) {
                EventBus.getInstance().post(new MentionUser(user, 4119));
                SearchUserFragment.this.getActivity().finish();
            } else if (SearchUserFragment.this.tabType == 4120) {
                EventBus.getInstance().post(new MentionUser(user, 4120));
                SearchUserFragment.this.getActivity().finish();
            } else if (SearchUserFragment.this.tabType == 4121) {
                EventBus.getInstance().post(new MentionUser(user, 4121));
                SearchUserFragment.this.getActivity().finish();
            } else if (SearchUserFragment.this.tabType == 4128) {
                EventBus.getInstance().post(new MentionUser(user, 4128));
                SearchUserFragment.this.getActivity().finish();
            } else {
                Intent intent = new Intent();
                intent.setClass(SearchUserFragment.this.getContext(), MyProfileActivity.class);
                intent.putExtra("intent_user", user);
                SearchUserFragment.this.getContext().startActivity(intent);
            }
        }
    };

    /**
     * Always appends. Callers clear items themselves before loading page 1, and the whole list is
     * redrawn after each addition.
     */
    private void addItems(Object obj) {
        if (obj instanceof ArrayList) {
            this.items.addAll((Collection) obj);
        } else {
            this.items.add(obj);
        }
        MoreTypeHelper.notifyItems(this.adapter, this.items);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Requests page i of the topic's repliers, 30 per page, under a task id that includes the
     * topic id.
     */
    private void loadRepliers(String topicId, int i) {
        TopicRepliersRequest topicRepliersRequest = new TopicRepliersRequest(topicId);
        topicRepliersRequest.addParams("page", String.valueOf(i));
        topicRepliersRequest.addParams("per_page", "30");
        new RequestLogic.Builder().setRequest(topicRepliersRequest).setTaskId("repliers-" + topicId).setListener(new KoalaTaskListener<SearchUserResponse>() {
            @Override
            protected void onResponse(SearchUserResponse baseResponse) {
                handleResponse(baseResponse);
            }

            protected void handleResponse(SearchUserResponse searchUserResponse) {
                // Here footers are removed and the spinner stops whatever the respCode. An empty
                // page changes neither visibility nor page.
                if (searchUserResponse.respCode == 0) {
                    if (searchUserResponse.users.size() > 0) {
                        SearchUserFragment.this.recyclerView.setVisibility(View.VISIBLE);
                        SearchUserFragment.this.emptyLayout.setVisibility(View.GONE);
                        // hasMore is updated only from a non-empty page, so an empty page leaves
                        // the previous value.
                        SearchUserFragment.this.hasMore = searchUserResponse.meta.more;
                        SearchUserFragment.this.page = SearchUserFragment.this.page + 1;
                        SearchUserFragment.this.addItems(searchUserResponse.users);
                    }
                }
                SearchUserFragment.this.loadMoreListener.removeFooters(SearchUserFragment.this.items);
                SearchUserFragment.this.loadMoreListener.loading = false;
                SearchUserFragment.this.refreshLayout.setRefreshing(false);
            }
        }).build().execute();
    }

    /**
     * The type is stored under "tag", and onCreateView reads it back into tabType, which decides what a click
     * does.
     */
    public static SearchUserFragment newInstance(int i) {
        Bundle bundle = new Bundle();
        bundle.putInt("tag", i);
        SearchUserFragment searchUserFragment = new SearchUserFragment();
        searchUserFragment.setArguments(bundle);
        return searchUserFragment;
    }

    /**
     * Requests page i of the keyword search, 10 per page, under task id "search_user".
     */
    private void loadUsers(int i) {
        SearchUserRequest searchUserRequest = new SearchUserRequest();
        searchUserRequest.addParams("value", this.keyword);
        searchUserRequest.addParams("page", String.valueOf(i));
        searchUserRequest.addParams("per_page", "10");
        new RequestLogic.Builder().setTaskId("search_user").setRequest(searchUserRequest).setListener(new KoalaTaskListener<SearchUserResponse>() {
            @Override
            protected void onResponse(SearchUserResponse baseResponse) {
                handleResponse(baseResponse);
            }

            protected void handleResponse(SearchUserResponse searchUserResponse) {
                if (searchUserResponse.respCode == 0) {
                    if (searchUserResponse.users.size() > 0) {
                        SearchUserFragment.this.recyclerView.setVisibility(View.VISIBLE);
                        SearchUserFragment.this.emptyLayout.setVisibility(View.GONE);
                        // As in loadRepliers, hasMore changes only on a non-empty page.
                        SearchUserFragment.this.hasMore = searchUserResponse.meta.more;
                        SearchUserFragment.this.page = SearchUserFragment.this.page + 1;
                        SearchUserFragment.this.addItems(searchUserResponse.users);
                    } else {
                        // Unlike the replier path, an empty search page hides the list and shows
                        // the empty layout, even when it is a later page.
                        SearchUserFragment.this.recyclerView.setVisibility(View.GONE);
                        SearchUserFragment.this.emptyLayout.setVisibility(View.VISIBLE);
                    }
                }
                // Runs for every response whatever the respCode, so the footer goes, the next load
                // is allowed and the spinner stops.
                SearchUserFragment.this.loadMoreListener.removeFooters(SearchUserFragment.this.items);
                SearchUserFragment.this.loadMoreListener.loading = false;
                SearchUserFragment.this.refreshLayout.setRefreshing(false);
            }
        }).build().execute();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_home_search_list, viewGroup, false);
        // The topic id is read from the host activity's intent, not from this fragment's
        // arguments.
        this.topicId = getActivity().getIntent().getStringExtra("intent_topic_id");
        if (getArguments() != null) {
            this.tabType = getArguments().getInt("tag");
        }
        this.emptyLayout = (RelativeLayout) inflate.findViewById(R.id.search_null_layout);
        this.recyclerView = (RecyclerView) inflate.findViewById(R.id.search_list);
        this.refreshLayout = (KoalaSwipeRefreshLayout) inflate.findViewById(R.id.search_refresh);
        this.refreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.focus));
        // A fresh list is made for each built view and bound to the adapter below.
        this.items = new CopyOnWriteArrayList<>();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        this.recyclerView.setLayoutManager(linearLayoutManager);
        this.adapter = new MoreAdapter();
        this.adapter.registerAll();
        // The delegate receives the click listener, which reads the user back from the clicked
        // view's tag.
        this.adapter.register(User.class, new SearchUserDelegate(this.userClickListener));
        this.adapter.setItems(this.items);
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.addOnScrollListener(this.loadMoreListener);
        // With a topic id, replier page 1 loads as soon as the view is built, before any query
        // arrives.
        if (this.topicId != null) {
            this.refreshLayout.setRefreshing(true);
            loadRepliers(this.topicId, 1);
        }
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts at page 1. Repliers load only with a topic id and an empty
                // keyword, matching how onLoadFinished chooses.
                SearchUserFragment.this.items.clear();
                SearchUserFragment.this.adapter.notifyDataSetChanged();
                SearchUserFragment.this.page = 1;
                SearchUserFragment.this.hasMore = true;
                if (SearchUserFragment.this.topicId != null && TextFormatter.isBlank(SearchUserFragment.this.keyword)) {
                    SearchUserFragment.this.loadRepliers(SearchUserFragment.this.topicId, SearchUserFragment.this.page);
                } else {
                    SearchUserFragment.this.loadUsers(SearchUserFragment.this.page);
                }
            }
        });
        return inflate;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // Registered here and unregistered in onDestroyView, so queries reach this page only while
        // its views exist.
        EventBus.getInstance().register(this.searchEventSubscriber);
    }

    @Override
    public void onDestroyView() {
        EventBus.getInstance().unregister(this.searchEventSubscriber);
        super.onDestroyView();
    }
}
