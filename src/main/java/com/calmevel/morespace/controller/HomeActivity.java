/*
 * Hosts the main screen: a tab bar, a toolbar, a fragment area and a left drawer that lists
 * spaces. onCreate may first open a topic detail, then resets the event bus and finishes other
 * tracked activities. It adopts a space passed in the intent, shows the requested fragment, builds
 * the drawer and registers its subscribers. Each onStart loads user roles and, when a token
 * exists, user info. Fragment switches, badge visibility, logout, drawer opening and refreshes
 * arrive as events on the shared EventBus. Adding a space from the drawer posts a home switch and
 * a reload, and the reload runs the roles and info load again.
 */
package com.calmevel.morespace.controller;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.internal.ScrimInsetsFrameLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.integration.LandingActivity;
import com.calmevel.morespace.integration.MarkerEvent;
import com.calmevel.morespace.integration.SignalEvent;
import com.calmevel.morespace.integration.SpaceEvent;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.GetUserInfoRequest;
import com.calmevel.morespace.network.request.GetUserRolesRequest;
import com.calmevel.morespace.network.request.HubAddSpaceRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.network.response.UserRolesResponse;
import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.ui.fragment.home.HomeFragment;
import com.calmevel.morespace.ui.fragment.home.ReloadTabsEvent;
import com.calmevel.morespace.ui.fragment.home.TopicDetailActivity;
import com.calmevel.morespace.ui.function.im.IMController;
import com.calmevel.morespace.ui.function.im.MessageNotifyEvent;
import com.calmevel.morespace.ui.function.login.LoginMobileActivity;
import com.calmevel.morespace.ui.function.publishtopic.PublishBoardContentActivity;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.ScreenUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.views.MainTabBar;
import com.calmevel.morespace.views.MyToolbar;
import com.calmevel.morespace.views.SpaceDrawerView;

public class HomeActivity extends BaseActivity {

    private MainTabBar tabBar;
    private MyToolbar toolbar;
    private DrawerLayout drawerLayout;
    /**
     * Read from the "intent_is_open_drawer" extra in onCreate, which happens before initDrawer
     * reads it.
     */
    private boolean openDrawerOnStart;

    /**
     * The fragment now visible in R.id.fragment_content; showFragment hides it when another named
     * fragment is shown.
     */
    private Fragment currentFragment;
    private SpaceDrawerView sideMenu;

    /**
     * The event name is a class name. With enabled set, the home tint is cleared and the notify
     * button is tinted black. The home fragment name also selects the home tab, clears loading
     * marks in the drawer, unlocks the drawer and closes it. The publish activity name starts that
     * activity. Every other name, home included, goes to showFragment.
     */
    public Subscriber<NamedFlagEvent> fragmentSwitchListener=new Subscriber<NamedFlagEvent>() {
        @Override
        public void onEvent(NamedFlagEvent event) {
            if(event.enabled) {
                tabBar.homeButton.clearColorFilter();
                tabBar.notifyButton.clearColorFilter();
                tabBar.notifyButton.setColorFilter(getResources().getColor(R.color.black));
            }
            if(event.name.equals(HomeFragment.class.getName())){
                tabBar.selectHomeTab();
                sideMenu.clearLoadingStates();
                // Lock mode 0 is LOCK_MODE_UNLOCKED. It undoes the locked-open state set by the
                // add-space click and by drawerOpenListener.
                drawerLayout.setDrawerLockMode(0);
                drawerLayout.closeDrawers();
            }
            if(event.name.equals(PublishBoardContentActivity.class.getName())) {
                Intent intent=new Intent();
                intent.setClass(HomeActivity.this,PublishBoardContentActivity.class);
                startActivity(intent);
            } else {
                showFragment(event.name);
            }
        }
    };

    /**
     * enabled true hides the notification tag, false shows it. tabVisibilityListener2 does the
     * same for FlagMessageEvent.
     */
    Subscriber<FlagEvent> tabVisibilityListener=new Subscriber<FlagEvent>() {
        @Override
        public void onEvent(FlagEvent event) {
            if(event.enabled) {
               tabBar.notifyTagView.setVisibility(View.GONE);
            } else {
                tabBar.notifyTagView.setVisibility(View.VISIBLE);
            }
        }
    };

