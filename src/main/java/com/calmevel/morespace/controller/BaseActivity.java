/*
 * Shared base for the app's activities. It gives every screen dark status bar icons at creation,
 * and it picks enter and exit animations from the source and target activity types whenever a
 * screen starts or finishes. On HomeActivity the back key becomes a press-twice-to-exit check.
 * Subclasses build topic popup menus through inflateToolbarMenu, which inflates the menu and then
 * reveals only the actions the current session's roles allow. The theme color and the bottom tab
 * background both follow MainApplication.enabled, the same flag that isIndependent negates.
 */
package com.calmevel.morespace.controller;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.integration.CreateBoardActivity;
import com.calmevel.morespace.integration.CreateSpaceActivity;
import com.calmevel.morespace.integration.IntegrationUserActivity;
import com.calmevel.morespace.integration.LandingActivity;
import com.calmevel.morespace.integration.PreviewCommunityActivity;
import com.calmevel.morespace.integration.PreviewTopicActivity;
import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.network.response.UserRolesResponse;
import com.calmevel.morespace.ui.fragment.board.TopicMoveActivity;
import com.calmevel.morespace.ui.fragment.home.ReviewReplyActivity;
import com.calmevel.morespace.ui.fragment.home.TopicDetailActivity;
import com.calmevel.morespace.ui.fragment.home.TopicInfo;
import com.calmevel.morespace.ui.fragment.home.TopicLoadImageActivity;
import com.calmevel.morespace.ui.fragment.me.MyProfileActivity;
import com.calmevel.morespace.ui.function.im.PrivateLetterActivity;
import com.calmevel.morespace.ui.function.im.TakeVideoActivity;
import com.calmevel.morespace.ui.function.login.LoginMobileActivity;
import com.calmevel.morespace.ui.function.login.ModifyNicknameActivity;
import com.calmevel.morespace.ui.function.mention.AtChooseActivity;
import com.calmevel.morespace.ui.function.publishtopic.PublishBoardContentActivity;
import com.calmevel.morespace.ui.function.publishtopic.TopicBoardSelectActivity;
import com.calmevel.morespace.ui.function.search.SearchActivity;
import com.calmevel.morespace.ui.function.web.WebViewActivity;
import com.calmevel.morespace.util.ListUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.util.system.RomDetector;
import com.calmevel.morespace.views.SoleToolbar;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Static, so all activities share it. It is true only during the two seconds after a first
     * back press on HomeActivity, and a second press in that window finishes the activity.
     */
    private static Boolean exitPressed = false;

    /**
     * This method only ever sets items visible, so the menu resource passed to inflateToolbarMenu
     * must declare these items hidden and must contain every id used here, since findItem returns
     * null for a missing id. Each role flag is true when the topic's board id is found in the
     * matching list from the user roles. Nothing is revealed when the session id is blank.
     */
    private void updateToolbarMenu(PopupMenu wrapper, TopicInfo topic) {
        SessionResponse session = UserPreferences.getInstance().getCurrentSession(true);
        UserRolesResponse userRoles = UserPreferences.getInstance().getUserRoles();
        boolean deleteFlag = ListUtils.contains(topic.boardId, userRoles.destroy_topic);
        boolean deleteSelfFlag = ListUtils.contains(topic.boardId, userRoles.destroy_own_topic);
        boolean editSelfFlag = ListUtils.contains(topic.boardId, userRoles.update_own_topic);
        boolean moveFlag = ListUtils.contains(topic.boardId, userRoles.move_topic);
        boolean closeFlag = ListUtils.contains(topic.boardId, userRoles.close_topic);
        boolean openFlag = ListUtils.contains(topic.boardId, userRoles.open_topic);

        if (!TextFormatter.isBlank(session.id)) {
            // Exactly one of the star and unstar actions appears: the one that flips the topic's
            // current state.
            if (topic.starred) {
                wrapper.getMenu().findItem(R.id.action_unstarred).setVisible(true);
            } else {
                wrapper.getMenu().findItem(R.id.action_starred).setVisible(true);
            }

            // Authors are judged by the own-topic rights and everyone else by the general delete
            // right, so an author who holds only destroy_topic for this board sees no delete item.
            if (session.id.equals(topic.authorId)) {
                if (deleteSelfFlag) {
                    wrapper.getMenu().findItem(R.id.action_delete).setVisible(true);
                }
                if (editSelfFlag) {
                    wrapper.getMenu().findItem(R.id.action_edit).setVisible(true);
                }
            } else {
                if (deleteFlag) {
                    wrapper.getMenu().findItem(R.id.action_delete).setVisible(true);
                }
            }

            if (moveFlag) {
                wrapper.getMenu().findItem(R.id.action_move).setVisible(true);
            }

            // Holding either the close right or the open right shows the single action that
            // changes the topic's state. For example, with the board in close_topic only and
            // topic.closed true, action_open becomes visible; holding both rights still shows that
            // one item.
            if (closeFlag) {
                if (topic.closed) {
                    wrapper.getMenu().findItem(R.id.action_open).setVisible(true);
                } else {
                    wrapper.getMenu().findItem(R.id.action_close).setVisible(true);
                }
            }

            if (openFlag) {
                if (topic.closed) {
                    wrapper.getMenu().findItem(R.id.action_open).setVisible(true);
                } else {
                    wrapper.getMenu().findItem(R.id.action_close).setVisible(true);
                }
            }
        }

    }


    /***
     * 修改小米手机状态栏字体颜色，大于Android 6.0
     *
     * @param window 需要设置的窗口
     * @param dark   是否把状态栏字体及图标颜色设置为深色
     * @return boolean 成功执行返回true
     */
    public static boolean setMiuiStatusBarDarkMode(Window window, boolean dark) {
        // Reads the MIUI-only flag constant by reflection and calls setExtraFlags(value, mask) on
        // the window. The mask is the flag itself, so passing the flag sets it and passing 0
        // clears it. Any failure, such as the class being absent on other ROMs, leaves result
        // false.
        boolean result = false;
        if (window != null) {
            Class clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                darkModeFlag = field.getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (dark) {
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag);//状态栏透明且黑色字体
                } else {
                    extraFlagField.invoke(window, 0, darkModeFlag);//清除黑色字体
                }
                result = true;
            } catch (Exception e) {

            }
        }
        return result;
    }


    /**
     * Sets or clears the dark-icon bit in the meizuFlags field of the window's layout parameters,
     * read through reflection, then reapplies the parameters so the change takes effect. It
     * returns false and changes nothing on a null window or when either field does not exist.
     */
    public static boolean setMeizuStatusBarDarkMode(Window window, boolean dark) {
        boolean result = false;
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // The bit is a static field, so a null receiver is enough; meizuFlags is
                // per-instance and must be read from lp.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                window.setAttributes(lp);
                result = true;
            } catch (Exception e) {

            }
        }
        return result;
    }


    /**
     * The first press shows a toast and arms exitPressed, and a Timer thread disarms it after 2000
     * ms and cancels itself. A second press within that window finishes the activity instead.
     */
    private void handleBackPress() {
        if (!exitPressed) {
            exitPressed = true;
            ToastUtil.showResToast(R.string.exit_click);
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    exitPressed = false;
                    timer.cancel();
                }
            }, 2000);
        } else {
            finish();
        }
    }

    /**
     * The listener is set and the menu inflated before updateToolbarMenu runs, because that method
     * looks the items up in the inflated menu.
     */
    protected void inflateToolbarMenu(PopupMenu wrapper, int res, TopicInfo topic, PopupMenu.OnMenuItemClickListener listener) {
        wrapper.setOnMenuItemClickListener(listener);
        wrapper.getMenuInflater().inflate(res, wrapper.getMenu());
        updateToolbarMenu(wrapper, topic);
    }

    protected void setToolbarMenu(SoleToolbar toolbar, int res, Toolbar.OnMenuItemClickListener listener) {
        toolbar.setOnMenuItemClickListener(listener);
        toolbar.inflateMenu(res);
    }

    /**
     * The exit animation is set after super.finish() so it replaces the default transition.
     * HomeActivity keeps the system default, the listed screens slide out toward the bottom, and
     * every other screen slides out to the left.
     */
    @Override
    public void finish() {
        super.finish();
        if (!(this instanceof HomeActivity)) {
            if (this instanceof TakeVideoActivity
                    || this instanceof WebViewActivity
                    || this instanceof TopicMoveActivity
                    || this instanceof InvitationActivity
                    || this instanceof SearchActivity
                    || this instanceof CheckInvitationActivity
                    || this instanceof TopicBoardSelectActivity
                    || this instanceof AtChooseActivity
                    || this instanceof CreateSpaceActivity
                    || this instanceof IntegrationUserActivity
                    || this instanceof LandingActivity
                    || this instanceof CreateBoardActivity
                    || this instanceof PreviewCommunityActivity
                    || this instanceof PublishBoardContentActivity) {
                overridePendingTransition(0, R.anim.finish_slide_out_bottom);
            } else {
                overridePendingTransition(0, R.anim.finish_slide_out_left);
            }
        }

    }

    /**
     * Black when MainApplication.enabled is set and the focus color otherwise;
     * getBottomTabBackground picks its drawable by the same flag.
     */
    public int getThemeColor() {
        return MainApplication.enabled ? getResources().getColor(R.color.black) : getResources().getColor(R.color.focus);
    }

    public Drawable getBottomTabBackground() {
        return MainApplication.enabled ? getResources().getDrawable(R.drawable.widget_view_integration_bottom_tab_bg) : getResources().getDrawable(R.drawable.widget_view_independent_bottom_tab_bg);
    }

    public boolean isIndependent() {
        return !MainApplication.enabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dark status bar icons need API 23. MIUI and Flyme get their own reflective calls, and
        // other ROMs get the standard light-status-bar flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (RomDetector.isMiui()) {
                BaseActivity.setMiuiStatusBarDarkMode(this.getWindow(), true);
            } else if (RomDetector.isFlyme()) {
                BaseActivity.setMeizuStatusBarDarkMode(this.getWindow(), true);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled. On HomeActivity, matched by simple class name, it goes to
        // the double-press check and returns false; other activities get the default back behavior
        // from super. Any other key returns false without reaching super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.getClass().getSimpleName().equals(HomeActivity.class.getSimpleName())) {
                handleBackPress();
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }

        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Drops the support library's saved fragment state, so fragments are not restored
        // automatically when the activity is recreated and each subclass must build its own again.
        outState.remove("android:support:fragments");
    }

    /**
     * The enter animation is set after super.startActivity so it applies to this launch. Only
     * explicit intents are matched; an intent without a component keeps the default transition.
     * The target class is checked first, and the listed screens slide up from the bottom while
     * this one fades. Otherwise the current activity type decides: HomeActivity opening
     * LandingActivity slides in from the bottom, while HomeActivity opening TopicDetailActivity
     * slides in from the right.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);

        if (intent.getComponent() != null) {
            if (TopicMoveActivity.class.getName().equals(intent.getComponent().getClassName())
                    || WebViewActivity.class.getName().equals(intent.getComponent().getClassName())
                    || InvitationActivity.class.getName().equals(intent.getComponent().getClassName())
                    || AtChooseActivity.class.getName().equals(intent.getComponent().getClassName())
                    || SearchActivity.class.getName().equals(intent.getComponent().getClassName())
                    || TopicMoveActivity.class.getName().equals(intent.getComponent().getClassName())
                    || CreateSpaceActivity.class.getName().equals(intent.getComponent().getClassName())
                    || IntegrationUserActivity.class.getName().equals(intent.getComponent().getClassName())
                    || CheckInvitationActivity.class.getName().equals(intent.getComponent().getClassName())
                    || PreviewCommunityActivity.class.getName().equals(intent.getComponent().getClassName())
                    || PublishBoardContentActivity.class.getName().equals(intent.getComponent().getClassName())) {
                overridePendingTransition(R.anim.start_slide_in_bottom, R.anim.fade_out);
            } else if (this instanceof MyProfileActivity
                    || this instanceof TopicLoadImageActivity) {
                // From these two screens only the topic detail, reply review and private letter
                // targets get the right slide; any other target keeps the default animation.
                if (intent.getComponent().getClassName().equals(TopicDetailActivity.class.getName())
                        || intent.getComponent().getClassName().equals(ReviewReplyActivity.class.getName())
                        || intent.getComponent().getClassName().equals(PrivateLetterActivity.class.getName())) {
                    overridePendingTransition(R.anim.start_slide_in_right, 0);
                }
            } else if (this instanceof LoginMobileActivity
                    || this instanceof ModifyNicknameActivity) {
                if (intent.getComponent().getClassName().equals(HomeActivity.class.getName())
                        || intent.getComponent().getClassName().equals(LandingActivity.class.getName())) {
                    overridePendingTransition(R.anim.start_slide_in_bottom, R.anim.fade_out);
                } else {
                    overridePendingTransition(R.anim.start_slide_in_right, 0);
                }
            } else if (this instanceof HomeActivity) {
                if (intent.getComponent().getClassName().equals(LandingActivity.class.getName())
                        || intent.getComponent().getClassName().equals(CreateBoardActivity.class.getName())) {
                    overridePendingTransition(R.anim.start_slide_in_bottom, 0);
                } else {
                    overridePendingTransition(R.anim.start_slide_in_right, 0);
                }
            } else if (this instanceof PreviewCommunityActivity
                    || this instanceof PreviewTopicActivity
                    || this instanceof CreateSpaceActivity
                    || this instanceof LandingActivity) {
                if (intent.getComponent().getClassName().equals(HomeActivity.class.getName())
                        || intent.getComponent().getClassName().equals(TopicDetailActivity.class.getName())) {
                    overridePendingTransition(R.anim.start_slide_in_bottom, R.anim.fade_out);
                } else {
                    overridePendingTransition(R.anim.start_slide_in_right, 0);
                }
            } else if (this instanceof TopicBoardSelectActivity) {
                // Going to HomeActivity from board selection uses no animation at all.
                if (intent.getComponent().getClassName().equals(HomeActivity.class.getName())) {
                    overridePendingTransition(0, 0);
                } else {
                    overridePendingTransition(R.anim.start_slide_in_right, 0);
                }
            } else {
                overridePendingTransition(R.anim.start_slide_in_right, 0);
            }
        }
    }

}
