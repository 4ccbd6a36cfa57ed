/*
 * Shows the signed-in user's profile as a RecyclerView list and saves edits to the nickname and
 * avatar. rebuildUserList fills the shared items list from the stored session, and the adapter
 * draws it, with a header row rendered by userInfoDelegate and action rows routed to
 * itemClickListener by title. Tapping the avatar opens the photo picker. onActivityResult then
 * crops the image, shows it, and keeps its bytes in avatarBytes. The toolbar commit runs
 * saveProfile on a worker thread: checkNickname (and updateUsername) first, then uploadAvatar, all
 * sharing the requestSucceeded flag that decides whether the screen closes. Pull-to-refresh
 * reloads the session asynchronously and rebuilds the list.
 */
package com.calmevel.morespace.integration;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import com.calmevel.morespace.adapter2.IntegrationUserHeaderDelegate;
import com.calmevel.morespace.adapter2.UserListItemDelegate;
import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.controller.PhotoPicker;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.FileUtils;
import com.calmevel.morespace.util.ImageUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.HubNicknameCheckRequest;
import com.calmevel.morespace.network.request.HubUpdateAvatarRequest;
import com.calmevel.morespace.network.request.HubUpdateHubUserInfoRequest;
import com.calmevel.morespace.network.request.HubUserExitRequest;
import com.calmevel.morespace.network.request.HubUserInfoRequest;
import com.calmevel.morespace.network.response.AvatarResponse;
import com.calmevel.morespace.network.response.GeneralResponse;
import com.calmevel.morespace.network.response.NicknameResponse;
import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.network.response.model.Division;
import com.calmevel.morespace.network.response.model.UserListItem;
import com.calmevel.morespace.ui.fragment.me.AboutOurActivity;
import com.calmevel.morespace.ui.function.web.WebViewActivity;
import com.calmevel.morespace.views.LoadingDialog;
import com.calmevel.morespace.views.SoleToolbar;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class IntegrationUserActivity extends BaseActivity {

  /**
   * Backing list handed to the adapter; rebuildUserList clears and refills it in place rather than
   * replacing it.
   */
  private List<Object> items;
  private MoreAdapter adapter;
  private PhotoPicker photoPicker;
  private LoadingDialog loadingDialog;
  /**
   * Kept as a field because its getUserName supplies the edited nickname that checkNickname
   * compares and sends.
   */
  private IntegrationUserHeaderDelegate userInfoDelegate;

  private SwipeRefreshLayout refreshLayout;

  // for avatar picker
  private byte[] avatarBytes;
  /**
   * Set from the clicked view's tag when the avatar is tapped, then given the cropped image in
   * onActivityResult; uploadAvatar does nothing unless both this and avatarBytes are set.
   */
  private SimpleDraweeView avatarView;
  /**
   * Written by the save steps on the worker thread; saveProfile reads it after both steps to
   * decide whether to finish. It starts true, so a save with no changes closes the screen.
   */
  private boolean requestSucceeded = true;

  private View.OnClickListener avatarClickListener = new View.OnClickListener() {
    @Override
    public void onClick(final View view) {
      // Remembers which header image to update, because the picked photo only comes back later
      // through onActivityResult.
      avatarView = (SimpleDraweeView) view.getTag(R.id.icc_tag_avatar);
      photoPicker.selectPhotoAction(300, null);
    }
  };

  private View.OnClickListener itemClickListener = new View.OnClickListener() {
    @Override
    public void onClick(final View view) {
      // Rows are told apart only by comparing the title with string resources, so each title built
      // in rebuildUserList must come from the same resource checked here, or the tap matches no
      // branch.
      final UserListItem item = (UserListItem) view.getTag(R.id.icc_tag_user_item);

      if (item.title.equals(getString(R.string.bind_account))) {                                           // bind
        Intent intent = new Intent();
        intent.setClass(IntegrationUserActivity.this, AccountBindActivity.class);
        startActivity(intent);
      } else if (item.title.equals(getString(R.string.exit_integration))) {                      // exit integration
        showExitDialog();
      } else if (item.title.equals(getString(R.string.clean_cache))) {                           // clean cache
        // The dialog is shown here and dismissed inside clearCache, which runs on the main thread
        // after 500 ms because this Handler is created on the click's thread.
        loadingDialog.show();
        // short delay before the cache is cleared
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            clearCache(FileUtils.getCacheDir());
          }
        }, 500);
      } else if (item.title.equals(getString(R.string.help))) {                                   // help
        try {
          // The help URL comes from the app manifest's meta-data key help_url; a blank value opens
          // nothing.
          final ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
          String url = info.metaData.getString("help_url");
          if (!TextFormatter.isBlank(url)) {
            Intent intent = new Intent();
            intent.setClass(IntegrationUserActivity.this, WebViewActivity.class);
            intent.putExtra("intent_web_url", url);
            startActivity(intent);
          }
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }
      } else if (item.title.equals(getString(R.string.about_integration))) {                         // about us
        Intent intent = new Intent();
        intent.setClass(IntegrationUserActivity.this, AboutOurActivity.class);
        startActivity(intent);
      }
    }
  };

  /**
   * Each path that deletes something, or finds nothing to delete, dismisses the loading dialog,
   * shows the success toast and refreshes the list. A missing path counts as success. A plain file
   * is deleted. An empty directory is deleted itself.
   */
  private void clearCache(File dir) {
    if (!dir.exists()) {
      loadingDialog.dismiss();
      ToastUtil.showResToast(R.string.clean_success);
      adapter.notifyDataSetChanged();
      return;
    }
    if (dir.isFile()) {
      dir.delete();
      loadingDialog.dismiss();
      ToastUtil.showResToast(R.string.clean_success);
      adapter.notifyDataSetChanged();
      return;
    }

    if (dir.isDirectory()) {
      File[] files = dir.listFiles();
      // listFiles returns null on an I/O error; that case is handled like an empty directory, so
      // the directory itself is deleted.
      if (files == null || files.length == 0) {
        dir.delete();
        loadingDialog.dismiss();
        ToastUtil.showResToast(R.string.clean_success);
        adapter.notifyDataSetChanged();
        return;
      }
      // For a non-empty directory only its children are removed; the directory itself stays.
      for (File file : files) {
        FileUtils.deleteRecursively(file);
      }
      loadingDialog.dismiss();
      ToastUtil.showResToast(R.string.clean_success);
      adapter.notifyDataSetChanged();
      return;
    }
  }

  /**
   * Runs on the save worker thread and blocks in executeSync. On respCode 0 the returned session
   * replaces the stored one; otherwise the error code is mapped to a message and the flag is
   * cleared.
   */
  private void updateUsername(String username) {
    final HubUpdateHubUserInfoRequest request = new HubUpdateHubUserInfoRequest();
    request.addParams("username", username);

    SessionResponse response = new RequestLogic.Builder()
        .setTaskId("update_hub_user")
        .setRequest(request).build()
        .executeSync(SessionResponse.class);

    if (response.respCode != 0) {
      requestSucceeded = false;
      ToastUtil.showCustomToast(ErrorMessages.getErrorMessage(response.respError.code));
      loadingDialog.dismiss();
    } else {
      requestSucceeded = true;
      UserPreferences.getInstance().updateSession(response);
    }
  }

  /**
   * Without a non-blank session id the list is left empty. Otherwise its order is: session header,
   * divider, help, clean cache, about, divider, then a centred exit row.
   */
  private void rebuildUserList() {
    items.clear();
    // user info guard
    if (!TextFormatter.isBlank(UserPreferences.getInstance().getSession().id)) {
      items.add(UserPreferences.getInstance().getSession());
      // getDimension returns pixels, so the spacer height is 20dp already converted for the screen
      // density.
      items.add(new Division(getResources().getDimension(R.dimen.margin_20dp), R.color.bg));
      items.add(new UserListItem(getString(R.string.help), Gravity.START, true, null));
      items.add(new UserListItem(getString(R.string.clean_cache), Gravity.START, true, null));
      items.add(new UserListItem(getString(R.string.about_integration), Gravity.START, true, null));
      items.add(new Division(getResources().getDimension(R.dimen.margin_20dp), R.color.bg));
      items.add(new UserListItem(getString(R.string.exit_integration), Gravity.CENTER, false, null));
    }

    // Posted to the main looper so the adapter notify and the refresh-spinner stop happen on the
    // UI thread even when the caller is a network callback.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
      }
    });
  }

  private void saveProfile() {
    // A new thread is used because every request in the save steps uses executeSync and would
    // block the UI; each commit tap starts its own thread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        // The nickname step runs before the avatar step. The avatar step can only clear
        // requestSucceeded, never set it, so a failure in either step keeps the screen open.
        checkNickname();
        uploadAvatar();
        if (requestSucceeded) {
          finish();
        }
      }
    }).start();
  }

  /**
   * An unchanged name counts as success and sends no request. A valid name goes on to
   * updateUsername. A rejected name shows the error keyed "username_" plus the response code. A
   * non-zero respCode sets requestSucceeded to false and shows the error.
   */
  private void checkNickname() {
    // Records a validated new name so updateUsername is called only after the response branches
    // have run.
    boolean flag = false;
    if (userInfoDelegate.getUserName().equals(UserPreferences.getInstance().getSession().username)) {
      requestSucceeded = true;
      return;
    }
    String nickname = userInfoDelegate.getUserName();
    final HubNicknameCheckRequest request = new HubNicknameCheckRequest();
    request.addParams("username", nickname);
    NicknameResponse response = new RequestLogic.Builder()
        .setTaskId("hub_validates_nickname")
        .setRequest(request).build()
        .executeSync(NicknameResponse.class);
    // A zero respCode with validate false is a rejected name. A non-zero respCode is a request
    // error, reported from respError instead.
    if (response.respCode == 0) {
      if (response.validate) {
        requestSucceeded = true;
        flag = true;
      } else {
        requestSucceeded = false;
        loadingDialog.dismiss();
        ToastUtil.showCustomToast(ErrorMessages.getErrorMessage("username_" + response.code));
      }
    } else {
      requestSucceeded = false;
      loadingDialog.dismiss();
      ToastUtil.showCustomToast(ErrorMessages.getErrorMessage(response.respError.code));
    }
    // updateUsername may still clear requestSucceeded if the server refuses the update.
    if (flag) {
      updateUsername(userInfoDelegate.getUserName());
    }
  }

  private void uploadAvatar() {
    // No avatar picked means no request, and requestSucceeded keeps whatever the nickname step
    // left.
    if (avatarView == null || avatarBytes == null) {
      return;
    }
    loadingDialog.showSafely();
    HubUpdateAvatarRequest request = new HubUpdateAvatarRequest();
    // The image goes as Base64 text, and a random UUID file name gives each upload a distinct
    // name.
    request.addParams("avatar[file]", Base64.encodeToString(avatarBytes, Base64.DEFAULT));
    request.addParams("avatar[filename]", UUID.randomUUID().toString() + ".jpg");

    AvatarResponse response = new RequestLogic.Builder()
        .setTaskId("hub_set_avatar")
        .setRequest(request).build()
        .executeSync(AvatarResponse.class);

    // On success the picker's temporary images are removed and the session's avatar is replaced by
    // the response and saved. The dialog is dismissed on both outcomes.
    if (response.respCode == 0) {
      PhotoPicker picker = new PhotoPicker(this);
      picker.clearTempImages();
      SessionResponse session = UserPreferences.getInstance().getSession();
      session.avatar = response;
      UserPreferences.getInstance().updateSession(session);
    } else {
      requestSucceeded = false;
      ToastUtil.showCustomToast(ErrorMessages.getErrorMessage(response.respError.code));
    }
    loadingDialog.dismissSafely();
  }

  private void loadUserInfo() {
    HubUserInfoRequest request = new HubUserInfoRequest();
    // Asynchronous, unlike the save requests; it is started by pull-to-refresh, and the listener
    // rebuilds the list when the response arrives.
    new RequestLogic.Builder()
        .setTaskId("get_hub_user")
        .setRequest(request)
        .setListener(new KoalaTaskListener<SessionResponse>() {
          @Override
          protected void onResponse(SessionResponse response) {
            // Only a zero respCode updates the session; the list is rebuilt either way.
            if (response.respCode == 0) {
              UserPreferences.getInstance().updateSession(response);
            }
            rebuildUserList();
          }
        }).build().execute();
  }

  @SuppressWarnings("ConstantConditions")
  private void showExitDialog() {
    // The app name is formatted into the exit question.
    new AlertDialog.Builder(this)
        .setTitle(R.string.exit)
        .setMessage(String.format(getString(R.string.exit_ask), getString(R.string.my_app_name)))
        .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            final HubUserExitRequest request = new HubUserExitRequest();
            new RequestLogic.Builder()
                .setTaskId("hub_user_exit")
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                  @Override
                  protected void onResponse(GeneralResponse response) {
                    UserPreferences.getInstance().clear();
                    Intent intent = new Intent();
                    intent.setClass(IntegrationUserActivity.this, LandingActivity.class);
                    // These flags start LandingActivity in a cleared task, so no earlier screen
                    // stays on the back stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                  }
                }).build().execute();
          }
        }).setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        // do nothing
      }
    }).show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled pick or crop leaves avatarBytes and the header image unchanged.
    if (resultCode == RESULT_CANCELED) {
      return;
    }
    // Either of the two picker request codes sends the returned image on to cropping; the boolean
    // passed to startCrop differs between them.
    if (requestCode == 4113) {
      photoPicker.startCrop(data, true);
    } else if (requestCode == 4114) {
      photoPicker.startCrop(data, false);
    }
    if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
      Uri resultUri = UCrop.getOutput(data);
      if (resultUri == null) {
        return;
      } else {
        String path = resultUri.getPath();
        if (TextFormatter.isBlank(path)) {
          return;
        }
        resultUri = Uri.parse("file://" + path);
        if (resultUri == null) {
          return;
        }
        // erase cache
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        imagePipeline.evictFromMemoryCache(resultUri);
        imagePipeline.evictFromDiskCache(resultUri);
        imagePipeline.evictFromCache(resultUri);
        avatarView.setImageURI(resultUri);
        Bitmap b = BitmapFactory.decodeFile(resultUri.getPath());
        // The compressed bytes are only held here; the upload happens when the user commits the
        // profile.
        avatarBytes = ImageUtils.compressBitmap(b, 100);
      }
    } else if (resultCode == UCrop.RESULT_ERROR) {
      UCrop.getError(data);
      ToastUtil.showResToast(R.string.cut_photo_error);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_integration_user);

    photoPicker = new PhotoPicker(this);
    loadingDialog = new LoadingDialog(this);
    // Copy-on-write because rebuildUserList clears and refills this list, possibly off the main
    // thread, while the adapter may be reading it.
    items = new CopyOnWriteArrayList<>();

    final SoleToolbar toolbar = (SoleToolbar) findViewById(R.id.toolbar);
    toolbar.setTitle(R.string.profile);
    toolbar.setNavigationIcon(R.mipmap.icon_close);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    // Committing triggers the background save; the screen closes only if requestSucceeded is still
    // true afterwards.
    setToolbarMenu(toolbar, R.menu.menu_commit, new Toolbar.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        saveProfile();
        return false;
      }
    });

    refreshLayout = (SwipeRefreshLayout) findViewById(R.id.sr);
    refreshLayout.setColorSchemeColors(getResources().getColor(R.color.black));

    final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.integration_user_list);
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    adapter = new MoreAdapter();
    // registerAll runs before the two explicit registrations, which bind UserListItem rows to the
    // click listener and the session header to userInfoDelegate.
    adapter.registerAll();
    adapter.register(UserListItem.class, new UserListItemDelegate(itemClickListener));
    userInfoDelegate = new IntegrationUserHeaderDelegate(avatarClickListener);
    adapter.register(SessionResponse.class, userInfoDelegate);
    recyclerView.setAdapter(adapter);
    adapter.setItems(items);
    // The first fill uses the cached session only; fresh data is fetched only on pull-to-refresh.
    rebuildUserList();

    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        loadUserInfo();
      }
    });
  }
}