    Subscriber<FlagMessageEvent> tabVisibilityListener2=new Subscriber<FlagMessageEvent>() {
        @Override
        public void onEvent(FlagMessageEvent event) {
            if(event.enabled) {
                tabBar.notifyTagView.setVisibility(View.GONE);
            } else {
                tabBar.notifyTagView.setVisibility(View.VISIBLE);
            }
        }
    };

    private Subscriber<MessageNotifyEvent> imMessageListener = new Subscriber<MessageNotifyEvent>() {
        @Override
        public void onEvent(MessageNotifyEvent event) {
            if (event.message != null) {
                // The badge is raised only when the message id differs from the id of
                // getCurrentSession(true). A message for that session leaves the badge as it is.
                if (!event.message.id.equals(UserPreferences.getInstance().getCurrentSession(true).id)) {
                    if (tabBar.notifyTagView.getVisibility() != View.VISIBLE) {
                        tabBar.notifyTagView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    /**
     * Clears all stored preferences and hides the notify control before opening login. This
     * activity is not finished here.
     */
    private Subscriber<EmptyEvent> logoutListener = new Subscriber<EmptyEvent>() {
        @Override
        public void onEvent(EmptyEvent event) {
            UserPreferences.getInstance().clear();
            tabBar.setNotifyVisible(false);
            ToastUtil.showResToast(R.string.user_logout);
            Intent intent = new Intent();
            intent.setClass(HomeActivity.this, LoginMobileActivity.class);
            startActivity(intent);
        }
    };

    private Subscriber<ReloadTabsEvent> homeRefreshListener = new Subscriber<ReloadTabsEvent>() {
        @Override
        public void onEvent(ReloadTabsEvent event) {
            // The badge is hidden first. loadUserRoles then reloads roles and, with a token, the
            // session as well.
            tabBar.notifyTagView.setVisibility(View.GONE);
            loadUserRoles();
        }
    };

    /**
     * Posted with the space the user has just left: it is taken out of the drawer list, and lock
     * mode 2 (LOCK_MODE_LOCKED_OPEN) holds the drawer open until another space is added. The home
     * switch posted after a successful add unlocks it again.
     */
    private Subscriber<SpaceEvent> drawerOpenListener = new Subscriber<SpaceEvent>() {
        @Override
        public void onEvent(SpaceEvent event) {
            drawerLayout.openDrawer(Gravity.LEFT);
            sideMenu.removeSpace(event.space);
            drawerLayout.setDrawerLockMode(2);
        }
    };

    /**
     * A MarkerEvent only opens the left drawer; unlike drawerOpenListener it leaves the lock mode
     * and the space list unchanged.
     */
    private Subscriber<MarkerEvent> drawerCloseListener = new Subscriber<MarkerEvent>() {
        @Override
        public void onEvent(MarkerEvent event) {
            drawerLayout.openDrawer(Gravity.LEFT);
        }
    };

    private Subscriber<SignalEvent> sideMenuRefreshListener = new Subscriber<SignalEvent>() {
        @Override
        public void onEvent(SignalEvent event) {
            sideMenu.refresh();
        }
    };

    public MyToolbar getToolbar(){
       return toolbar;
    }

    public Fragment getCurrentFragment(){
        return currentFragment;
    }

    /**
     * Fragments are tagged with their class name, so each class is added at most once and is
     * reused after that. For example, a first request for name X instantiates X, adds it under tag
     * X, then hides currentFragment and shows X. A later request for X finds it by tag and only
     * toggles visibility.
     */
    private synchronized void showFragment(String name) {
        Fragment fragment;
        if(name == null) {
            if (getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getName()) == null) {
                fragment = Fragment.instantiate(MainApplication.getInstance(), HomeFragment.class.getName());
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, fragment, HomeFragment.class.getName()).commit();
            } else {
                fragment = getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getName());
            }
            // A null name comes only from onCreate's intent extra, since fragmentSwitchListener
            // calls equals on the name first. At that point currentFragment is still unset, so
            // there is nothing to hide.
            getSupportFragmentManager().beginTransaction().show(fragment).commit();
            currentFragment = fragment;
        } else {
            if (getSupportFragmentManager().findFragmentByTag(name) == null) {
                fragment = Fragment.instantiate(MainApplication.getInstance(), name);
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, fragment, name).commit();
            } else {
                fragment = getSupportFragmentManager().findFragmentByTag(name);
            }
            if (currentFragment != null) {
                getSupportFragmentManager().beginTransaction().hide(currentFragment).show(fragment).commit();
            } else {
                getSupportFragmentManager().beginTransaction().show(fragment).commit();
            }
            currentFragment = fragment;
        }

    }

    private void initDrawer() {
        ScrimInsetsFrameLayout scrimInsetsLayout = (ScrimInsetsFrameLayout) findViewById(R.id.scrimInsetsFrameLayout);
        // The drawer panel is sized to five sixths of the screen width. Integer division comes
        // first, so a width of 1000 gives 1000/6=166, then 166*5=830.
        scrimInsetsLayout.getLayoutParams().width = ScreenUtils.getScreenWidth() / 6 * 5;

        drawerLayout = (DrawerLayout) findViewById(R.id.main_draw_layout);

        NavigationView navigationView = (NavigationView) findViewById(R.id.main_drawer);
        sideMenu = new SpaceDrawerView(this);
        navigationView.addView(sideMenu);
        sideMenu.setAddClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked row carries its Space under R.id.icc_tag_space. Clicking the current
                // space does nothing. Any other space is marked loading, and the drawer is locked
                // open (mode 2) until addSpace's home switch unlocks it.
                final Space space = (Space) v.getTag(R.id.icc_tag_space);
                final String id = SpaceController.getInstance().getSpace().identifier;
                    if (!space.identifier.equals(id)) {
                        space.isLoading = true;
                        sideMenu.updateSpace(space);
                        drawerLayout.setDrawerLockMode(2);
                        addSpace(space);
                    }
            }
        });



        sideMenu.setLeftLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(HomeActivity.this, LandingActivity.class);
                // LandingActivity is opened with "intent_session" set to true.
                intent.putExtra("intent_session", true);
                startActivity(intent);
            }
        });
        sideMenu.refresh();
        // Runs after the drawer views are set up, because openDrawer needs drawerLayout to be
        // assigned.
        if(openDrawerOnStart) drawerLayout.openDrawer(Gravity.LEFT);
    }



    private void updatePushNotify() {
        // A blank push_id unregisters push and hides the notify control; any other value registers
        // push and shows it.
        if (TextFormatter.isBlank(UserPreferences.getInstance().getSession().push_id)) {
            PushController.getInstance().unregisterPush();
            tabBar.setNotifyVisible(false);
        } else {
            PushController.getInstance().registerPush();
            tabBar.setNotifyVisible(true);
        }
    }


    /**
     * Runs on every onStart and on each ReloadTabsEvent. On success the roles are saved, and
     * loadUserInfo is chained only when a token is stored. On failure the error code is passed to
     * ErrorMessages and user info is not loaded.
     */
    private void loadUserRoles() {
        GetUserRolesRequest request = new GetUserRolesRequest();
        new RequestLogic.Builder()
                .setTaskId("user_roles")
                .setRequest(request)
                .setListener(new KoalaTaskListener<UserRolesResponse>() {
                    protected void handleResponse(UserRolesResponse response) {
                        if (response.respCode == 0) {
                            UserPreferences.getInstance().saveUserRoles(response);
                            if(UserPreferences.getInstance().getToken() != null) {
                                loadUserInfo();
                            }
                        } else {
                            ErrorMessages.handleError(response.respError.code);
                        }
                    }

                    @Override
                    protected void onResponse(UserRolesResponse response) {
                        handleResponse(response);
                    }
                })
                .build()
                .execute();
    }

    private void loadUserInfo() {
        GetUserInfoRequest request = new GetUserInfoRequest(true);
        new RequestLogic.Builder()
                .setTaskId("GetCurrentUserInfo")
                .setRequest(request)
                .setListener(new KoalaTaskListener<SessionResponse>() {
                    protected void handleResponse(SessionResponse response) {
                        if (response.respCode == 0) {
                            // switchIM runs only after the new session has been stored through
                            // UserController.
                            UserController.getInstance().setSession(response);
                            IMController.getInstance().switchIM();
                        } else {
                            ErrorMessages.handleError(response.respError.code);
                        }
                    }

                    @Override
                    protected void onResponse(SessionResponse response) {
                        handleResponse(response);
                    }
                })
                .build()
                .execute();
    }


    /**
     * Sends the space with the username of the current session. On success it records the space as
     * current, then posts a home switch with enabled false, so tab tints stay unchanged while the
     * drawer is unlocked and closed. It also posts ReloadTabsEvent, which reloads roles and info.
     * On failure only the error is reported.
     */
    private void addSpace(final Space space) {
        HubAddSpaceRequest request = new HubAddSpaceRequest(space);
        request.addParams("username", UserPreferences.getInstance().getSession().username);
        new RequestLogic.Builder()
                .setTaskId("hub_add_space")
                .setRequest(request)
                .setListener(new KoalaTaskListener<SessionResponse>() {
                    protected void handleResponse(SessionResponse response) {
                        if (response.respCode == 0) {
                            SpaceController.getInstance().setSpace(space);
                            EventBus.getInstance().post(new NamedFlagEvent(HomeFragment.class.getName(), false));
                            EventBus.getInstance().post(new ReloadTabsEvent());
                        } else {
                            ErrorMessages.handleError(response.respError.code);
                        }
                    }

                    @Override
                    protected void onResponse(SessionResponse response) {
                        handleResponse(response);
                    }
                })
                .build()
                .execute();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        final String topicId=getIntent().getStringExtra("intent_topic_id");
        // A non-blank topic id opens TopicDetailActivity on top of home, while home continues its
        // own setup below.
        if(!TextFormatter.isBlank(topicId)) {
            Intent intent = new Intent();
            intent.setClass(HomeActivity.this, TopicDetailActivity.class);
            intent.putExtra("intent_topic_id", topicId);
            startActivity(intent);
        }

        // Both calls run before this activity registers its own subscribers at the end of
        // onCreate.
        EventBus.getInstance().destroy();
        MainApplication.finishAllActivities();
        openDrawerOnStart = getIntent().getBooleanExtra("intent_is_open_drawer", false);
        Space space = (Space) getIntent().getSerializableExtra("intent_space");
        Space selectedSpace = SpaceController.getInstance().getSpace();
        // The intent's space is adopted when no space is selected or when its identifier differs
        // from the selected one. With the same identifier, the stored object is kept.
        if(space != null) {
            if(selectedSpace == null) {
                SpaceController.getInstance().setSpace(space);
            } else if(!space.identifier.equals(selectedSpace.identifier)) {
                SpaceController.getInstance().setSpace(space);
            }
        }

        setContentView(R.layout.activity_home);
        tabBar = (MainTabBar) findViewById(R.id.main_tab_bar);
        toolbar = (MyToolbar) findViewById(R.id.toolbar);


        // A missing "intent_key_fragment_name" extra gives null, which shows the home fragment.
        showFragment(getIntent().getStringExtra("intent_key_fragment_name"));

        // Must come after setContentView, which creates the views it looks up, and after
        // openDrawerOnStart is read.
        initDrawer();
        updatePushNotify();

        // Registration comes last, because the listeners use tabBar, drawerLayout and sideMenu,
        // which must already be assigned.
        EventBus.getInstance().register(drawerOpenListener);
        EventBus.getInstance().register(tabVisibilityListener2);
        EventBus.getInstance().register(tabVisibilityListener);
        EventBus.getInstance().register(imMessageListener);
        EventBus.getInstance().register(logoutListener);
        EventBus.getInstance().register(homeRefreshListener);
        EventBus.getInstance().register(drawerCloseListener);
        EventBus.getInstance().register(sideMenuRefreshListener);
        EventBus.getInstance().register(fragmentSwitchListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Roles are reloaded each time the screen becomes visible again, for example after login
        // returns to it.
        loadUserRoles();
    }
}
