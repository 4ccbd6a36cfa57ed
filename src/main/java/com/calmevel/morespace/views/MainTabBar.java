/*
 * Bottom tab bar with home, boards, notify and me tabs plus a publish button, inflated into this
 * layout. Each switching tap swaps every tab's icon to its selected or default image, records the
 * new tab in selectedTabId and posts a NamedFlagEvent on the EventBus naming the fragment class to
 * show; publish posts an event naming the publish activity without changing the selection. Home
 * starts selected and its event is posted during construction. The notify area and the publish
 * button share one visibility, set through setNotifyVisible.
 */
package com.calmevel.morespace.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calmevel.morespace.controller.NamedFlagEvent;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.ui.fragment.board.BoardListFragment;
import com.calmevel.morespace.ui.fragment.home.HomeFragment;
import com.calmevel.morespace.ui.fragment.me.MeFragment;
import com.calmevel.morespace.ui.fragment.message.MessageFragment;
import com.calmevel.morespace.ui.function.publishtopic.PublishBoardContentActivity;
import com.calmevel.morespace.util.event.EventBus;

public class MainTabBar extends LinearLayout {
    public RelativeLayout notifyLayout;
    public ImageView notifyTagView;

    public ImageButton homeButton;
    public ImageButton notifyButton;

    private ImageButton boardsButton;
    private ImageButton myButton;
    private ImageButton publishButton;

    /**
     * Button of the selected tab; it gets the black tint after each switch, and a publish tap
     * leaves it unchanged.
     */
    private ImageView currentTabView;

    /**
     * View id of the selected tab; a tap on a view with this id is ignored, so reselecting a tab
     * never reposts its event.
     */
    private int selectedTabId;

    /**
     * Field initializers run before the constructor body calls initViews, so this is still false
     * there and the bar always starts with notify and publish hidden.
     */
    private boolean notifyVisible = false;

    public MainTabBar(Context context){
        this(context, null);
    }

    public MainTabBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainTabBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Relies on tabClickListener already being assigned: as a field initializer it runs after
     * super() and before the constructor body calls this method.
     */
    private void initViews(Context context) {
        // Passing this as root attaches the tabbar layout directly to this view, so tabsView is
        // this bar itself.
        View tabsView = LayoutInflater.from(context).inflate(R.layout.tabbar, this);

        notifyLayout = (RelativeLayout) tabsView.findViewById(R.id.noti_layout);
        notifyTagView = (ImageView) tabsView.findViewById(R.id.iv_noti_tag);

        homeButton = (ImageButton) tabsView.findViewById(R.id.home);
        homeButton.setImageResource(R.mipmap.icon_home_default);
        homeButton.setOnClickListener(tabClickListener);

        boardsButton = (ImageButton) tabsView.findViewById(R.id.boards);
        boardsButton.setImageResource(R.mipmap.icon_board_default);
        boardsButton.setOnClickListener(tabClickListener);
        notifyButton = (ImageButton) tabsView.findViewById(R.id.notify);
        notifyButton.setImageResource(R.mipmap.icon_notify_default);
        notifyButton.setOnClickListener(tabClickListener);
        publishButton = (ImageButton) tabsView.findViewById(R.id.publish_topic);
        publishButton.setOnClickListener(tabClickListener);
        myButton = (ImageButton) tabsView.findViewById(R.id.my);
        myButton.setImageResource(R.mipmap.icon_me_default);
        if (notifyVisible) {
            notifyLayout.setVisibility(View.VISIBLE);
            publishButton.setVisibility(View.VISIBLE);
        } else {
            notifyLayout.setVisibility(View.GONE);
            publishButton.setVisibility(View.GONE);
        }
        myButton.setOnClickListener(tabClickListener);

        homeButton.setColorFilter(getResources().getColor(R.color.black));
        currentTabView = homeButton;
        selectedTabId = R.id.home;
        homeButton.setImageResource(R.mipmap.icon_home_select);

        // Announces the initial home selection right away, before any tap.
        EventBus.getInstance().post(new NamedFlagEvent(HomeFragment.class.getName(), false));
    }


