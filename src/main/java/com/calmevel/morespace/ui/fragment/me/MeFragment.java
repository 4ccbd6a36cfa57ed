/*
 * Builds the personal "me" screen as a RecyclerView list: a user header, then menu cells separated
 * by spacer divisions, where tapping a cell opens another screen. loadUserInfo fetches the
 * session, and populateMenu rebuilds the shared items list from it. loadInvitationStatus then sets
 * invitationEnabled and may rebuild the list again, and loadMyInvitations may replace the
 * invitation cell. Event-bus subscribers are registered in onViewCreated and removed in
 * onDestroyView; they trigger these reloads or replace the drafts cell. Several steps address
 * cells by fixed positions, so they depend on the order in which populateMenu adds items.
 */
package com.calmevel.morespace.ui.fragment.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.morespace.adapter2.MyCellDelegate;
import com.calmevel.morespace.adapter2.UserHeaderDelegate;
import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.controller.HomeActivity;
import com.calmevel.morespace.controller.TransitionBaseActivity;
import com.calmevel.morespace.controller.UserController;
import com.calmevel.morespace.database.DraftDatabase;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.integration.ManageSpaceActivity;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.GetMyInvitationRequest;
import com.calmevel.morespace.network.request.GetUserInfoRequest;
import com.calmevel.morespace.network.request.InvitationRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.GetMyInvitationResponse;
import com.calmevel.morespace.network.response.InvitationResponse;
import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.network.response.model.Division;
import com.calmevel.morespace.network.response.model.MyCell;
import com.calmevel.morespace.ui.fragment.home.ReloadTabsEvent;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.views.KoalaSwipeRefreshLayout;
import com.calmevel.morespace.views.MyToolbar;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MeFragment extends TransitionBaseActivity {

    /**
     * loadUserInfo turns the spinner on; populateMenu or a non-zero session response turns it off.
     */
    private KoalaSwipeRefreshLayout refreshLayout;
    private MoreAdapter adapter;
    /**
     * Holds the adapter's rows; populateMenu and the listeners change it, then call the matching
     * adapter notify method.
     */
    private List<Object> items;
    /**
     * Read by populateMenu: when true it inserts a division and the invitation cell after drafts,
     * which moves every later row down by two.
     */
    public boolean invitationEnabled = false;
    /**
     * Latest session whose respCode was 0, and null until the first such reply. It is passed to
     * the profile screen and reused by loadInvitationStatus to rebuild the menu.
     */
    private SessionResponse session;

    /**
     * Given to UserHeaderDelegate; opens the profile info screen and passes the current session
     * under the "intent_session" extra.
     */
    private View.OnClickListener profileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Intent intent = new Intent();
            intent.setClass(getActivity(), MyProfileInfoActivity.class);
            intent.putExtra("intent_session", session);
            startActivity(intent);
        }
    };

    /**
     * Picks the target screen by comparing the tapped cell's title with the same localized strings
     * populateMenu uses. Both places must use identical strings, and a title that matches none
     * does nothing.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MyCell myCell = (MyCell) view.getTag(R.id.icc_tag_user_item);
            if (myCell.title.equals(getString(R.string.landing_me))) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), MyProfileActivity.class);
                startActivity(intent);
            } else if (myCell.title.equals(getString(R.string.starred))) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), FavTopicActivity.class);
                startActivity(intent);
            } else if(myCell.title.equals(getString(R.string.drafts))){
                Intent intent = new Intent();
                intent.setClass(getActivity(), DraftsActivity.class);
                startActivity(intent);
            } else if (myCell.title.equals(getString(R.string.setting))){
                Intent intent = new Intent();
                intent.setClass(getActivity(), SettingActivity.class);
                startActivity(intent);
            } else if (myCell.title.equals(getString(R.string.my_invitation_friend))){
                Intent intent = new Intent();
                intent.setClass(getActivity(), MyInvitationActivity.class);
                startActivity(intent);
            } else if(myCell.title.equals(getString(R.string.manage_space))){
                Intent intent = new Intent();
                intent.setClass(getActivity(), ManageSpaceActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Swaps the cell at index 4, which populateMenu always fills with drafts (header 0, division
     * 1, me 2, starred 3, drafts 4). The new cell gets false as its third argument, the value
     * populateMenu uses when hasDrafts() is false.
     */
    private Subscriber<DraftsChangedEvent> draftsListener = new Subscriber<DraftsChangedEvent>() {
        @Override public void onEvent(DraftsChangedEvent event) {
            // A list of four or fewer rows has not been built by populateMenu, so there is no
            // drafts cell to replace.
            if (items.size() <= 4) {
                return;
            }
            items.remove(4);
            items.add(4, new MyCell(R.mipmap.icon_keyboard,getString(R.string.drafts), false));
            adapter.notifyItemChanged(4);
        }
    };

    /**
     * A successful session reply in loadUserInfo also calls loadInvitationStatus, so each event
     * sends two invitation requests.
     */
    Subscriber<ReloadTabsEvent> sessionListener = new Subscriber<ReloadTabsEvent>() {
        @Override
        public void onEvent(ReloadTabsEvent reloadTabsEvent) {
            loadUserInfo();
            loadInvitationStatus();
        }
    };

    /**
     * Handled the same way as the reload event; the session the event carries is not read.
     */
    Subscriber<UserInfoEvent> userInfoListener = new Subscriber<UserInfoEvent>() {
        @Override
        public void onEvent(UserInfoEvent userInfoEvent) {
            loadUserInfo();
            loadInvitationStatus();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The delegates registered below map MyCell rows to MyCellDelegate and SessionResponse
        // rows to the header delegate, each with its click listener.
        View view = inflater.inflate(R.layout.fragment_my_integration, container, false);
        adapter = new MoreAdapter();
        adapter.registerAll();

        items = new CopyOnWriteArrayList<>();

        refreshLayout = (KoalaSwipeRefreshLayout) view.findViewById(R.id.sr);
        refreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.focus));

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.fragment_my_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter.register(MyCell.class, new MyCellDelegate(menuClickListener));
        adapter.register(SessionResponse.class, new UserHeaderDelegate(profileClickListener));
        recyclerView.setAdapter(adapter);
        adapter.setItems(items);
        // onViewCreated calls loadUserInfo again, so opening the screen sends two session
        // requests.
        loadUserInfo();

        setupToolbar();
        // Pull-to-refresh reloads only the session; the invitation status follows when that reply
        // succeeds.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadUserInfo();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These registrations pair with the unregistrations in onDestroyView, so events stop
        // reaching this view's listeners once it is destroyed.
        EventBus.getInstance().register(draftsListener);
        EventBus.getInstance().register(sessionListener);
        EventBus.getInstance().register(userInfoListener);

        loadUserInfo();
    }

    @Override
    public void onDestroyView() {
        EventBus.getInstance().unregister(draftsListener);
        EventBus.getInstance().unregister(sessionListener);
        EventBus.getInstance().unregister(userInfoListener);
        super.onDestroyView();
    }

    private void setupToolbar(){
        // Throws ClassCastException if the host activity is not a HomeActivity.
        HomeActivity homeActivity = (HomeActivity) getActivity();
        MyToolbar toolbar = homeActivity.getToolbar();
        toolbar.setConfig("title");
        toolbar.setTitle(getString(R.string.my));
    }

    /**
     * Shows the spinner and requests the session. On respCode 0 it stores and saves the session,
     * builds the menu, then checks invitations. Any other code only stops the spinner and leaves
     * the list as it was.
     */
    private void loadUserInfo() {
        refreshLayout.setRefreshing(true);
        GetUserInfoRequest request = new GetUserInfoRequest(true);
        new RequestLogic.Builder()
                .setTaskId("GetUserInfo")
                .setRequest(request)
                .setListener(new KoalaTaskListener<SessionResponse>() {
                    protected void onSessionLoaded(SessionResponse sessionResponse) {
                        if (sessionResponse.respCode == 0) {
                            session = sessionResponse;
                            UserController.getInstance().saveSession(session);

                            populateMenu(sessionResponse);
                            // Runs after the menu is built. populateMenu therefore reads
                            // invitationEnabled from the previous fetch; an enabled reply rebuilds
                            // the menu so the invitation cell appears.
                            loadInvitationStatus();
                        } else {
                            refreshLayout.setRefreshing(false);
                        }
                    }

                    @Override
                    protected void onResponse(SessionResponse response) {
                        onSessionLoaded(response);
                    }
                })
                .build()
                .execute();
    }

    /**
     * Sends no spinner update of its own. Any non-zero respCode forces invitationEnabled to false.
     */
    private void loadInvitationStatus(){
        InvitationRequest request = new InvitationRequest();
        new RequestLogic.Builder()
                .setRequest(request)
                .setTaskId("invitation")
                .setListener(new KoalaTaskListener<InvitationResponse>() {
                    protected void onInvitationLoaded(InvitationResponse response) {
                        if(response.respCode == 0){
                            invitationEnabled = response.enable_invitation_code;
                        } else {
                            invitationEnabled = false;
                        }
                        // When enabled, the menu is rebuilt with the invitation cell at index 6,
                        // and the visible refresh comes from loadMyInvitations via
                        // notifyItemChanged(6).
                        if(invitationEnabled){
                            populateMenu(session);
                            loadMyInvitations();
                        } else if (session != null) {
                            populateMenu(session);
                        } else {
                            // With no session there is no header to build, so the adapter is only
                            // notified.
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    protected void onResponse(InvitationResponse response) {
                        onInvitationLoaded(response);
                    }
                })
                .build()
                .execute();

    }

    /**
     * Asks for the first page of ten invitations in the "all" category.
     */
    private void loadMyInvitations(){
        GetMyInvitationRequest request = new GetMyInvitationRequest();
        request.addParams("category", "all");
        request.addParams("page", String.valueOf(1));
        request.addParams("per_page", String.valueOf(10));
        new RequestLogic.Builder()
                .setRequest(request)
                .setTaskId("getMyInvitation")
                .setListener(new KoalaTaskListener<GetMyInvitationResponse>() {
                    protected void onMyInvitationsLoaded(GetMyInvitationResponse response) {

                        if(response.respCode == 0){
                            // remaining is compared as a string. Any value other than "0" replaces
                            // the invitation cell with one whose third argument is true.
                            if(!response.meta.remaining.equals("0")){
                                // Index 6 is the invitation cell, as populateMenu built it with
                                // invitationEnabled true: header, division, three cells,
                                // division, invitation.
                                items.remove(6);
                                items.add(6, new MyCell(R.mipmap.icon_me_default, getString(R.string.my_invitation_friend), true));
                            }
                        }
                        // Notifies position 6 even when respCode is non-zero and no row was
                        // replaced.
                        adapter.notifyItemChanged(6);
                    }

                    @Override
                    protected void onResponse(GetMyInvitationResponse response) {
                        onMyInvitationsLoaded(response);
                    }
                })
                .build()
                .execute();
    }

    /**
     * Clears and rebuilds every row. Fixed order: header, division, me, starred, drafts, then
     * division and invitation if enabled, then division, setting, division, and manage space for
     * admins. Example: with invitations off and no admin role there are 8 rows; with both on there
     * are 11.
     */
    private void populateMenu(SessionResponse response) {
        // Stops the spinner for every path that builds the menu, including rebuilds triggered by
        // the invitation reply.
        refreshLayout.setRefreshing(false);
        items.clear();

        items.add(response);

        Division division = new Division(getResources().getDimension(R.dimen.margin_20dp), R.color.bg);
        items.add(division);

        items.add(new MyCell(R.mipmap.icon_drawer, getString(R.string.landing_me), false));
        items.add(new MyCell(R.mipmap.icon_favorite, getString(R.string.starred), false));
        // The third argument is true only when DraftDatabase.hasDrafts() reports drafts.
        if (DraftDatabase.hasDrafts()){
            items.add(new MyCell(R.mipmap.icon_keyboard, getString(R.string.drafts), true));
        } else {
            items.add(new MyCell(R.mipmap.icon_keyboard, getString(R.string.drafts), false));
        }

        if(invitationEnabled){
            division = new Division(getResources().getDimension(R.dimen.margin_20dp), R.color.bg);
            items.add(division);
            items.add(new MyCell(R.mipmap.icon_me_default, getString(R.string.my_invitation_friend), false));
        }

        division = new Division(getResources().getDimension(R.dimen.margin_20dp), R.color.bg);
        items.add(division);

        items.add(new MyCell(R.mipmap.icon_setting, getString(R.string.setting), false));

        division = new Division(getResources().getDimension(R.dimen.margin_20dp), R.color.bg);
        items.add(division);

        // The manage-space cell is added only when the stored user roles include access_admin, and
        // it is always the last row.
        if(UserPreferences.getInstance().getUserRoles().access_admin){
            items.add(new MyCell(R.mipmap.icon_space_manage, getString(R.string.manage_space), false));
        }

        // The whole list was replaced, so a full refresh is used instead of per-item
        // notifications.
        adapter.notifyDataSetChanged();
    }

    // Refreshes toolbar and user info whenever the flag turns false
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The toolbar comes from the host activity, so its config and title are set again each
        // time this screen becomes visible.
        if (!hidden){
            setupToolbar();
            loadUserInfo();
        }
    }
}
