/*
 * Runs the landing screen, with two fragments stacked in one container: a landing page and a
 * search page that starts hidden. Three EventBus subscribers drive the UI. Search open or closed
 * swaps the fragments, the status-bar colour and the bottom tab. Login state changes the bottom
 * tab text and the right search icon. Page scroll blends the status-bar colour and redraws the
 * fading background. The subscribers are registered in onCreate and removed in onDestroy, and the
 * required permissions are checked again on every resume.
 */
package com.calmevel.morespace.integration;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.controller.FlagOnlyEvent;
import com.calmevel.morespace.controller.HomeActivity;
import com.calmevel.morespace.controller.PermissionsActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.ui.function.login.SpaceResult;
import com.calmevel.morespace.ui.function.login.UserRegisterActivity;
import com.calmevel.morespace.util.PermissionChecker;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.views.LandFadeImage;
import com.calmevel.morespace.views.MyTextView;
import com.calmevel.morespace.views.SearchView;

import java.util.List;

public class LandingActivity extends BaseActivity {

  /**
   * Last colour computed by pageScrollListener; 0 means no scroll event yet, so closing search
   * falls back to the bg colour.
   */
  private int statusBarColor;
  private ArgbEvaluator colorEvaluator;
  private FrameLayout bottomTabLayout;
  private MyTextView bottomTabText;

  private LandingFragment firstFragment;
  private LandingSearchFragment secondFragment;
  private PermissionChecker permissionChecker;

  /**
   * Checked on every onResume; if any one is missing, the permissions screen opens again.
   */
  static final String[] permissions = new String[]{
      Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.CAMERA,
      Manifest.permission.RECORD_AUDIO
  };
  private LandFadeImage landFadeImage;
  private SearchView searchView;

