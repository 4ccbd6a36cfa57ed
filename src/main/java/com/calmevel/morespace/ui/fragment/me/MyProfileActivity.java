/*
 * Shows a user profile as a header item followed by a paged list of that user's topics or replies,
 * switched by two header tabs. loadProfile takes the user from the intent, or looks one up by
 * username, or falls back to the current session. It then adds the header and starts loadTopics.
 * Paging uses a cursor: lastItemId holds the id of the last item received, and a null cursor makes
 * loadTopics clear everything below the header first. Users with the ban_user role get a toolbar
 * menu that leads through showBanDialog to banUser or unbanUser, and each success rebuilds the
 * menu. Two event bus subscribers, registered in onCreate and removed in onDestroy, refresh or
 * delete topic rows that change elsewhere.
 */
package com.calmevel.morespace.ui.fragment.me;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.adapter2.ProfileHeaderDelegate;
import com.calmevel.morespace.adapter2.ProfileReplyViewType;
import com.calmevel.morespace.adapter2.TopicItemDelegate;
import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.adapter3.MoreTypeHelper;
import com.calmevel.morespace.adapter3.OnLoadMoreListener;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.BannedUserRequest;
import com.calmevel.morespace.network.request.SearchUserRequest;
import com.calmevel.morespace.network.request.UnBannedUserRequest;
import com.calmevel.morespace.network.request.UserInfoRequest;
import com.calmevel.morespace.network.request.UserRepliesRequest;
import com.calmevel.morespace.network.request.UserTopicRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.GeneralResponse;
import com.calmevel.morespace.network.response.RepliesResponse;
import com.calmevel.morespace.network.response.SearchUserResponse;
import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.network.response.TopicsResponse;
import com.calmevel.morespace.network.response.model.Division;
import com.calmevel.morespace.network.response.model.Footer;
import com.calmevel.morespace.network.response.model.Replies;
import com.calmevel.morespace.network.response.model.Topic;
import com.calmevel.morespace.network.response.model.User;
import com.calmevel.morespace.ui.fragment.home.TopicEvent;
import com.calmevel.morespace.ui.function.im.PrivateLetterActivity;
import com.calmevel.morespace.ui.function.topicoperation.DeleteTopicEvent;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.InvitationHelper;
import com.calmevel.morespace.util.SystemInfoUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.views.BannedUserDialog;
import com.calmevel.morespace.views.MyButton;
import com.calmevel.morespace.views.MyTextView;
import com.calmevel.morespace.views.MyToolbar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MyProfileActivity extends BaseActivity {

    /**
     * Adapter backing list. Index 0 is the profile header once loaded, and resetList relies on
     * that position.
     */
    private List<Object> items;
    private MoreAdapter adapter;
    private MyToolbar toolbar;
    /**
     * username is used for the lookup when no User arrives in the intent and in the ban dialog
     * text. lastItemId is the paging cursor, where null means start from the top.
     */
    private String username, lastItemId = null;
    private User user;
    private boolean hasMore = true;
    private BannedUserDialog.BanCallback sliderListener = new BannedUserDialog.BanCallback() {

        @Override
        public void onBan(float ban, boolean isBan) {
            // BigDecimal with stripped zeros turns the slider's float into text without a trailing
            // ".0": 3.0f becomes "3", while 1.5f stays "1.5".
            BigDecimal b = new BigDecimal(ban);
            showBanDialog(b.stripTrailingZeros().toPlainString(), isBan);
        }
    };

    private void addItem(Object obj) {
        if (obj instanceof ArrayList)
            items.addAll((Collection<? extends Object>) obj);
        else
            items.add(obj);
        MoreTypeHelper.notifyItems(adapter, items);
    }

    private PopupMenu moreMenu;
    private BannedUserDialog moreMenuPopup;
    /**
     * Handles the header's tab and button clicks. Every clicked view is cast to TextView before
     * the switch, and the other tab's text view stored under the tag is greyed out.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            MyTextView myTextView = (MyTextView) v.getTag(R.id.icc_tag_my_profile_directly);
            if (myTextView != null)
                myTextView.setTextColor(getResources().getColor(R.color.gray));
            ((TextView) v).setTextColor(getResources().getColor(R.color.black));
            switch (v.getId()) {
                case R.id.profile_post:
                    tab = 0;
                    lastItemId = null;
                    // Clearing the cursor makes loadTopics reset the list, so switching tabs drops
                    // the previous tab's rows; user must already be loaded for user.id.
                    loadTopics(lastItemId, user.id);
                    break;

                case R.id.profile_edit_btn:
                    MyButton lastTab = (MyButton) v;
                    lastTab.setTextColor(MainApplication.getInstance().getResources().getColor(R.color.bg));
                    // A missing token means no signed-in session, so an invitation prompt is shown
                    // instead of opening the private letter screen.
                    if (UserPreferences.getInstance().getToken() == null) {
                        ToastUtil.showResToast(R.string.no_login);
                        InvitationHelper.showInvitation(MyProfileActivity.this);
                        break;
                    }
                    Intent intent = new Intent(MyProfileActivity.this, PrivateLetterActivity.class);
                    intent.putExtra("intent_user", user);
                    startActivity(intent);
                    break;

                case R.id.profile_reply:
                    tab = 1;
                    lastItemId = null;
                    loadTopics(lastItemId, user.id);
                    break;
            }
        }
    };
    /**
     * Selects the list content: 0 requests topics and any other value requests replies; it is read
     * inside loadTopics when the request is built.
     */
    private int tab;
    OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {

        @Override
        public void onLoadMore(View view) {
            // Same footer guard as the invitation list: one footer at a time, and none on an empty
            // list or when the last item is already a footer.
            if (!loading) {
                loading = true;
                if (items.size() > 0) {
                    Object lastItem = items.get(items.size() - 1);
                    if (!(lastItem instanceof Footer)) {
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
            }
        }

        @Override
        public boolean canLoadMore() {
            return hasMore;
        }

        @Override
        public void onLoadFinished(View view) {
            view.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // The next page uses the stored cursor. The loading flag is cleared when its
                    // response arrives.
                    loadTopics(lastItemId, user.id);
                }
            }, 500);
        }
    };

    // Resets paging and removes every item after the profile header.
    public void resetList() {
        lastItemId = null;
        // hasMore is reset so that a list emptied by a tab switch can page again even if the last
        // tab had run out.
        hasMore = true;
        for (int i = items.size() - 1; i > 0; i--) {
            items.remove(i);
            adapter.notifyItemRemoved(i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        user = (User) getIntent().getSerializableExtra("intent_user");
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.my_profile_rv);
        toolbar = (MyToolbar) findViewById(R.id.toolbar);
        username = getIntent().getStringExtra("intent_userName");
        if (TextFormatter.isBlank(username) && user != null) {
            username = user.username;
        }
        toolbar.setConfig("title");
        toolbar.setTitle(getString(R.string.landing_me));
        toolbar.setLeftIcon(R.mipmap.icon_back, R.color.black, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        moreMenu = new PopupMenu(this, toolbar.getRightIcon());
        tab = 0;
        // A copy-on-write list lets the subscribers below iterate over a snapshot while items are
        // removed or added.
        items = new CopyOnWriteArrayList<>();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerView.addOnScrollListener(loadMoreListener);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new MoreAdapter();
        // registerAll runs before the three profile-specific mappings, which then set the bindings
        // for the header, topic and reply classes.
        adapter.registerAll();
        adapter.register(SessionResponse.class, new ProfileHeaderDelegate(tabClickListener));
        adapter.register(Topic.class, new TopicItemDelegate());
        adapter.register(Replies.class, new ProfileReplyViewType());
        adapter.setItems(items);
        recyclerView.setAdapter(adapter);
        // The subscribers are registered after the adapter exists because their handlers notify
        // it.
        loadProfile();
        EventBus.getInstance().register(topicUpdateListener);
        EventBus.getInstance().register(topicDeleteListener);
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops the bus from calling into the adapter of a destroyed activity.
        EventBus.getInstance().unregister(topicUpdateListener);
        EventBus.getInstance().unregister(topicDeleteListener);
        super.onDestroy();
    }

    private Subscriber<TopicEvent> topicUpdateListener = new Subscriber<TopicEvent>() {
        @Override
        public void onEvent(TopicEvent event) {

            String topicId = event.topic.id;
            // Each Topic with a matching id gets a change notification. indexOf finds the first
            // equal element, so the adapter redraws the row from the list entry.
            for (Object obj : items) {
                if (obj instanceof Topic) {
                    if (((Topic) obj).id.equals(topicId)) {
                        int index = items.indexOf(obj);
                        adapter.notifyItemChanged(index);

                    }
                }
            }

        }
    };
    private Subscriber<DeleteTopicEvent> topicDeleteListener = new Subscriber<DeleteTopicEvent>() {
        @Override
        public void onEvent(DeleteTopicEvent event) {

            String topicId = event.topicId;
            // Removing while iterating works because the copy-on-write iterator walks the old
            // snapshot. The loop stops after the first match, so only one row is removed.
            for (Object object : items) {
                if (object instanceof Topic) {
                    int index = items.indexOf(object);
                    if (((Topic) object).id.equals(topicId)) {
                        items.remove(index);
                        adapter.notifyItemRemoved(index);
                        break;
                    }
                }
            }

        }
    };

    private void unbanUser() {
        UnBannedUserRequest request = new UnBannedUserRequest();
        request.addParams("user_id", user.id);
        // The task id carries the username, so requests for different users get distinct ids.
        new RequestLogic.Builder().setTaskId("unbanned_user-" + user.username).setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    protected void handleResponse(GeneralResponse data) {
                        if (data.respCode == 0) {
                            ToastUtil.showResToast(R.string.success);
                            // The menu is cleared before setupMenu inflates again; otherwise the
                            // entries of both menu resources would pile up.
                            moreMenu.getMenu().clear();
                            setupMenu(true);
                        } else
                            ErrorMessages.handleError(data.respError.code);
                    }

                    @Override
                    protected void onResponse(GeneralResponse response) {
                        handleResponse(response);
                    }
                }).build().execute();
    }

    /**
     * Precedence: an intent User wins, then a non-blank username (resolved by search), then the
     * current session. Only the last case adds the header at once without a network request.
     */
    private void loadProfile() {
        if (user != null)
            loadUserInfo(user.id);
        else if (!TextFormatter.isBlank(username))
            searchUser(username);
        else {
            user = UserPreferences.getInstance().getCurrentSession(true).cloneUser();
            // The header goes in before loadTopics, whose reset keeps index 0 and so keeps this
            // header.
            addItem(user.cloneSession());
            loadTopics(lastItemId, user.id);
        }
    }

    private void searchUser(String username) {
        SearchUserRequest request = new SearchUserRequest();
        request.addParams("value", username);
        request.addParams("page", "1");
        request.addParams("per_page", "10");
        new RequestLogic.Builder().setTaskId("search_user").setRequest(request)
                .setListener(new KoalaTaskListener<SearchUserResponse>() {
                    protected void handleResponse(SearchUserResponse data) {
                        if (data.respCode == 0) {
                            // Only the first search hit is used. An empty result shows a toast,
                            // and a non-zero response code is ignored.
                            if (data.users.size() > 0) {
                                loadUserInfo(data.users.get(0).id);
                            } else {
                                ToastUtil.showResToast(R.string.not_found_user);
                            }
                        }
                    }

                    @Override
                    protected void onResponse(SearchUserResponse response) {
                        handleResponse(response);
                    }
                }).build().execute();
    }

    /**
     * Callers pass a user id here despite the parameter's name; it goes into the request and the
     * task id.
     */
    private void loadUserInfo(String username) {
        UserInfoRequest request = new UserInfoRequest(username);
        new RequestLogic.Builder().setTaskId("users info " + username).setRequest(request)
                .setListener(new KoalaTaskListener<SessionResponse>() {
                    protected void handleResponse(SessionResponse data) {
                        if (data.respCode == 0) {
                            user = data.cloneUser();
                            long banTime = SystemInfoUtils.toMillis(data.ban_end_ts);
                            long timeNow = SystemInfoUtils.nowMillis();
                            // The ban flag is true when the ban end time, converted to
                            // milliseconds, lies after the current time.
                            boolean ban = TextFormatter.isAfter(banTime, timeNow);
                            // The header is added before loadTopics runs, and the null cursor then
                            // makes loadTopics reset everything after index 0.
                            addItem(data);
                            loadTopics(lastItemId, data.id);
                            setupMenu(ban);
                        }
                    }

                    @Override
                    protected void onResponse(SessionResponse response) {
                        handleResponse(response);
                    }
                }).build().execute();
    }

    private void setupMenu(boolean ban) {
        // Without the ban_user role no right icon or menu is set up. With it, each call creates a
        // new dialog and inflates entries into the existing menu, so callers clear the menu first.
        if (UserPreferences.getInstance().getUserRoles().ban_user) {
            toolbar.setRightIcon(R.mipmap.icon_more_black, R.color.black, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moreMenu.show();
                }
            });
            moreMenuPopup = new BannedUserDialog(this, sliderListener);
            // When the flag is true, the menu item opens the slider dialog, whose callback leads
            // to showBanDialog with the slider's isBan. When it is false, the item goes straight
            // to an unban confirmation.
            if (ban) {
                moreMenu.getMenuInflater().inflate(R.menu.menu_ban_user, moreMenu.getMenu());
                moreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        moreMenuPopup.show();
                        return true;
                    }
                });
            } else {
                moreMenu.getMenuInflater().inflate(R.menu.menu_unban_user, moreMenu.getMenu());
                moreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        showBanDialog(null, false);
                        return true;
                    }
                });
            }
        }
    }

    private void loadTopics(String lastItemId, String userId) {
        // The reset is decided by the field, not the parameter, so a null cursor always empties
        // the list below the header before the request.
        if (this.lastItemId == null)
            resetList();
        if (tab == 0) {
            UserTopicRequest request = new UserTopicRequest(userId);
            // The "after" cursor limits the page to items after the last one received; a null
            // cursor asks for the first page.
            request.addParams("after", lastItemId);
            request.addParams("size", "10");
            new RequestLogic.Builder().setTaskId("users topics" + userId).setRequest(request)
                    .setListener(new KoalaTaskListener<TopicsResponse>() {
                        protected void handleResponse(TopicsResponse data) {
                            if (data.respCode == 0) {
                                hasMore = data.meta.more;
                                if (data.topics.size() > 0) {
                                    // The cursor becomes the id of the page's last topic. An empty
                                    // page keeps the old cursor and adds nothing.
                                    MyProfileActivity.this.lastItemId = data.topics.get(data.topics.size() - 1).id;
                                    addItem(data.topics);
                                }

                            }
                            // Footer removal, clearing the loading flag and a full refresh run
                            // whatever the response code, so a failure still ends the loading
                            // state.
                            loadMoreListener.removeFooters(items);
                            loadMoreListener.loading = false;
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        protected void onResponse(TopicsResponse response) {
                            handleResponse(response);
                        }
                    }).build().execute();
        } else {
            UserRepliesRequest request = new UserRepliesRequest(userId);
            request.addParams("after", this.lastItemId);
            request.addParams("size", "10");
            new RequestLogic.Builder().setTaskId("users replies" + userId).setRequest(request)
                    .setListener(new KoalaTaskListener<RepliesResponse>() {
                        protected void handleResponse(RepliesResponse data) {
                            if (data.respCode == 0) {
                                hasMore = data.meta.more;
                                if (data.replies.size() > 0) {
                                    // Same cursor rule for replies: the id of the last reply on
                                    // the page becomes the next "after" value.
                                    MyProfileActivity.this.lastItemId = data.replies.get(data.replies.size() - 1).id;
                                    addReplies(data.replies);
                                }

                            }
                            loadMoreListener.removeFooters(items);
                            loadMoreListener.loading = false;
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        protected void onResponse(RepliesResponse response) {
                            handleResponse(response);
                        }
                    }).build().execute();
        }
    }

    /**
     * Each reply is followed by a Division spacer built from the 10dp margin dimension and the bg
     * color, so three replies add six items.
     */
    private void addReplies(List<Replies> replies) {
        for (Replies reply : replies) {
            addItem(reply);
            addItem(new Division(getResources().getDimension(R.dimen.margin_10dp), R.color.bg));
        }
    }

    private void showBanDialog(final String banTime, final boolean isBan) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The positive button sends the request for whichever action the dialog was built for. The
        // negative button only closes the dialog.
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isBan)
                    banUser(banTime);
                else
                    unbanUser();
            }
        }).setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        if (isBan) {
            builder.setTitle(R.string.make_ban);
            // The prompt text is formatted with the stored username, which can still be null if
            // the profile came from the intent User but that user has no username.
            builder.setMessage(String.format(getString(R.string.ban_user_ask), username));
        } else {
            builder.setTitle(R.string.make_unban);
            builder.setMessage(String.format(getString(R.string.unban_user_ask), username));
        }
        builder.show();
    }

    private void banUser(String banTime) {
        BannedUserRequest request = new BannedUserRequest();
        request.addParams("user_id", user.id);
        // banTime is the slider text produced by sliderListener and is sent unchanged as end_time.
        request.addParams("end_time", banTime);
        new RequestLogic.Builder().setTaskId("banned_user-" + user.username).setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    protected void handleResponse(GeneralResponse data) {
                        if (data.respCode == 0) {
                            ToastUtil.showResToast(R.string.success);
                            // After a successful ban the menu is rebuilt with the false branch, so
                            // its item now leads to the unban confirmation.
                            moreMenu.getMenu().clear();
                            setupMenu(false);
                        } else
                            ErrorMessages.handleError(data.respError.code);
                    }

                    @Override
                    protected void onResponse(GeneralResponse response) {
                        handleResponse(response);
                    }
                }).build().execute();
    }
}
