package com.calmevel.morespace.ui.fragment.message;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.morespace.controller.FlagEvent;
import com.calmevel.morespace.controller.FlagMessageEvent;
import com.calmevel.morespace.controller.HomeActivity;
import com.calmevel.morespace.controller.NamedFlagEvent;
import com.calmevel.morespace.controller.TransitionBaseActivity;
import com.calmevel.morespace.database.ConversationDatabase;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.ui.fragment.home.ReloadTabsEvent;
import com.calmevel.morespace.ui.function.im.MessageNotifyEvent;
import com.calmevel.morespace.ui.function.search.SearchPagerAdapter;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.views.MyToolbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Host for the notification and chat pages. It listens for bus events to show or hide the toolbar
 * dots.
 */
public class MessageFragment extends TransitionBaseActivity {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private MyToolbar toolbar;
    private HomeActivity homeActivity;

    Subscriber<ReloadTabsEvent> reloadTabsListener = new Subscriber<ReloadTabsEvent>() {
        @Override
        public void onEvent(ReloadTabsEvent reloadTabsEvent) {
            setupToolbar();
        }
    };

    Subscriber<FlagEvent> selectListener = new Subscriber<FlagEvent>() {
        @Override
        public void onEvent(FlagEvent event) {
            if (event.enabled) {
                toolbar.hideAllDots();
            }
            else {
                // A dot is shown only while the current fragment's simple class name matches this
                // class.
                if (homeActivity.getCurrentFragment().getClass().getSimpleName().equals(MessageFragment.class.getSimpleName())) {
                    toolbar.showMessageDot();
                }
            }
        }
    };

    private Subscriber<MessageNotifyEvent> imListener = new Subscriber<MessageNotifyEvent>() {
        @Override
        public void onEvent(MessageNotifyEvent event) {
            // Only messages sent by someone other than the signed-in user mark the tab
            if (event.message != null && !event.message.sender.id.equals(UserPreferences.getInstance().getSession(true).id)) {
                if (homeActivity.getCurrentFragment().getClass().getSimpleName().equals(MessageFragment.class.getSimpleName())) {
                    toolbar.showMessageDot();
                }
            }
        }
    };

    private Subscriber<FlagMessageEvent> refreshListener = new Subscriber<FlagMessageEvent>() {
        @Override
        public void onEvent(FlagMessageEvent event) {
            // Events without a message name never show a dot. An enabled one clears the notify
            // dot.
            if (event.message == null) {
                if (event.enabled) {
                    toolbar.hideNotifyDot();
                }
                return;
            }
            if (homeActivity.getCurrentFragment().getClass().getSimpleName().equals(MessageFragment.class.getSimpleName())) {
                // Message names other than these two are ignored.
                switch (event.message) {
                    case "notification":
                        toolbar.showNotifyDot();
                        break;
                    case "message":
                        toolbar.showMessageDot();
                        break;
                }
            }
        }
    };

    public Subscriber<NamedFlagEvent> fragmentSelectListener = new Subscriber<NamedFlagEvent>() {
        @Override
        public void onEvent(NamedFlagEvent event) {
            // Matches the fully qualified class name, unlike the simple-name checks above.
            if (event.name.equals(MessageFragment.class.getName())) {
                // Called before totalUnread is read. Its return value is unused.
                ConversationDatabase.getConversations();
                if (ConversationDatabase.totalUnread > 0) {
                    toolbar.showMessageDot();
                }
            }
        }
    };

    /**
     * Rebinds the toolbar's tab layout and also rebuilds the pager each time it runs.
     */
    private void setupToolbar() {
        homeActivity = (HomeActivity) getActivity();
        toolbar = homeActivity.getToolbar();
        toolbar.setConfig("tab");
        tabLayout = toolbar.getTabLayout();
        tabLayout.setupWithViewPager(viewPager);
        setupPager();
    }

    /**
     * Creates fresh page fragments on every call. An offscreen limit of 2 keeps both pages alive.
     */
    public void setupPager() {
        List<TransitionBaseActivity> fragList = new ArrayList();
        fragList.add(new NotificationFragment());
        fragList.add(new ChatFragment());
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new SearchPagerAdapter(getChildFragmentManager(), fragList, "tag_message"));
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.message_viewPager);
        setupToolbar();
        setupPager();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subscriptions start here, once the view exists, after the superclass call.
        EventBus.getInstance().register(reloadTabsListener);
        EventBus.getInstance().register(imListener);
        EventBus.getInstance().register(selectListener);
        EventBus.getInstance().register(refreshListener);
        EventBus.getInstance().register(fragmentSelectListener);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The toolbar is set up again each time this fragment becomes visible.
        if (!hidden) {
            setupToolbar();
        }
    }
}