  public Subscriber<FlagOnlyEvent> searchStateListener = new Subscriber<FlagOnlyEvent>() {
    @Override
    public void onEvent(FlagOnlyEvent event) {
      Window window = getWindow();
      // enabled true means search has opened: it uses the search colour and hides the bottom tab
      // while the search fragment shows.
      if (event.enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          window.setStatusBarColor(getResources().getColor(R.color.search_view_open));
        }
        bottomTabLayout.setVisibility(View.GONE);
        showSecondFragment();
      } else {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          if (statusBarColor == 0) {
            window.setStatusBarColor(getResources().getColor(R.color.bg));
          } else {
            window.setStatusBarColor(statusBarColor);
          }
        }
        bottomTabLayout.setVisibility(View.VISIBLE);
        hideSecondFragment();
      }
    }
  };

  private Subscriber<SpaceResult> loginStateListener = new Subscriber<SpaceResult>() {
    @Override
    public void onEvent(final SpaceResult result) {
      // Events with enabled false are ignored. When logged in and a space is given, the right icon
      // becomes a close button that opens HomeActivity on that space with its drawer open,
      // clearing the task.
      if (result.enabled) {
        if (UserPreferences.getInstance().getToken() == null) {
          bottomTabText.setText(R.string.login_or_register);
        } else {
          bottomTabText.setText(R.string.create_space);
          if (result.space != null) {
            searchView.setRightIcon(R.mipmap.icon_close, R.color.black);
            searchView.setRightLayoutOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LandingActivity.this, HomeActivity.class);
                intent.putExtra("intent_space", result.space);
                intent.putExtra("intent_is_open_drawer", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
              }
            });
          }
        }
      }
    }
  };

  private View.OnClickListener me_listener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // An open search is closed first; only a tap with search closed goes on to the profile or
      // register screen.
      if (searchView.open) {
        searchView.closeSearch(R.mipmap.icon_me_default);
      } else {
        openProfileOrRegister();
      }
    }
  };
  private View.OnClickListener close_listener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Same pattern as me_listener, but with search closed the tap closes this activity.
      if (searchView.open) {
        searchView.closeSearch(R.mipmap.icon_close);
      } else {
        finish();
      }
    }
  };

  private Subscriber<DimensionEvent> pageScrollListener = new Subscriber<DimensionEvent>() {
    @Override
    public void onEvent(DimensionEvent event) {
      int nearPosition = event.index;
      float degree = event.ratio;
      List<int[]> colors = event.rects;
      // Indices wrap around the colour list. For example, index 5, ratio 0.25 and three entries
      // give near 2 and far 0, so the colour is a quarter of the way from entry 2 to entry 0. An
      // empty rects list throws ArithmeticException here.
      int nearIndex = nearPosition % colors.size();
      int farIndex = (nearPosition + 1) % colors.size();
      // Only the first int of each array feeds the status-bar blend; the fade image below gets the
      // whole list.
      int currentColor = (Integer) colorEvaluator.evaluate(degree, colors.get(nearIndex)[0], colors.get(farIndex)[0]);

      statusBarColor = currentColor;
      Window window = getWindow();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        window.setStatusBarColor(currentColor);
      }

      landFadeImage.setmDrawableLists(colors);
      landFadeImage.setmDegree(degree);
      landFadeImage.setmPosition(nearPosition);
      landFadeImage.invalidate();
    }
  };

  private void openPermissions() {
    // Request code 0 is the one onActivityResult checks for.
    PermissionsActivity.launch(LandingActivity.this, 0, permissions);
  }

  private void openProfileOrRegister() {
    // A non-null token is treated as logged in; otherwise the user is sent to registration.
    if (UserPreferences.getInstance().getToken() != null) {
      Intent intent = new Intent();
      intent.setClass(this, IntegrationUserActivity.class);
      startActivity(intent);
    } else {
      Intent intent = new Intent();
      intent.setClass(this, UserRegisterActivity.class);
      startActivity(intent);
    }
  }

  private void openCreateSpace() {
    if (UserPreferences.getInstance().getToken() != null) {
      Intent intent = new Intent();
      intent.setClass(this, CreateSpaceActivity.class);
      startActivity(intent);
    } else {
      Intent intent = new Intent();
      intent.setClass(this, UserRegisterActivity.class);
      startActivity(intent);
    }
  }

  private void showSecondFragment() {
    // The landing fragment stays added underneath; search is shown or hidden over it.
    getSupportFragmentManager()
        .beginTransaction()
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        .show(secondFragment)
        .commit();
  }

  private void hideSecondFragment() {
    getSupportFragmentManager()
        .beginTransaction()
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
        .hide(secondFragment)
        .commit();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 0) {
      // Result code 1 from the permissions screen closes this activity as well; any other result
      // keeps it, and onResume checks again.
      if (resultCode == 1) {
        finish();
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_landing);
    colorEvaluator = new ArgbEvaluator();
    // With intent_session true the right icon is a close button; otherwise it is the profile icon.
    boolean isSession = getIntent().getBooleanExtra("intent_session", false);
    permissionChecker = new PermissionChecker(this);
    landFadeImage = (LandFadeImage) findViewById(R.id.land_fade_img);
    searchView = (SearchView) findViewById(R.id.search_view);
    searchView.setLeftIcon(R.mipmap.icon_search, R.color.black);
    if (!isSession) {
      searchView.setRightIcon(R.mipmap.icon_me_default, R.color.black);
      searchView.setRightLayoutOnClickListener(me_listener);
    } else {
      searchView.setRightIcon(R.mipmap.icon_close, R.color.black);
      searchView.setRightLayoutOnClickListener(close_listener);
    }
    bottomTabText = (MyTextView) findViewById(R.id.integration_bottom_tab_tag);
    if (UserPreferences.getInstance().getToken() == null) {
      bottomTabText.setText(R.string.login_or_register);
    } else {
      bottomTabText.setText(R.string.create_space);
    }
    bottomTabLayout = (FrameLayout) findViewById(R.id.widget_int_bottom_tab);

    firstFragment = (LandingFragment) Fragment.instantiate(this, LandingFragment.class.getName());
    secondFragment = (LandingSearchFragment) Fragment.instantiate(this, LandingSearchFragment.class.getName());
    // Both fragments are added in order before the hide or show transaction, so the search
    // fragment exists before it is hidden.
    getSupportFragmentManager().beginTransaction().add(R.id.content_layout, firstFragment).commit();
    getSupportFragmentManager().beginTransaction().add(R.id.content_layout, secondFragment).commit();
    getSupportFragmentManager().beginTransaction().hide(secondFragment).show(firstFragment).commit();

    // Each registration here is paired with an unregister in onDestroy; any new subscriber needs
    // both.
    EventBus.getInstance().register(searchStateListener);
    EventBus.getInstance().register(loginStateListener);
    EventBus.getInstance().register(pageScrollListener);

    bottomTabLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openCreateSpace();
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (permissionChecker.lacksAnyPermission(permissions)) {
      openPermissions();
    }
  }

  @Override
  protected void onDestroy() {
    EventBus.getInstance().unregister(searchStateListener);
    EventBus.getInstance().unregister(loginStateListener);
    EventBus.getInstance().unregister(pageScrollListener);
    super.onDestroy();
  }
}
