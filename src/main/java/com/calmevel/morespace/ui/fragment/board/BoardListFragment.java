package com.calmevel.morespace.ui.fragment.board;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.morespace.adapter2.BoardItemDelegate;
import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.adapter3.MoreTypeHelper;
import com.calmevel.morespace.adapter3.OnLoadMoreListener;
import com.calmevel.morespace.controller.HomeActivity;
import com.calmevel.morespace.controller.TransitionBaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.integration.BoardEvent;
import com.calmevel.morespace.integration.CreateBoardActivity;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.BoardsRequest;
import com.calmevel.morespace.network.request.GetUserRolesRequest;
import com.calmevel.morespace.network.response.BoardsResponse;
import com.calmevel.morespace.network.response.UserRolesResponse;
import com.calmevel.morespace.network.response.model.Board;
import com.calmevel.morespace.network.response.model.Footer;
import com.calmevel.morespace.ui.fragment.home.ReloadTabsEvent;
import com.calmevel.morespace.ui.function.board.BoardDeleteEvent;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.views.KoalaSwipeRefreshLayout;
import com.calmevel.morespace.views.MyToolbar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Home tab that lists boards 10 per page with pull-to-refresh and load-more. It reloads on board
 * creation, tab reload and deletion events. It also refreshes saved user roles when the board
 * count seen differs from the saved one.
 */
public class BoardListFragment extends TransitionBaseActivity {
    private RecyclerView recyclerView;
    private MoreAdapter adapter;
    private LinearLayoutManager layoutManager;
    private KoalaSwipeRefreshLayout refreshLayout;
    private List<Object> items;
    private boolean hasMore;
    /**
     * 1-based number of the next page to request. It advances only after a successful response.
     */
    private int page = 1;

    OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore(View second) {
            if (!loading) {
                loading = true;
                // A footer is added only when the list has content and does not already end in
                // one, so repeat calls add no duplicates.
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
        public void onLoadFinished(View v) {
            // request the next page after a short delay
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadBoards(page);
                }
            }, 500);
        }
    };

    /**
     * Every reload resets the list, hasMore and page before requesting page 1, so old rows are not
     * kept under the new first page.
     */
    Subscriber<BoardEvent> newBoardListener = new Subscriber<BoardEvent>() {
        @Override
        public void onEvent(BoardEvent event) {
            items.clear();
            adapter.notifyDataSetChanged();
            hasMore = true;
            page = 1;
            // The spinner is stopped by the response handler on success or error.
            refreshLayout.setRefreshing(true);
            loadBoards(page);
        }
    };

    Subscriber<ReloadTabsEvent> refreshListener = new Subscriber<ReloadTabsEvent>() {
        @Override
        public void onEvent(ReloadTabsEvent event) {
            items.clear();
            adapter.notifyDataSetChanged();
            hasMore = true;
            page = 1;
            refreshLayout.setRefreshing(true);
            loadBoards(page);
        }
    };
    Subscriber<BoardDeleteEvent> boardDeleteListener = new Subscriber<BoardDeleteEvent>() {
        @Override
        public void onEvent(BoardDeleteEvent event) {
            Board board = event.board;
            int index = items.indexOf(board);
            if (index < 0) {
                return;
            }
            // The position indexOf finds is used both for the removal and for the adapter call, so
            // the two stay in step.
            items.remove(index);
            adapter.notifyItemRemoved(index);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_board, container, false);
        setupToolbar();

        recyclerView = (RecyclerView) rootView.findViewById(R.id.fragment_board_rv);
        refreshLayout = (KoalaSwipeRefreshLayout) rootView.findViewById(R.id.fragment_board_sr);
        refreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.focus));
        layoutManager = new LinearLayoutManager(getContext());
        items = new CopyOnWriteArrayList<Object>();
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(loadMoreListener);
        adapter = new MoreAdapter();
        adapter.registerAll();
        adapter.register(Board.class, new BoardItemDelegate(null));
        recyclerView.setAdapter(adapter);
        adapter.setItems(items);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Same reset as the event reloads, without the explicit setRefreshing(true).
                items.clear();
                adapter.notifyDataSetChanged();
                hasMore = true;
                page = 1;
                loadBoards(page);
            }
        });

        return rootView;
    }

    private void setupToolbar() {
        MyToolbar toolbar =((HomeActivity)getActivity()).getToolbar();
        toolbar.setConfig("title");
        toolbar.setTitle(R.string.boards);
        // The add button is shown only when the saved roles have access_admin at the time this
        // runs.
        if(UserPreferences.getInstance().getUserRoles().access_admin) {
            toolbar.setRightIcon(R.mipmap.icon_add, R.color.black, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(getContext(), CreateBoardActivity.class);
                    // The title goes under the "titile" key that the receiving screen reads.
                    intent.putExtra("intent_toolbar_titile", getString(R.string.create_board));
                    getActivity().startActivity(intent);
                }
            });
        }
    }

    private void addItems(Object items) {
        this.items.size();
        if(items instanceof ArrayList) {
            this.items.addAll((Collection)items);
        } else {
            this.items.add(items);
        }
        MoreTypeHelper.notifyItems(adapter, this.items);
        // The adapter call is posted to the RecyclerView rather than made inside the caller.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void loadBoards(final int page) {
        BoardsRequest boardsRequest = new BoardsRequest();
        boardsRequest.addParams("page", String.valueOf(page));
        boardsRequest.addParams("per_page", "10");

        new RequestLogic.Builder()
                .setTaskId("boards")
                .setRequest(boardsRequest)
                .setListener(new KoalaTaskListener<BoardsResponse>() {
                    @Override
                    protected void onResponse(BoardsResponse response) {
                        if (response.respCode == 0) {
                            hasMore = response.meta.more;
                            BoardListFragment.this.page++;
                            addItems(response.boards);
                            // The saved size is compared with this page's size, not a running
                            // total. For example, every full page has 10, so a saved 10 stops
                            // refetching until a page of another size arrives.
                            if (UserPreferences.getInstance().getBoardSize() != response.boards.size()) {
                                loadUserRoles(response.boards.size());
                            }
                        } else {
                            ErrorMessages.handleError(response.respError.code);
                        }
                        // Footer removal and stopping the spinner happen on success and on error
                        // alike.
                        loadMoreListener.removeFooters(items);
                        loadMoreListener.loading = false;
                        adapter.notifyDataSetChanged();
                        refreshLayout.setRefreshing(false);
                    }
                })
                .build()
                .execute();
    }
    private void loadUserRoles(final int boardSize) {
        GetUserRolesRequest getUserRolesRequest = new GetUserRolesRequest();

        new RequestLogic.Builder()
                .setTaskId("user_roles")
                .setRequest(getUserRolesRequest)
                .setListener(new KoalaTaskListener<UserRolesResponse>() {
                    @Override
                    protected void onResponse(UserRolesResponse response) {
                        if(response.respCode == 0) {
                            // Roles and board size are saved together and only on success. After a
                            // failure the old size stays, and the next differing page asks again.
                            UserPreferences.getInstance().saveUserRoles(response);
                            UserPreferences.getInstance().saveBoardSize(boardSize);
                        } else {
                            ErrorMessages.handleError(response.respError.code);
                        }
                    }
                }).build().execute();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Listeners are registered when the view is created. The first page then loads with the
        // spinner shown.
        EventBus.getInstance().register(newBoardListener);
        EventBus.getInstance().register(refreshListener);
        EventBus.getInstance().register(boardDeleteListener);
        // The reset comes first so a recreated view does not append page 1 onto earlier rows.
        items.clear();
        hasMore = true;
        page = 1;
        refreshLayout.setRefreshing(true);
        loadBoards(page);
    }

    @Override
    public void onDestroyView() {
        EventBus.getInstance().unregister(newBoardListener);
        EventBus.getInstance().unregister(refreshListener);
        EventBus.getInstance().unregister(boardDeleteListener);
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean isVisibleToUser) {
        super.onHiddenChanged(isVisibleToUser);
        if(!isVisibleToUser) {
            setupToolbar();
        }
    }
}
