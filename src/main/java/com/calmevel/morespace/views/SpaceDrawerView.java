/*
 * A drawer panel with a top bar and a list of the user's spaces, loaded page by page from two
 * requests. refresh rebuilds the adapter, clears the list and starts the created-spaces chain.
 * Each created page that reports more requests the next one. The last page appends a join header
 * and starts the joined-spaces chain, which ends by appending a spacer Division. Items sit in a
 * CopyOnWriteArrayList, so the update and remove methods iterate snapshots while changing the live
 * list.
 */
package com.calmevel.morespace.views;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.calmevel.morespace.adapter2.DrawerHeaderItem;
import com.calmevel.morespace.adapter2.SpaceDrawerItem;
import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.adapter3.MoreTypeHelper;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.integration.IntegrationUserActivity;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.HubMyCreateSpaceRequest;
import com.calmevel.morespace.network.request.HubMyJoinSpaceRequest;
import com.calmevel.morespace.network.response.HubMySpaceResponse;
import com.calmevel.morespace.network.response.model.Division;
import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.util.ErrorMessages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpaceDrawerView extends FrameLayout {
    private SearchView searchView;
    private RecyclerView recyclerView;
    private MoreAdapter adapter;
    /**
     * Holds, in order: the self header (only when some created space exists), created spaces, the
     * join header, joined spaces and a closing Division.
     */
    private List<Object> items;
    private View.OnClickListener addClickListener;
    /**
     * The next page to request for each chain; refresh resets both to 1.
     */
    private int createdPage = 1;
    private int joinedPage = 1;

    /**
     * Starts IntegrationUserActivity when the top bar's right icon is tapped.
     */
    private View.OnClickListener userIconClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(getContext(), IntegrationUserActivity.class);
            getContext().startActivity(intent);
        }
    };

    /**
     * Set this before refresh, because refresh hands the listener current at that moment to
     * SpaceDrawerItem.
     */
    public void setAddClickListener(OnClickListener addClickListener) {
        this.addClickListener = addClickListener;
    }

    public SpaceDrawerView(Context context) {
        super(context);

        initView(context);
    }

    /**
     * Inflates without attaching and adds the root at the end; the list stays empty until refresh
     * is called.
     */
    private void initView(Context context) {
        items = new CopyOnWriteArrayList<>();
        LinearLayout rootView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.widget_view_drawer, this, false);
        searchView = (SearchView) rootView.findViewById(R.id.toolbar);
        searchView.setBackgroundColor(getResources().getColor(R.color.drawer_bg));
        recyclerView = (RecyclerView) rootView.findViewById(R.id.drawer_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        searchView.setBackgroundColor(getResources().getColor(R.color.drawer_bg));
        // Hides the input, so the bar only shows a left add icon and a right user icon.
        searchView.setInputHidden(true);
        searchView.setRightIcon(R.mipmap.icon_me_default, R.color.white);
        searchView.setLeftIcon(R.mipmap.icon_add, R.color.white);
        searchView.setRightLayoutOnClickListener(userIconClickListener);

        addView(rootView);
    }


    /**
     * Builds a new adapter on every call, which drops earlier registrations. Items are cleared and
     * both page counters reset before the first created-spaces request.
     */
    public void refresh() {
        adapter = new MoreAdapter();
        adapter.registerAll();
        adapter.register(Space.class, new SpaceDrawerItem(addClickListener));
        adapter.register(String.class, new DrawerHeaderItem());

        recyclerView.setAdapter(adapter);
        adapter.setItems(items);
        items.clear();
        createdPage = 1;
        joinedPage = 1;
        loadCreatedSpaces(createdPage);
    }

    /**
     * A page arriving as an ArrayList is appended whole; any other object is added as a single
     * item. Both notifications follow every append.
     */
    private void addItems(Object obj) {
        if (obj instanceof ArrayList) {
            items.addAll((Collection) obj);
        } else {
            items.add(obj);
        }
        MoreTypeHelper.notifyItems(adapter, items);
        adapter.notifyDataSetChanged();
    }

    private void loadCreatedSpaces(int createdPage) {
        HubMyCreateSpaceRequest request = new HubMyCreateSpaceRequest();
        request.addParams("page", String.valueOf(createdPage));
        request.addParams("per_page", "10");

        RequestLogic requestLogic = new RequestLogic.Builder().setTaskId("hub_my_create_space")
                .setRequest(request).setListener(new KoalaTaskListener<HubMySpaceResponse>() {
                    @Override
                    protected void onResponse(HubMySpaceResponse response) {
                        handleSpaceResponse(response);
                    }

                    protected void handleSpaceResponse(HubMySpaceResponse response) {
                        if (response.respCode == 0) {
                            if (response.spaces.size() > 0) {
                                // The self header goes in only before the first non-empty created
                                // page, so later pages do not repeat it.
                                if (items.isEmpty()) {
                                    items.add(getContext().getString(R.string.drawer_header_type_self));
                                }
                                addItems(response.spaces);
                            }
                            // Pages are chained one at a time: the next request starts only from
                            // this response, so pages arrive in order.
                            if (response.meta.more) {
                                ++SpaceDrawerView.this.createdPage;
                                loadCreatedSpaces(SpaceDrawerView.this.createdPage);
                            } else {
                                // The join header is added without a notify; it appears with the
                                // next addItems call.
                                items.add(getContext().getString(R.string.drawer_header_type_join));
                                loadJoinedSpaces(SpaceDrawerView.this.joinedPage);
                            }


                        } else {
                            // On an error code the chain stops here, and no join header or joined
                            // request follows.
                            ErrorMessages.handleError(response.respError.code);
                        }
                    }
                }).build();
        requestLogic.execute();

    }

    private void loadJoinedSpaces(int joinedPage) {
        HubMyJoinSpaceRequest request = new HubMyJoinSpaceRequest();
        request.addParams("page", String.valueOf(joinedPage));
        request.addParams("per_page", "10");

        RequestLogic requestLogic = new RequestLogic.Builder().setTaskId("hub_my_join_space")
                .setRequest(request).setListener(new KoalaTaskListener<HubMySpaceResponse>() {
                    @Override
                    protected void onResponse(HubMySpaceResponse response) {
                        handleSpaceResponse(response);
                    }

                    protected void handleSpaceResponse(HubMySpaceResponse response) {
                        if (response.respCode == 0) {
                            if (response.spaces.size() > 0) {
                                addItems(response.spaces);
                            }

                            if (response.meta.more) {
                                ++SpaceDrawerView.this.joinedPage;
                                loadJoinedSpaces(SpaceDrawerView.this.joinedPage);
                            } else {
                                // The closing spacer is 20 dp in pixels with the drawer background
                                // colour, appended once the joined chain has no more pages.
                                Division division = new Division(getResources().getDimension(R.dimen.margin_20dp), R.color.drawer_bg);
                                addItems(division);
                            }
                        } else {
                            // An error stops the joined chain, so no closing spacer is added.
                            ErrorMessages.handleError(response.respError.code);
                        }
                    }
                }).build();
        requestLogic.execute();
    }

    /**
     * Sets the given space's isLoading to the given value and every other Space to the opposite.
     * For example, passing a space with isLoading true marks all the others false.
     */
    public void updateSpace(Space space) {
        for (Object i : items) {
            if (i instanceof Space) {
                if (!((Space)i).id.equals(space.id)) {
                    ((Space)i).isLoading = !space.isLoading;
                } else {
                    ((Space)i).isLoading = space.isLoading;
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Resets isLoading to false on every Space item, then refreshes the whole list.
     */
    public void clearLoadingStates() {
        for (Object i : items) {
            if (i instanceof Space) {
                ((Space)i).isLoading = false;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes only the first Space with a matching id and notifies that one position.
     */
    public void removeSpace(Space targetSpace) {
        for (Object item : items) {
            if (item instanceof Space && ((Space)item).id.equals(targetSpace.id)) {
                // The loop walks a snapshot, so removing from the live list does not disturb it;
                // the return stops after one removal.
                int index = items.indexOf(item);
                items.remove(index);
                adapter.notifyItemRemoved(index);
                return;
            }
        }
    }

    /**
     * Sets the action for the top bar's left add icon.
     */
    public void setLeftLayoutClick(OnClickListener onClickListener) {
        searchView.setLeftLayoutOnClickListener(onClickListener);
    }
}
