/*
 * Shows the space's banners in a paged RecyclerView and lets the user add, refresh and track
 * changes to them. loadPage requests ten banners per page and appends them to items, the same list
 * the adapter draws from. loadMoreListener appends a Footer row when the scroll listener asks for
 * more, then schedules the next page. Subscribers registered in onCreate and removed in onDestroy
 * patch items when a banner is edited or deleted elsewhere. The toolbar menu switches between
 * menu_add and menu_add_cancel at ten rows, and openAddBanner refuses new banners at that count.
 */
package com.calmevel.morespace.integration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.calmevel.morespace.adapter2.BannerItem;
import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.adapter3.MoreTypeHelper;
import com.calmevel.morespace.adapter3.OnLoadMoreListener;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.HubGetBannerRequest;
import com.calmevel.morespace.network.response.BannerResponse;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.model.Banner;
import com.calmevel.morespace.network.response.model.Footer;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.views.MyTextView;
import com.calmevel.morespace.views.SoleToolbar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MySpaceBannerActivity extends BaseActivity {

    private List<Object> items;
    private MoreAdapter bannerAdapter;
    private SoleToolbar toolbar;
    private MyTextView emptyInfo;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Next page number to request. It starts at 1, advances only when a page returns at least one
     * banner, and is reset to 1 by pull-to-refresh.
     */
    private int page = 1;
    /**
     * Mirrors meta.more of the latest successful response and is what canLoadMore returns.
     * Pull-to-refresh sets it true before reloading.
     */
    private boolean hasMore = false;

    /**
     * Scroll listener on the RecyclerView. Its loading flag blocks a second page request while one
     * is in flight, and only the response handler clears it.
     */
    OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore(View rootView) {
            if (!loading) {
                loading = true;
                // A Footer is appended only to a non-empty list and only when the last row is not
                // already one, so repeated callbacks before the response do not stack footers.
                if (items.size() > 0 && !(items.get(items.size() - 1) instanceof Footer)) {
                    Footer footer = new Footer();
                    addItems(footer);
                    // The adapter refresh is posted to the view rather than run inline, so it
                    // happens after the current scroll callback returns.
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            bannerAdapter.notifyDataSetChanged();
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
        public void onLoadFinished(View rootView) {
            // Waits 500 ms before requesting the next page. The loading flag is cleared when the
            // response returns.
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadPage(page);
                }
            }, 500);
        }
    };

    /**
     * Accepts either an ArrayList, whose elements are all appended (a page of ten banners adds ten
     * rows), or any other object, which becomes one row. The list is then passed to
     * MoreTypeHelper.
     */
    private void addItems(Object newItem) {
        if (newItem instanceof ArrayList) {
            items.addAll((Collection<?>) newItem);
        } else {
            items.add(newItem);
        }
        MoreTypeHelper.notifyItems(bannerAdapter, items);
    }

    /**
     * Fetches page p with a fixed page size of 10 and shows the refresh spinner until the response
     * arrives.
     */
    private void loadPage(int p) {
        refreshLayout.setRefreshing(true);

        HubGetBannerRequest bannerRequest = new HubGetBannerRequest();
        bannerRequest.addParams("page", String.valueOf(p));
        bannerRequest.addParams("per_page", "10");

        RequestLogic taskExecutor = new RequestLogic.Builder()
                .setRequest(bannerRequest)
                .setTaskId("hub_get_banner")
                .setListener(new KoalaTaskListener<BannerResponse>() {
                    @Override
                    protected void onResponse(BannerResponse response) {
                        onBannerResponse(response);
                    }

                    protected void onBannerResponse(BannerResponse response) {
                        // respCode 0 marks success. An empty page shows the empty notice and
                        // leaves page unchanged, so the next load asks for the same page again.
                        if (response.respCode == 0) {
                            hasMore = response.meta.more;
                            if (response.banners.isEmpty()) {
                                emptyInfo.setVisibility(View.VISIBLE);
                            } else {
                                emptyInfo.setVisibility(View.GONE);
                                page++;
                                addItems(response.banners);
                            }
                        } else {
                            emptyInfo.setVisibility(View.VISIBLE);
                            ErrorMessages.handleError(response.respError.code);
                        }
                        // Runs on success and failure alike: the footer row is handed to
                        // removeFooters, the loading flag is released so scrolling can trigger the
                        // next page, and the spinner stops.
                        loadMoreListener.removeFooters(items);
                        loadMoreListener.loading = false;
                        bannerAdapter.notifyDataSetChanged();
                        refreshLayout.setRefreshing(false);
                        // Ten or more rows switch the menu to menu_add_cancel. For example, a
                        // first page of 10 banners gives items.size() == 10 and swaps the menu.
                        if (items.size() >= 10) {
                            toolbar.getMenu().clear();
                            setToolbarMenu(toolbar, R.menu.menu_add_cancel, new Toolbar.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    openAddBanner();
                                    return false;
                                }
                            });
                        }
                    }
                }).build();
        taskExecutor.execute();
    }

    /**
     * Handles a banner edited or created elsewhere. A Banner with the same id is replaced at its
     * position; otherwise the event's banner is inserted at the top.
     */
    private Subscriber<BannerEvent> bannerUpdateListener = new Subscriber<BannerEvent>() {
        @Override
        public void onEvent(BannerEvent bannerEvent) {
            String updatedId = bannerEvent.banner.id;
            // items is a CopyOnWriteArrayList, so this loop walks a snapshot and the remove and
            // add below do not disturb it. The method returns right after the first match.
            for (Object item : items) {
                if (item instanceof Banner && ((Banner) item).id.equals(updatedId)) {
                    int index = items.indexOf(item);
                    items.remove(index);
                    items.add(index, bannerEvent.banner);
                    bannerAdapter.notifyItemChanged(index);
                    return;
                }
            }
            // No matching id means a new banner. It goes first and the whole list is redrawn, then
            // the empty notice and menu are updated for the new row count.
            items.add(0, bannerEvent.banner);
            bannerAdapter.notifyDataSetChanged();
            if (!items.isEmpty() && emptyInfo.getVisibility() == View.VISIBLE) {
                emptyInfo.setVisibility(View.GONE);
            }
            if (items.size() >= 10) {
                toolbar.getMenu().clear();
                setToolbarMenu(toolbar, R.menu.menu_add_cancel, new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        openAddBanner();
                        return false;
                    }
                });
            }
        }
    };

    /**
     * Takes the BannerEvent type from the ui.function.banner package, a different type from the
     * one the update subscriber takes.
     */
    private Subscriber<com.calmevel.morespace.ui.function.banner.BannerEvent> bannerDeleteListener = new Subscriber<com.calmevel.morespace.ui.function.banner.BannerEvent>() {
        @Override
        public void onEvent(com.calmevel.morespace.ui.function.banner.BannerEvent bannerEvent) {
            // Finds the banner with equals, and the index goes straight to remove, so the banner
            // is expected to be present in items.
            int index = items.indexOf(bannerEvent.banner);
            items.remove(index);
            bannerAdapter.notifyItemRemoved(index);
            // Dropping below ten rows restores menu_add, mirroring the switch made when the count
            // reaches ten.
            if (items.size() < 10) {
                toolbar.getMenu().clear();
                setToolbarMenu(toolbar, R.menu.menu_add, new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        openAddBanner();
                        return false;
                    }
                });
            }
            if (items.isEmpty() && emptyInfo.getVisibility() == View.GONE) {
                emptyInfo.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Shared by the hardware back button and the toolbar navigation icon, so both post EmptyEvent
     * before closing.
     */
    private void handleBackPress() {
        EventBus.getInstance().post(new EmptyEvent());
        finish();
    }

    private void openAddBanner() {
        // Ten rows is the cap: at or above it a toast is shown instead of opening the add screen.
        if (items.size() >= 10) {
            ToastUtil.showResToast(R.string.add_banner_limit);
        } else {
            Intent intent = new Intent();
            intent.setClass(MySpaceBannerActivity.this, MySpaceAddBannerActivity.class);
            intent.putExtra("intent_toolbar_titile", getString(R.string.upload_space_banner));
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_space_banner);

        // One list instance is shared with the adapter through setItems, so every change to it
        // here is followed by an adapter notification.
        items = new CopyOnWriteArrayList<>();
        emptyInfo = (MyTextView) findViewById(R.id.banner_null_info);
        toolbar = (SoleToolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.manage_space_banner);
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPress();
            }
        });
        setToolbarMenu(toolbar, R.menu.menu_add, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                openAddBanner();
                return false;
            }
        });

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.banner_sr);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.focus));
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.banner_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        bannerAdapter = new MoreAdapter();
        bannerAdapter.registerAll();
        bannerAdapter.register(Banner.class, new BannerItem());
        recyclerView.setAdapter(bannerAdapter);
        recyclerView.addOnScrollListener(loadMoreListener);
        bannerAdapter.setItems(items);

        // Pull-to-refresh empties the list, returns to page 1 and re-enables paging before
        // reloading.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                items.clear();
                bannerAdapter.notifyDataSetChanged();
                page = 1;
                hasMore = true;
                loadPage(page);
            }
        });

        // The first page is requested before the subscribers are registered. Both subscribers are
        // unregistered in onDestroy.
        loadPage(page);
        EventBus.getInstance().register(bannerUpdateListener);
        EventBus.getInstance().register(bannerDeleteListener);
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(bannerUpdateListener);
        EventBus.getInstance().unregister(bannerDeleteListener);
        super.onDestroy();
    }
}
