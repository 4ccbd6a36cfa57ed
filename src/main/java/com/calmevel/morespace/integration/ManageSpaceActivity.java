/*
 * Shows the current space's settings as a pull-to-refresh list and opens the screens that edit
 * them. onCreate takes the space from SpaceController, turns the spinner on and calls
 * loadSpaceInfo. A successful space-info response replaces the local space, rebuilds spaceItems
 * through showSpaceInfo and then calls loadBanner, whose handler rewrites the banner row with a
 * count and stops the spinner. A pull-to-refresh and each EmptyEvent on the EventBus rerun the
 * same chain. Tapping the header opens the avatar screen; tapping a row picks its target by
 * comparing the row title with string resources.
 */
package com.calmevel.morespace.integration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;

import com.calmevel.morespace.adapter2.BoardHeaderItem;
import com.calmevel.morespace.adapter2.UserListItemDelegate;
import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.controller.SpaceController;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.HubGetBannerRequest;
import com.calmevel.morespace.network.request.HubGetSpaceInfoRequest;
import com.calmevel.morespace.network.response.BannerResponse;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.network.response.SpaceResponse;
import com.calmevel.morespace.network.response.model.Division;
import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.network.response.model.UserListItem;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.views.KoalaSwipeRefreshLayout;
import com.calmevel.morespace.views.SoleToolbar;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ManageSpaceActivity extends BaseActivity {
    private KoalaSwipeRefreshLayout refreshLayout;

    /**
     * The adapter receives this list once in onCreate, and showSpaceInfo clears and refills the
     * same object in place, so a notify call is enough to redraw. Because it is a
     * CopyOnWriteArrayList, each add or remove copies the backing array.
     */
    private List<Object> spaceItems;
    private MoreAdapter adapter;

    /**
     * Starts as the controller's space and is replaced by a clone of each successful space-info
     * response. The row listener passes it as the intent_space extra, and loadSpaceInfo reads its
     * identifier for the next request.
     */
    private Space space;

    private View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(ManageSpaceActivity.this, MySpaceAvatarActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row's UserListItem is read from the view tag stored under
            // R.id.icc_tag_user_item. The displayed title string decides the destination, so
            // changing one of these string resources changes the routing. A title that matches
            // none of the three branches opens nothing.
            UserListItem tag = (UserListItem) v.getTag(R.id.icc_tag_user_item);
            if (tag.title.equals(getString(R.string.space_desc))) {
                Intent intent = new Intent();
                intent.setClass(ManageSpaceActivity.this, MySpaceDescActivity.class);
                intent.putExtra("intent_space", space);
                startActivity(intent);
            } else if (tag.title.equals(getString(R.string.space_banner))) {
                Intent intent = new Intent();
                intent.setClass(ManageSpaceActivity.this, MySpaceBannerActivity.class);
                startActivity(intent);
            } else if (tag.title.equals(getString(R.string.space_name))) {
                Intent intent = new Intent();
                intent.setClass(ManageSpaceActivity.this, MySpaceNameActivity.class);
                intent.putExtra("intent_space", space);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manage_space);
        // loadSpaceInfo reads space.identifier, so the controller must already hold a space when
        // this screen opens.
        space = SpaceController.getInstance().getSpace();
        spaceItems = new CopyOnWriteArrayList<>();

        SoleToolbar toolbar = (SoleToolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.manage_space);
        toolbar.setNavigationIcon(R.mipmap.icon_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        refreshLayout = (KoalaSwipeRefreshLayout) findViewById(R.id.sr);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.focus));
        RecyclerView manageSpaceList = (RecyclerView) findViewById(R.id.manage_space_list);
        manageSpaceList.setHasFixedSize(true);
        manageSpaceList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MoreAdapter();
        adapter.registerAll();
        // These two delegates carry this screen's listeners: UserListItem rows route taps through
        // itemClickListener, and the SessionResponse header row routes them through
        // avatarClickListener.
        adapter.register(UserListItem.class, new UserListItemDelegate(itemClickListener));
        adapter.register(SessionResponse.class, new BoardHeaderItem(avatarClickListener));
        manageSpaceList.setAdapter(adapter);
        adapter.setItems(spaceItems);
        // The spinner is turned off in loadBanner's handler after a successful space-info
        // response, or directly when the space-info request fails.
        refreshLayout.setRefreshing(true);
        loadSpaceInfo();
        // Paired with the unregister call in onDestroy. The subscriber reloads through this
        // activity's views, so it is dropped together with the activity.
        EventBus.getInstance().register(spaceListener);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadSpaceInfo();
            }
        });
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(spaceListener);
        super.onDestroy();
    }

    /**
     * Rebuilds six rows in a fixed order: the header (a SessionResponse carrying the icon and the
     * space-icon label), a spacer, name, description, a second spacer, and the banner row with an
     * empty value. loadBanner depends on this order because it replaces index 5. A null space
     * leaves the list as it was.
     */
    private void showSpaceInfo(Space space) {
        if (space != null) {
            spaceItems.clear();

            SessionResponse sessionResponse = new SessionResponse();
            sessionResponse.avatar = space.icon;
            sessionResponse.username = getString(R.string.space_icon);
            spaceItems.add(sessionResponse);

            spaceItems.add(new Division(getResources().getDimension(R.dimen.margin_40dp), R.color.bg));
            spaceItems.add(new UserListItem(getString(R.string.space_name), Gravity.START, true, space.name));
            spaceItems.add(new UserListItem(getString(R.string.space_desc), Gravity.START, true, space.description));
            spaceItems.add(new Division(getResources().getDimension(R.dimen.margin_40dp), R.color.bg));
            spaceItems.add(new UserListItem(getString(R.string.space_banner), Gravity.START, true, ""));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * MySpaceAvatarActivity posts an EmptyEvent after an avatar upload succeeds. This subscriber
     * answers it by reloading with the spinner on, then posts a SignalEvent on the same bus.
     */
    Subscriber<EmptyEvent> spaceListener = new Subscriber<EmptyEvent>() {
        @Override
        public void onEvent(EmptyEvent emptyEvent) {
            refreshLayout.setRefreshing(true);
            loadSpaceInfo();
            EventBus.getInstance().post(new SignalEvent());
        }
    };

    /**
     * Fetches the space by the identifier of the current space field, which is passed both to the
     * request constructor and as the identifier param. On respCode 0 the field becomes one clone
     * of the response, the list is rebuilt from a second clone, and loadBanner runs. Otherwise the
     * error code is reported and the spinner is stopped here, because loadBanner is not reached.
     */
    private void loadSpaceInfo() {
        HubGetSpaceInfoRequest hubGetSpaceInfoRequest = new HubGetSpaceInfoRequest(space.identifier);
        hubGetSpaceInfoRequest.addParams("identifier", space.identifier);
        RequestLogic.Builder builder = new RequestLogic.Builder();
        RequestLogic request = builder.setRequest(hubGetSpaceInfoRequest)
                .setTaskId("hub_space_info")
                .setListener(new KoalaTaskListener<SpaceResponse>() {
                    @Override
                    protected void onResponse(SpaceResponse response) {
                        handleSpaceResponse(response);
                    }

                    protected void handleSpaceResponse(SpaceResponse response) {
                        if (response.respCode == 0) {
                            space = response.clone();
                            showSpaceInfo(response.clone());
                            loadBanner();
                        } else {
                            ErrorMessages.handleError(response.respError.code);
                            refreshLayout.setRefreshing(false);
                        }
                    }
                }).build();
        request.execute();
    }

    /**
     * Requests page 1 with per_page 30, and the banner row shows banners.size() of this single
     * page.
     */
    private void loadBanner() {
        HubGetBannerRequest createBannerRequest = new HubGetBannerRequest();
        createBannerRequest.addParams("page", "1");
        createBannerRequest.addParams("per_page", "30");

        RequestLogic.Builder builder = new RequestLogic.Builder();
        RequestLogic request = builder.setTaskId("hub_banner")
                .setRequest(createBannerRequest)
                .setListener(new KoalaTaskListener<BannerResponse>() {
                    @Override
                    protected void onResponse(BannerResponse response) {
                        handleBannerResponse(response);
                    }

                    protected void handleBannerResponse(BannerResponse response) {
                        if (response.respCode == 0) {
                            // Row 5 is the banner entry; replace it to show the banner count
                            spaceItems.remove(5);
                            spaceItems.add(5, new UserListItem(getString(R.string.space_banner), Gravity.START, true, response.banners.size() + ""));
                            adapter.notifyItemChanged(5);
                        }
                        // Runs after both success and failure, ending the refresh started by
                        // onCreate, onRefresh or the event subscriber. A failed banner request
                        // leaves the row's empty value and shows no error.
                        refreshLayout.setRefreshing(false);
                    }
                }).build();
        request.execute();
    }
}