    /**
     * Resets the icons and the selection to home; unlike a tap it posts no event and applies no
     * tint.
     */
    public void selectHomeTab() {
        homeButton.setImageResource(R.mipmap.icon_home_select);
        boardsButton.setImageResource(R.mipmap.icon_board_default);
        notifyButton.setImageResource(R.mipmap.icon_notify_default);
        myButton.setImageResource(R.mipmap.icon_me_default);

        currentTabView = homeButton;
        selectedTabId = R.id.home;
    }

    private OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Example: with home selected, tapping boards switches the icons, stores R.id.boards
            // and posts the BoardListFragment name; tapping boards again then does nothing.
            if (v.getId() != selectedTabId) {
                switch (v.getId()) {
                    case R.id.home: {
                        selectedTabId = v.getId();
                        currentTabView = homeButton;
                        homeButton.setImageResource(R.mipmap.icon_home_select);
                        boardsButton.setImageResource(R.mipmap.icon_board_default);
                        notifyButton.setImageResource(R.mipmap.icon_notify_default);
                        myButton.setImageResource(R.mipmap.icon_me_default);
                        EventBus.getInstance().post(new NamedFlagEvent(HomeFragment.class.getName(),false));
                    } break;

                    case R.id.boards: {
                        selectedTabId = v.getId();
                        currentTabView = boardsButton;
                        boardsButton.setImageResource(R.mipmap.icon_board_select);
                        homeButton.setImageResource(R.mipmap.icon_home_default);
                        notifyButton.setImageResource(R.mipmap.icon_notify_default);
                        myButton.setImageResource(R.mipmap.icon_me_default);
                        EventBus.getInstance().post(new NamedFlagEvent(BoardListFragment.class.getName(), false));
                    } break;

                    case R.id.publish_topic: {
                        // Leaves selectedTabId and currentTabView untouched, so the previous tab
                        // stays selected and every publish tap posts again.
                        EventBus.getInstance().post(new NamedFlagEvent(PublishBoardContentActivity.class.getName(), false));
                    } break;

                    case R.id.notify: {
                        selectedTabId = v.getId();
                        currentTabView = notifyButton;
                        notifyButton.setImageResource(R.mipmap.icon_notify_select);
                        boardsButton.setImageResource(R.mipmap.icon_board_default);
                        homeButton.setImageResource(R.mipmap.icon_home_default);
                        myButton.setImageResource(R.mipmap.icon_me_default);
                        EventBus.getInstance().post(new NamedFlagEvent(MessageFragment.class.getName(), false));
                    } break;

                    case R.id.my: {
                        selectedTabId = v.getId();
                        currentTabView = myButton;
                        myButton.setImageResource(R.mipmap.icon_me_select);
                        notifyButton.setImageResource(R.mipmap.icon_notify_default);
                        boardsButton.setImageResource(R.mipmap.icon_board_default);
                        homeButton.setImageResource(R.mipmap.icon_home_default);
                        EventBus.getInstance().post(new NamedFlagEvent(MeFragment.class.getName(), false));
                    } break;
                }
                // Tints whichever tab is now current black.
                currentTabView.setColorFilter(getResources().getColor(R.color.black));
            }
        }
    };

    /**
     * Stores the flag and, once the views exist, shows or hides the notify area and the publish
     * button together.
     */
    public void setNotifyVisible(boolean visible){
        notifyVisible = visible;
        if(notifyLayout!=null){
            if(notifyVisible){
                notifyLayout.setVisibility(View.VISIBLE);
                publishButton.setVisibility(View.VISIBLE);
            }else{
                notifyLayout.setVisibility(View.GONE);
                publishButton.setVisibility(View.GONE);
            }
        }
    }
    
}
