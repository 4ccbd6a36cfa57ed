/*
 * Edits or creates a board through a form list and sends it to the server. The intent supplies an
 * optional board and a title string. A board fills the rows with its values and loads its
 * moderator count; without one, the rows show placeholders. The title decides in saveBoard whether
 * editBoard or createBoard runs. Editor screens opened by row clicks post UserListEvent results,
 * which boardEditListener writes into fields and rows by row index. After a successful save,
 * finishWithModerators assigns each chosen moderator on a worker thread and closes the screen.
 */
package com.calmevel.morespace.integration;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.adapter3.MoreTypeHelper;
import com.calmevel.morespace.adapter2.BoardHeaderItem;
import com.calmevel.morespace.adapter2.UserListItemDelegate;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.controller.PhotoPicker;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.AllotModeratorsRequest;
import com.calmevel.morespace.network.request.HubBoardModeratorsRequest;
import com.calmevel.morespace.network.request.HubCreateBoardRequest;
import com.calmevel.morespace.network.request.HubEditBoardRequest;
import com.calmevel.morespace.network.response.AvatarResponse;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.BoardModeratorsResponse;
import com.calmevel.morespace.network.response.CreateBoardResponse;
import com.calmevel.morespace.network.response.GeneralResponse;
import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.network.response.model.Board;
import com.calmevel.morespace.network.response.model.Division;
import com.calmevel.morespace.network.response.model.User;
import com.calmevel.morespace.network.response.model.UserListItem;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.ImageUtils;
import com.calmevel.morespace.util.ScreenUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.views.LoadingDialog;
import com.calmevel.morespace.views.SoleToolbar;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.werb.pickphotoview.PickPhotoView;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class CreateBoardActivity extends BaseActivity {
  /**
   * Null when creating. When editing, it is the board passed in; after createBoard succeeds, it is
   * the created board whose id the moderators are assigned to.
   */
  private Board board;
  private List<Object> items;
  private MoreAdapter adapter;
  private String boardName;
  private String boardDesc;
  /**
   * Set only by a UserListEvent for row 6 and sent as the position parameter; it is null until
   * then.
   */
  private String position;
  /**
   * Cropped avatar image bytes; while null, no image is sent.
   */
  private byte[] imageBytes;
  /**
   * Set by avatarClickListener from the header row and read in onActivityResult to show the
   * cropped image.
   */
  private SimpleDraweeView avatarView;
  /**
   * Moderators picked for the board, keyed by user id; null until an event carries users.
   */
  private Map<String, User> moderators;
  private LoadingDialog loadingDialog;
  /**
   * Toolbar title from the intent. It is also compared with the edit and create board strings to
   * choose the save action.
   */
  private String mode;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_create_board);
    // A missing board extra leaves board null, which selects the create layout in populateItems.
    board = (Board) getIntent().getSerializableExtra("intent_board");
    mode = getIntent().getStringExtra("intent_toolbar_titile");

    items = new CopyOnWriteArrayList<>();
    loadingDialog = new LoadingDialog(this);

    SoleToolbar toolbar = (SoleToolbar) findViewById(R.id.toolbar);
    toolbar.setTitle(mode);
    toolbar.setNavigationIcon(R.mipmap.icon_close);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finish();
      }
    });
    // Commit runs saveBoard. Returning false leaves the menu event unconsumed.
    setToolbarMenu(toolbar, R.menu.menu_commit, new Toolbar.OnMenuItemClickListener() {
      @Override public boolean onMenuItemClick(MenuItem item) {
        CreateBoardActivity.this.saveBoard();
        return false;
      }
    });

    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.create_board_list);
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    adapter = new MoreAdapter();
    adapter.registerAll();
    adapter.register(UserListItem.class, new UserListItemDelegate(itemClickListener));
    // The header row is a SessionResponse whose avatar and username feed BoardHeaderItem, which
    // reports avatar taps to avatarClickListener.
    adapter.register(SessionResponse.class, new BoardHeaderItem(avatarClickListener));
    recyclerView.setAdapter(adapter);

    adapter.setItems(items);
    populateItems(board);
    // loadModerators relies on populateItems having already built row 3, the moderators row that
    // it replaces.
    loadModerators(board);
    // Registered here and unregistered in onDestroy, so the bus stops calling into a destroyed
    // activity.
    EventBus.getInstance().register(boardEditListener);
  }

  @Override protected void onDestroy() {
    EventBus.getInstance().unregister(boardEditListener);
    super.onDestroy();
  }

  /**
   * Builds six rows whose indexes the rest of the class depends on: 0 header, 1 spacer, 2 name, 3
   * moderators, 4 description, 5 spacer. When editing, the rows show the board's values, and
   * boardName and boardDesc are seeded so an unchanged board can be saved. When creating, each
   * text row shows the please_input placeholder.
   */
  private void populateItems(Board board) {
    if (board != null) {
      SessionResponse header = new SessionResponse();
      header.avatar = board.image;
      header.username = getString(R.string.board_icon);
      items.add(header);
      items.add(
          new Division(getResources().getDimension(R.dimen.margin_40dp), R.color.white));
      items.add(
          new UserListItem(getString(R.string.board_name), Gravity.START, true, board.name));
      items.add(
          new UserListItem(getString(R.string.board_user), Gravity.START, true, null));
      items.add(
          new UserListItem(getString(R.string.board_desc), Gravity.START, true,
              board.description));
      items.add(
          new Division(getResources().getDimension(R.dimen.margin_40dp), R.color.white));
      this.boardName = board.name;
      this.boardDesc = board.description;
    } else {
      SessionResponse header = new SessionResponse();
      // An empty AvatarResponse gives the header an avatar object with no image.
      header.avatar = new AvatarResponse();
      header.username = getString(R.string.board_icon);
      items.add(header);
      items.add(
          new Division(getResources().getDimension(R.dimen.margin_40dp), R.color.white));
      items.add(
          new UserListItem(getString(R.string.board_name), Gravity.START, true,
              getString(R.string.please_input)));
      items.add(
          new UserListItem(getString(R.string.board_user), Gravity.START, true,
              getString(R.string.please_input)));
      items.add(
          new UserListItem(getString(R.string.board_desc), Gravity.START, true,
              getString(R.string.please_input)));
      items.add(
          new Division(getResources().getDimension(R.dimen.margin_40dp), R.color.white));
    }
    MoreTypeHelper.notifyItems(adapter, items);
    adapter.notifyDataSetChanged();
  }

  /**
   * Sends the edited board under the given id; saveBoard calls it only when the title is the edit
   * string.
   */
  private void editBoard(final String boardId) {
    HubEditBoardRequest request = new HubEditBoardRequest(boardId);
    request.addParams("id", boardId);
    request.addParams("name", boardName);
    request.addParams("position", position);
    // The description is left out when it is blank or still the placeholder text.
    if (!TextFormatter.isBlank(boardDesc) && !boardDesc.equals(getString(R.string.please_input))) {
      request.addParams("description", boardDesc);
    }
    if (imageBytes != null) {
      // The image travels inline as Base64 text under a random .jpg file name.
      request.addParams("image[file]", Base64.encodeToString(imageBytes, Base64.DEFAULT));
      request.addParams("image[filename]", UUID.randomUUID().toString() + ".jpg");
    }
    new RequestLogic.Builder().setTaskId("hub_create_space").setRequest(request)
        .setListener(new KoalaTaskListener<CreateBoardResponse>() {
          protected void handleResponse(CreateBoardResponse response) {
            // A zero respCode is success: the updated board is broadcast as a BoardEvent, then
            // moderators are assigned and the screen closes. Any other code dismisses the dialog
            // and reports the error code.
            if (response.respCode == 0) {
              EventBus.getInstance().post(new BoardEvent(response.clone()));
              finishWithModerators();
            } else {
              loadingDialog.dismiss();
              ErrorMessages.handleError(response.respError.code);
            }
          }

          @Override protected void onResponse(CreateBoardResponse response) {
            handleResponse(response);
          }
        }).build().execute();
  }

  /**
   * Blocks until the server answers, so it runs on the worker thread in finishWithModerators, once
   * per user. A failure dismisses the dialog and reports the error, but the caller goes on with
   * the remaining users.
   */
  private void allotModerator(String boardId, String userId) {
    AllotModeratorsRequest request = new AllotModeratorsRequest(boardId);
    request.addParams("board_id", boardId);
    request.addParams("user_id", userId);
    GeneralResponse response =
        new RequestLogic.Builder().setTaskId("moderator_" + userId).setRequest(request).build()
            .executeSync(GeneralResponse.class);
    if (response.respCode != 0) {
      loadingDialog.dismiss();
      ErrorMessages.handleError(response.respError.code);
    }
  }

  /**
   * Does nothing when creating. It requests page 1 with per_page 20 and, on success, swaps row 3
   * for a moderators row showing how many moderators the response holds; 4 returned moderators
   * show as 4.
   */
  private void loadModerators(Board board) {
    if (board != null) {
      HubBoardModeratorsRequest request = new HubBoardModeratorsRequest(board.id);
      request.addParams("page", "1");
      request.addParams("per_page", "20");
      new RequestLogic.Builder().setRequest(request).setTaskId("hub_get_board_moderators")
          .setListener(new KoalaTaskListener<BoardModeratorsResponse>() {
            protected void handleResponse(BoardModeratorsResponse response) {
              if (response.respCode == 0) {
                // Removing and re-adding at index 3 keeps the row order from populateItems, and
                // notifyItemChanged redraws only that row.
                items.remove(3);
                items.add(3, new UserListItem(getString(R.string.board_user), Gravity.START, true,
                    response.moderators.size() + ""));
                adapter.notifyItemChanged(3);
              }
            }

            @Override protected void onResponse(BoardModeratorsResponse response) {
              handleResponse(response);
            }
          }).build().execute();
    }
  }

  /**
   * A name that is blank or still the placeholder stops the save with a toast. Otherwise the
   * loading dialog is shown, and 500 ms later the title chooses editBoard or createBoard; a title
   * matching neither sends nothing. Edit mode reads board.id, so board must be non-null.
   */
  private void saveBoard() {
    if (TextFormatter.isBlank(boardName) || boardName.equals(getString(R.string.please_input))) {
      ToastUtil.showResToast(R.string.board_name_null);
    } else {
      loadingDialog.show();
      new Handler().postDelayed(new Runnable() {
        @Override public void run() {
          if (mode.equals(getString(R.string.edit_board))) {
            editBoard(board.id);
          } else if (mode.equals(getString(R.string.create_board))) {
            createBoard();
          }
        }
      }, 500);
    }
  }

  private void createBoard() {
    HubCreateBoardRequest request = new HubCreateBoardRequest();
    request.addParams("name", boardName);
    request.addParams("position", position);
    if (!TextFormatter.isBlank(boardDesc) && !boardDesc.equals(getString(R.string.please_input))) {
      request.addParams("description", boardDesc);
    }
    if (imageBytes != null) {
      request.addParams("image[file]", Base64.encodeToString(imageBytes, Base64.DEFAULT));
      request.addParams("image[filename]", UUID.randomUUID().toString() + ".jpg");
    }
    new RequestLogic.Builder().setTaskId("hub_create_space").setRequest(request)
        .setListener(new KoalaTaskListener<CreateBoardResponse>() {
          protected void handleResponse(CreateBoardResponse response) {
            if (response.respCode == 0) {
              // board must hold the created board before finishWithModerators starts, because its
              // worker thread reads board.id for each assignment.
              board = response.clone();
              finishWithModerators();
              EventBus.getInstance().post(new BoardEvent(response.clone()));
            } else {
              loadingDialog.dismiss();
              ErrorMessages.handleError(response.respError.code);
            }
          }

          @Override protected void onResponse(CreateBoardResponse response) {
            handleResponse(response);
          }
        }).build().execute();
  }

  /**
   * Assigns moderators off the main thread, because allotModerator waits on each request. Null
   * keys are skipped, and a null map assigns nothing. The dialog is dismissed and the activity
   * finished after the loop, whatever each assignment returned.
   */
  private void finishWithModerators() {
    new Thread(new Runnable() {
      @Override public void run() {
        if (moderators != null) {
          Iterator iter = moderators.keySet().iterator();
          while (iter.hasNext()) {
            String userId = (String) iter.next();
            if (userId != null) {
              allotModerator(board.id, userId);
            }
          }
        }
        loadingDialog.dismiss();
        finish();
      }
    }).start();
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A result code of 0 means the picker or the cropper was cancelled, so no data is read.
    if (0 == resultCode) {
      return;
    }
    switch (requestCode) {
      // photo chosen in the picker: crop it to a square
      case 21793:
        // Only the first selected path is used, and the picker is opened for a single photo.
        List<String> selected = (List<String>) data.getSerializableExtra("intent_img_list_select");
        String photoPath = selected.get(0);
        if (!TextFormatter.isBlank(photoPath)) {
          UCrop.Options options = new UCrop.Options();
          options.setToolbarColor(getResources().getColor(R.color.bg));
          // Below Android M the cropper's status bar is black; from M on it uses the bg color.
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            options.setStatusBarColor(getResources().getColor(R.color.black));
          } else {
            options.setStatusBarColor(getResources().getColor(R.color.bg));
          }
          options.setToolbarWidgetColor(getResources().getColor(R.color.black));
          options.setActiveWidgetColor(getResources().getColor(R.color.focus));
          options.setHideBottomControls(true);
          // Crops to a 1:1 aspect ratio, no larger than the screen, and writes to a temporary file
          // from PhotoPicker. The cropped result comes back into this method.
          UCrop.of(Uri.fromFile(new File(photoPath)),
              new PhotoPicker(this).getTempImageUri()).withAspectRatio(1.0F, 1.0F)
              .withMaxResultSize(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight())
              .withOptions(options)
              .start(this);
        }
    }
    // Runs after the switch for every result that was not cancelled; only the crop request code or
    // a crop error leads to any action.
    if (resultCode == RESULT_OK) {
      // cropped image returned
      if (requestCode == 69) {
        final Uri resultUri = UCrop.getOutput(data);
        if (resultUri != null) {
          String path = resultUri.getPath();
          if (!TextFormatter.isBlank(path)) {
            Uri uri = Uri.parse("file://" + path);
            if (uri != null) {
              ImagePipeline imagePipeline = Fresco.getImagePipeline();
              // Evicting the URI from Fresco's caches makes the view load the new file instead of
              // an image already cached under the same URI.
              imagePipeline.evictFromMemoryCache(uri);
              imagePipeline.evictFromDiskCache(uri);
              imagePipeline.evictFromCache(uri);
              avatarView.setImageURI(uri);
              // The decoded crop is compressed with argument 100 and held until the next save.
              imageBytes = ImageUtils.compressBitmap(BitmapFactory.decodeFile(uri.getPath()), 100);
            }
          }
        }
      }
    } else if (resultCode == UCrop.RESULT_ERROR) {
      // cropping failed
      UCrop.getError(data);
      ToastUtil.showResToast(R.string.cut_photo_error);
    }
  }

  /**
   * Routes row clicks by comparing the row's title with the label strings. It passes the row's
   * adapter position along so the opened screen can address its result to that row.
   */
  private View.OnClickListener itemClickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      UserListItem listItem = (UserListItem) v.getTag(R.id.icc_tag_user_item);
      if (listItem.title.equals(getString(R.string.board_user))) {
        Intent intent = new Intent();
        intent.setClass(CreateBoardActivity.this, CreateBoardUserActivity.class);
        intent.putExtra("intent_board_adapter_position", listItem.position);
        intent.putExtra("intent_board", CreateBoardActivity.this.board);
        // The current moderator map is passed along, null when none were picked.
        intent.putExtra("intent_board_user", (Serializable) moderators);
        startActivity(intent);
      } else if (listItem.title.equals(getString(R.string.board_desc))) {
        Intent intent = new Intent();
        intent.setClass(CreateBoardActivity.this, CreateBoardTextActivity.class);
        intent.putExtra("intent_toolbar_titile", listItem.title);
        intent.putExtra("intent_board_adapter_position", listItem.position);
        // An existing description is passed on for editing, but the placeholder text is not.
        if (!TextFormatter.isBlank(listItem.rightInfo) && !listItem.rightInfo.equals(
            getString(R.string.please_input))) {
          intent.putExtra("intent_board_text", listItem.rightInfo);
        }
        startActivity(intent);
      } else if (listItem.title.equals(getString(R.string.board_name))) {
        Intent intent = new Intent();
        intent.setClass(CreateBoardActivity.this, CreateBoardTextActivity.class);
        intent.putExtra("intent_toolbar_titile", listItem.title);
        intent.putExtra("intent_board_adapter_position", listItem.position);
        if (!listItem.rightInfo.equals(getString(R.string.please_input))) {
          intent.putExtra("intent_board_text", listItem.rightInfo);
        }
        startActivity(intent);
      } else if (listItem.title.equals(getString(R.string.board_position))) {
        Intent intent = new Intent();
        intent.setClass(CreateBoardActivity.this, CreateBoardPositionActivity.class);
        intent.putExtra("intent_board_adapter_position", listItem.position);
        // When creating, the row text is parsed as the 1-based position, so "1" becomes 1 and "4"
        // becomes 4. When editing, the board is passed instead.
        if (board == null) {
          if (listItem.rightInfo.equals("1")) {
            intent.putExtra("intent_board_position", 1);
          } else {
            intent.putExtra("intent_board_position", Integer.parseInt(listItem.rightInfo));
          }
        } else {
          intent.putExtra("intent_board", CreateBoardActivity.this.board);
        }
        startActivity(intent);
      }
    }
  };

  /**
   * Keeps the tapped avatar view so onActivityResult can show the cropped image in it. It then
   * opens a photo picker for one photo, with a camera option and four columns.
   */
  private View.OnClickListener avatarClickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      avatarView = (SimpleDraweeView) v.getTag(R.id.icc_tag_avatar);
      new PickPhotoView.Builder(CreateBoardActivity.this).setPickPhotoSize(1).setShowCamera(true).setSpanCount(4).setLightStatusBar(true).setStatusBarColor("#ffffff")
          .setToolbarColor("#ffffff").setToolbarIconColor("#000000").start();
    }
  };

  /**
   * Writes an editor's result into the field and row at the index in event.count. For example,
   * count 2 with name Cats sets boardName to Cats and the name row's text to Cats, and count 6
   * stores the picked position string. The row object is removed, re-inserted at the same index
   * and redrawn.
   */
  Subscriber<UserListEvent> boardEditListener = new Subscriber<UserListEvent>() {
    @Override public void onEvent(UserListEvent event) {
      int adapterCount = event.count;
      UserListItem item = (UserListItem) items.get(adapterCount);
      switch (adapterCount) {
        case 2:
          boardName = event.name;
          break;
        case 3:
          // "0" moderators shows the placeholder; any other count is shown as is. The map is
          // replaced whenever users were sent, so removing every picked user empties it too.
          if (event.name.equals("0")) {
            item.rightInfo = getString(R.string.please_input);
          } else {
            item.rightInfo = event.name;
          }
          if (event.users != null) {
            moderators = event.users;
          }
          break;
        case 4:
          boardDesc = event.name;
          break;
        case 6:
          position = event.name;
      }
      // Row 3 already got its text above, so only the other rows copy event.name directly.
      if (adapterCount != 3) {
        item.rightInfo = event.name;
      }
      items.remove(adapterCount);
      items.add(adapterCount, item);
      adapter.notifyItemChanged(adapterCount);
    }
  };
}
