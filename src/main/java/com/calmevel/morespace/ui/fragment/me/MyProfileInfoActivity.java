/*
 * Shows the user's profile as a list with an avatar header, a spacer, and username and bio rows
 * that each open an editor screen. onCreate builds the adapter around one shared list, renders the
 * session passed in the intent and subscribes to UserInfoEvent. The editor screens post that event
 * after a successful save. sessionListener then stores the new session and rebuilds the list, so
 * changes appear on return. The subscription is dropped in onDestroy.
 */
package com.calmevel.morespace.ui.fragment.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;

import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.adapter2.BoardHeaderItem;
import com.calmevel.morespace.adapter2.UserListItemDelegate;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.network.response.model.Division;
import com.calmevel.morespace.network.response.model.UserListItem;
import com.calmevel.morespace.views.SoleToolbar;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MyProfileInfoActivity extends BaseActivity {
    private MoreAdapter profileAdapter;
    /**
     * The same list instance is given to the adapter through setItems, so showProfile edits it in
     * place instead of supplying a new list.
     */
    private List<Object> items;
    private SessionResponse session;


    /**
     * Passes the session field, which sessionListener keeps current, so the avatar screen starts
     * from the latest avatar.
     */
    private View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(MyProfileInfoActivity.this, MyProfileAvatarActivity.class);
            intent.putExtra("intent_session", session);

            startActivity(intent);
        }
    };

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Rows are told apart by comparing their title with the localized username and bio
            // strings. The row's rightInfo is passed as the editor's prefill. Rows with any other
            // title do nothing.
            UserListItem item = (UserListItem) v.getTag(R.id.icc_tag_user_item);
            if (item.title.equals(getString(R.string.username))) {
                Intent intent = new Intent();
                intent.setClass(MyProfileInfoActivity.this, MyProfileNameActivity.class);
                intent.putExtra("intent_userName", item.rightInfo);

                startActivity(intent);
            } else if (item.title.equals(getString(R.string.bio))) {
                Intent intent = new Intent();
                intent.setClass(MyProfileInfoActivity.this, MyProfileBioActivity.class);
                intent.putExtra("intent_bio", item.rightInfo);

                startActivity(intent);
            }
        }
    };

    private void showProfile(SessionResponse session) {
        items.clear();
        String userName = session.username;
        // A separate SessionResponse is built just for the header, carrying the make-avatar text
        // in username along with the real avatar. BoardHeaderItem draws it because that delegate
        // is registered for SessionResponse.
        SessionResponse headerSession = new SessionResponse();
        headerSession.username = getString(R.string.make_avatar);
        headerSession.avatar = session.avatar;
        items.add(headerSession);
        // The username and bio rows are added only when a cached session exists. Otherwise the
        // list keeps just the header, and notifyDataSetChanged() is not called.
        SessionResponse sessionAtCache = UserPreferences.getInstance().getCachedSession();
        if (sessionAtCache != null) {

            Division division = new Division(getResources().getDimension(R.dimen.margin_20dp), R.color.bg);
            items.add(division);
            items.add(new UserListItem(getString(R.string.username), Gravity.START, userName));
            items.add(new UserListItem(getString(R.string.bio), Gravity.START, session.bio));
            profileAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_info);

        profileAdapter = new MoreAdapter();
        profileAdapter.registerAll();
        items = new CopyOnWriteArrayList<>();

        session = (SessionResponse) getIntent().getSerializableExtra("intent_session");


        final SoleToolbar toolbar = (SoleToolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.profile_info));
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        RecyclerView profileRecyclerView = (RecyclerView) findViewById(R.id.profile_list);
        profileRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        profileAdapter.register(UserListItem.class, new UserListItemDelegate(itemClickListener));
        profileAdapter.register(SessionResponse.class, new BoardHeaderItem(avatarClickListener));
        profileRecyclerView.setAdapter(profileAdapter);

        profileAdapter.setItems(items);

        // Renders the intent's session once; later changes arrive through sessionListener.
        showProfile(session);
        EventBus.getInstance().register(sessionListener);

    }

    @Override
    protected void onDestroy() {
        // Unregistering stops UserInfoEvents from reaching this destroyed screen and its adapter.
        EventBus.getInstance().unregister(sessionListener);
        super.onDestroy();
    }

    Subscriber<UserInfoEvent> sessionListener = new Subscriber<UserInfoEvent>() {
        @Override
        public void onEvent(UserInfoEvent event) {
            // Keeps the field in step with what is shown, so the next avatar tap forwards the
            // updated session.
            session = event.session;
            showProfile(event.session);
        }
    };


}
