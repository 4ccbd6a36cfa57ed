/*
 * Manages a board's moderator list. Users come from the intent's map, from paged server fetches
 * when a Board is given, and from MentionUser events sent back by the user picker that the add
 * button opens. items backs the adapter and users is the id-keyed map returned to the caller;
 * additions and long-press removals update both, and removals also call the server when a board
 * exists. Reaching the end of the list adds a Footer and fetches the next page through
 * loadMoreListener, while pull-to-refresh restarts from page 1. Leaving by the back key or the
 * arrow posts a UserListEvent with the row count, position and users map.
 */
package com.calmevel.morespace.integration;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.calmevel.morespace.adapter2.DrawerHeaderItem;
import com.calmevel.morespace.adapter2.SearchUserDelegate;
import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.adapter3.MoreTypeHelper;
import com.calmevel.morespace.adapter3.OnLoadMoreListener;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.CancelBoardModeratorRequest;
import com.calmevel.morespace.network.request.HubBoardModeratorsRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.BoardModeratorsResponse;
import com.calmevel.morespace.network.response.GeneralResponse;
import com.calmevel.morespace.network.response.model.Board;
import com.calmevel.morespace.network.response.model.Footer;
import com.calmevel.morespace.network.response.model.User;
import com.calmevel.morespace.ui.function.mention.AtChooseActivity;
import com.calmevel.morespace.ui.function.mention.MentionUser;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.views.KoalaSwipeRefreshLayout;
import com.calmevel.morespace.views.MyTextView;
import com.calmevel.morespace.views.SoleToolbar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CreateBoardUserActivity extends BaseActivity {

    /**
     * Null when no board is passed in; then no server calls are made and the list lives only in
     * users.
     */
    private Board board;

    private int adapterPosition;

    private KoalaSwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private MoreAdapter adapter;
    /**
     * Keyed by user id and posted back on exit, so it has to follow every add and remove made to
     * items.
     */
    private Map<String, User> users;
    /**
     * Adapter data: User rows plus a transient Footer while a page loads.
     */
    private List<Object> items;
    private MyTextView emptyView;
    /**
     * Next page to request; it advances only after a non-empty successful page and is reset to 1
     * on refresh.
     */
    private int page = 1;
    /**
     * Set from meta.more of the last successful response; canLoadMore returns it.
     */
    private boolean hasMore;

    /**
     * An ArrayList argument, such as a page of moderators, is spread into items, and anything else
     * is appended as one element. The whole list is then re-announced to the adapter rather than
     * only the inserted range.
     */
    private void addItem(Object item) {
        int insertPosition = items.size();
        if (item instanceof ArrayList) {
            items.addAll((Collection) item);
        } else {
            items.add(item);
        }

        MoreTypeHelper.notifyItems(adapter, items);
        adapter.notifyDataSetChanged();
    }


    /**
     * loading blocks overlapping load-more triggers. It is set here and cleared only when the
     * next page's response arrives.
     */
    OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore(View view) {
            if (loading) return;
            loading = true;
            // A Footer is appended only when the list is non-empty and does not already end in
            // one, so repeated triggers cannot stack footers. The extra notify is posted to the
            // view so it runs after the current pass.
            if (items.size() > 0 && !(items.get(items.size() - 1) instanceof Footer)) {
                Footer footer = new Footer();
                addItem(footer);
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public boolean canLoadMore() {
            return hasMore;
        }

        @Override
        public void onLoadFinished(View view) {
            // The next page is fetched after 500 ms. loading is cleared when it returns. page
            // was already advanced by the previous successful response.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadModerators(page);
                }
            }, 500);
        }
    };

    private View.OnLongClickListener userLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            final User user = (User)v.getTag(R.id.icc_rv_click_id);
            new AlertDialog.Builder(CreateBoardUserActivity.this)
                    .setMessage(String.format(getString(R.string.cancel_board_user), user.username))
                    .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The row is removed locally before the server call, so it disappears
                            // even if the cancel request later fails. The users map is updated
                            // too, so the exit event no longer carries this id.
                            int indexOfRemove = items.indexOf(user);
                            items.remove(indexOfRemove);
                            adapter.notifyItemRemoved(indexOfRemove);
                            users.remove(user.id);
                            if (items.size() == 0) {
                                recyclerView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            }
                            // Without a board the removal stays local and reaches the caller only
                            // through the users map on exit.
                            if (board != null) {
                                cancelModerator(board.id, user.id);
                            }
                        }
                    })
                    .setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }).show();
            // Returning true consumes the long-press, so it is not also handled as a click.
            return true;
        }
    };

    Subscriber<MentionUser> mentionListener= new Subscriber<MentionUser>(){

        @Override
        public void onEvent(MentionUser mentionUser) {
            // 4128 is the mention tag used when picking board moderators
            if(mentionUser.position==4128 && mentionUser.user!=null){
                // Duplicates are detected by id, so picking someone already listed only shows a
                // toast.
                boolean canAdd = true;
                for(Object o:items){
                    if(o instanceof User && ((User)o).id.equals(mentionUser.user.id)){
                        canAdd = false;
                        break;
                    }
                }
                if(canAdd){
                    items.add(mentionUser.user);
                    // Position of the new row, looked up after the append, used for a single-item
                    // insert animation.
                    int indexAdd = items.indexOf(mentionUser.user);
                    adapter.notifyItemInserted(indexAdd);
                    // Kept in step with items so the exit event includes this pick.
                    users.put(mentionUser.user.id, mentionUser.user);
                    // The first added user switches the screen out of its empty state.
                    if(recyclerView.getVisibility() == View.GONE){
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }
                }else{
                    ToastUtil.showResToast(R.string.board_moderator_repeat);
                }

            }

        }
    };

    /**
     * The row is already gone by the time this runs, so the response only leads to a success toast
     * or an error message.
     */
    private void cancelModerator(String boardId, String userId) {
        CancelBoardModeratorRequest request = new CancelBoardModeratorRequest(boardId, userId);
        request.addParams("board_id", boardId);
        request.addParams("user_id", userId);
        new RequestLogic.Builder()
                .setRequest(request)
                .setTaskId("cancel_hub_moderators")
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    protected void onCancelResponse(GeneralResponse resp) {
                        if (resp.respCode == 0) {
                            ToastUtil.showResToast(R.string.success);
                        } else {
                            ErrorMessages.handleError(resp.respError.code);
                        }
                    }

                    @Override
                    protected void onResponse(GeneralResponse response) {
                        onCancelResponse(response);
                    }
                }).build().execute();
    }

    /**
     * Fetches a page of 10 moderators. A non-empty success appends the page and advances page. An
     * empty page or an error shows the empty view only if items holds no users.
     */
    private void loadModerators(int page) {
        HubBoardModeratorsRequest request = new HubBoardModeratorsRequest(board.id);
        request.addParams("page", String.valueOf(page));
        request.addParams("per_page", "10");
        new RequestLogic.Builder()
                .setRequest(request)
                .setTaskId("hub_get_board_moderators")
                .setListener(new KoalaTaskListener<BoardModeratorsResponse>() {
                    protected void onModeratorsResponse(BoardModeratorsResponse resp) {
                        if (resp.respCode == 0) {
                            // Set before the page size is checked, so an empty last page still
                            // stops further load-more.
                            hasMore = resp.meta.more;
                            if (resp.moderators.size() > 0) {
                                // Example: after page 1 returns 10 users, page becomes 2, which
                                // onLoadFinished requests next.
                                CreateBoardUserActivity.this.page += 1;
                                addItem(resp.moderators);
                            } else if (items.isEmpty() || items.get(0) instanceof Footer) {
                                recyclerView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            }

                        } else if (items.isEmpty() || items.get(0) instanceof Footer) {
                            recyclerView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        // These steps run for every outcome, so the footer is removed, load-more
                        // is re-armed and the refresh spinner stops even after an error.
                        loadMoreListener.removeFooters(items);
                        loadMoreListener.loading = false;
                        adapter.notifyDataSetChanged();
                        swipeRefresh.setRefreshing(false);
                    }

                    @Override
                    protected void onResponse(BoardModeratorsResponse response) {
                        onModeratorsResponse(response);
                    }
                }).build().execute();
    }

    /**
     * The picker's choice returns as a MentionUser event, not an activity result, and the 4128 tag
     * passed here is the value mentionListener filters on.
     */
    private void openUserSearch() {
        Intent searchIntent = new Intent();
        searchIntent.setClass(this, AtChooseActivity.class);
        searchIntent.putExtra("intent_at_tag", 4128);
        searchIntent.putExtra("intent_toolbar_titile", getString(R.string.board_user));
        startActivity(searchIntent);
    }

    /**
     * Sends the current row count as a string, such as "3" for three listed users, together with
     * the users map.
     */
    private void commitAndFinish() {
        if (adapterPosition != -1) {
            EventBus.getInstance().post(new UserListEvent(String.valueOf(items.size()), adapterPosition, users));
        }

        finish();
    }

    @Override
    public void onBackPressed() {
        commitAndFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_board_user);
        board = (Board) getIntent().getSerializableExtra("intent_board");
        adapterPosition = getIntent().getIntExtra("intent_board_adapter_position", -1);
        // The extra is cast to a map of id to User without a check; a missing extra leaves an
        // empty map.
        users = (Map<String, User>) getIntent().getSerializableExtra("intent_board_user");
        if(users==null){
            users= new HashMap<String, User>();
        }
        items = new CopyOnWriteArrayList<>();
        emptyView = (MyTextView) findViewById(R.id.create_board_user_null);
        emptyView.setText(R.string.board_user_null);
        swipeRefresh = (KoalaSwipeRefreshLayout) findViewById(R.id.sr);
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.focus));
        SoleToolbar toolbar = (SoleToolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.board_user);
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commitAndFinish();
            }
        });

        setToolbarMenu(toolbar, R.menu.menu_add, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                openUserSearch();
                return false;
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.create_board_user_list);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MoreAdapter();
        // registerAll runs first, then String rows get DrawerHeaderItem and User rows get the
        // delegate that carries the long-press listener.
        adapter.registerAll();
        adapter.register(String.class, new DrawerHeaderItem());
        SearchUserDelegate userDelegate = new SearchUserDelegate(userLongClickListener);
        adapter.register(User.class, userDelegate);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addOnScrollListener(loadMoreListener);
        adapter.setItems(items);

        // With a board, users passed in are shown at once and the server's moderators are appended
        // after them. Without one, only the passed users are shown, or the empty view when there
        // are none.
        if (board != null) {
            swipeRefresh.setRefreshing(true);
            if(!users.isEmpty()){
                for(String key:users.keySet()){
                    addItem(users.get(key));
                }
            }
            loadModerators(page);
        } else {
            if(!users.isEmpty()){
                for(String key:users.keySet()){
                    addItem(users.get(key));
                }
            }else{
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (board != null) {
                    // Refresh drops every row, including ones added on this screen, and refetches
                    // from page 1; the users map is not cleared.
                    items.clear();
                    adapter.notifyDataSetChanged();
                    page = 1;
                    hasMore = true;
                    loadModerators(page);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    swipeRefresh.setRefreshing(false);
                }

            }
        });
        // From here until onDestroy, every MentionUser event posted on the bus reaches
        // mentionListener.
        EventBus.getInstance().register(mentionListener);

    }

    @Override
    protected void onDestroy() {
        // Pairs with the register at the end of onCreate, so a destroyed screen stops receiving
        // picks.
        EventBus.getInstance().unregister(mentionListener);
        super.onDestroy();
    }




}
