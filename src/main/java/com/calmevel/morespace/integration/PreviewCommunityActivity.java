/*
 * Shows a read-only preview of a community space and lets the viewer log in, join it or enter it.
 * onCreate takes the Space from the intent and starts a chain of requests. fetchSpaceInfo replaces
 * the Space with the server copy, fetchWebmaster attaches the webmaster user, and, when a token is
 * stored, requestJoinStatus loads joinedInfo. Only then does bindSpaceViews wire the header,
 * toolbar, bottom tab and a paged list of recommended topics. The bottom tab sends the viewer to
 * registration, the join dialog or HomeActivity depending on the token and joinedInfo, and a login
 * event from the EventBus refreshes its label. The join dialog's avatar goes through a photo
 * picker and a square crop in onActivityResult, then is sent Base64-encoded with the join request.
 */
package com.calmevel.morespace.integration;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.adapter2.TopicItemDelegate;
import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.adapter3.MoreTypeHelper;
import com.calmevel.morespace.adapter3.OnLoadMoreListener;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.controller.HomeActivity;
import com.calmevel.morespace.controller.PhotoPicker;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.ImageUtils;
import com.calmevel.morespace.util.ScreenUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.HubAddSpaceRequest;
import com.calmevel.morespace.network.request.HubGetSpaceInfoRequest;
import com.calmevel.morespace.network.request.HubIsJoinedSpaceRequest;
import com.calmevel.morespace.network.request.HubPreviewTopicRequest;
import com.calmevel.morespace.network.request.WebmasterInfoRequest;
import com.calmevel.morespace.network.response.HubIsJoinedSpaceResponse;
import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.network.response.SpaceResponse;
import com.calmevel.morespace.network.response.TopicsResponse;
import com.calmevel.morespace.network.response.model.Footer;
import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.network.response.model.Topic;
import com.calmevel.morespace.ui.function.login.SpaceResult;
import com.calmevel.morespace.ui.function.login.UserRegisterActivity;
import com.calmevel.morespace.views.AddSpaceDialog;
import com.calmevel.morespace.views.AppBarStateListener;
import com.calmevel.morespace.views.BlurImageView;
import com.calmevel.morespace.views.MyTextView;
import com.calmevel.morespace.views.SoleToolbar;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.werb.pickphotoview.PickPhotoView;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PreviewCommunityActivity extends BaseActivity {

    /**
     * The space being previewed: first the intent's copy, then the server copy from
     * fetchSpaceInfo, which fetchWebmaster gives its webmaster before any view is bound.
     */
    private Space space;
    private FrameLayout placeHolder;
    private SoleToolbar toolbar;
    private MyTextView bottomTabLabel;
    private RelativeLayout headerLayout;
    /**
     * Backing list for topicAdapter, created in bindSpaceViews as a CopyOnWriteArrayList, so it is
     * null until the request chain binds the views. It holds Topic rows and, while a page loads, a
     * trailing Footer.
     */
    private List<Object> items;

    private SwipeRefreshLayout refreshLayout;
    private MoreAdapter topicAdapter;
    private AddSpaceDialog nicknameDialog;
    /**
     * JPEG-compressed bytes of the cropped avatar, set in onActivityResult; while null, the join
     * request carries no avatar.
     */
    private byte[] avatarBytes;
    /**
     * Next page to request. It starts at 1, rises only after a successful topic response, and goes
     * back to 1 on pull-to-refresh.
     */
    private int page = 1;
    /**
     * Copied from the server's meta.more flag; canLoadMore hands it to the scroll listener to
     * decide whether paging continues.
     */
    private boolean hasMore;
    /**
     * Join state of the current user, null until requestJoinStatus or refreshJoinLabel succeeds.
     * bindSpaceViews reads joined from it only when a token is stored.
     */
    private HubIsJoinedSpaceResponse joinedInfo;

    /**
     * Request code that onActivityResult compares against to recognise the photo picker's result.
     */
    private static final int REQUEST_SELECT_LOCAL_PHOTO = 21793;

    /**
     * Opens the topic preview for a tapped row. The Topic is read from the row view's tag under
     * R.id.icc_tag_topic, and its board name becomes the next screen's toolbar title.
     */
    private View.OnClickListener topicClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Topic topic = (Topic) v.getTag(R.id.icc_tag_topic);
            Intent intent = new Intent();
            intent.setClass(PreviewCommunityActivity.this, PreviewTopicActivity.class);
            intent.putExtra("intent_toolbar_titile", topic.board.name);
            intent.putExtra("intent_topic_id", topic.id);
            intent.putExtra("intent_space", space);
            startActivity(intent);
        }
    };

    /**
     * Scroll listener on the RecyclerView that drives paging: onLoadMore appends a loading footer,
     * canLoadMore gates paging on hasMore, and onLoadFinished requests the page held in the page
     * field.
     */
    OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {

        @Override
        public void onLoadMore(View view) {
            // The loading flag makes sure only one footer is added per load cycle. It is cleared
            // when the next page's response arrives.
            if (!loading) {
                loading = true;
                // A footer goes only behind existing rows, so an empty list (first load, or right
                // after a refresh clears it) gets none. The last-item check keeps a second footer
                // from stacking on the first.
                if (items.size() > 0) {
                    if (!(items.get(items.size() - 1) instanceof Footer)) {
                        Footer footer = new Footer();
                        appendItems(footer);
                        // Posting queues the notify on the view's message queue, so it runs after
                        // the current scroll callback returns.
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                topicAdapter.notifyDataSetChanged();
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
        public void onLoadFinished(final View view) {
            // The request is posted rather than issued inline. page is read only when the runnable
            // runs, so it picks up the increment made by the previous successful response.
            view.post(new Runnable() {
                @Override
                public void run() {
                    loadTopics(page);
                }
            });
        }
    };

    /**
     * Shows the header except when the app bar is fully collapsed. When collapsed, the header is
     * hidden with INVISIBLE, which keeps its layout space, and the space name moves into the
     * toolbar title; any intermediate state is handled like EXPANDED.
     */
    private AppBarStateListener appBarListener = new AppBarStateListener() {
        @Override
        public void onStateChanged(AppBarLayout appBarLayout, State state) {
            if (state == State.EXPANDED) {
                headerLayout.setVisibility(View.VISIBLE);
                toolbar.clearTitle();
            } else if (state == State.COLLAPSED) {
                headerLayout.setVisibility(View.INVISIBLE);
                toolbar.setTitle(space.name);
            } else {
                headerLayout.setVisibility(View.VISIBLE);
                toolbar.clearTitle();
            }
        }
    };

    /**
     * Opens a picker limited to one photo, with a camera option, four columns and white status and
     * tool bars. onActivityResult reads the chosen path from the returned intent.
     */
    private View.OnClickListener pickPhotoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new PickPhotoView.Builder(PreviewCommunityActivity.this)
                    .setPickPhotoSize(1)
                    .setShowCamera(true)
                    .setSpanCount(4)
                    .setLightStatusBar(true)
                    .setStatusBarColor("#ffffff")
                    .setToolbarColor("#ffffff")
                    .setToolbarIconColor("#000000")
                    .start();
        }
    };

    /**
     * Confirm button of the join dialog; it passes false, so the nickname is validated and sent
     * with the request.
     */
    private View.OnClickListener addSpaceListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            submitAddSpace(false);
        }
    };

    /**
     * Receives SpaceResult events from the EventBus; it is registered in onCreate and removed in
     * onDestroy. After a login, the label is refreshed through a join-status request; without a
     * token it keeps prompting to log in. Events with enabled false are ignored.
     */
    private Subscriber<SpaceResult> loginStateListener = new Subscriber<SpaceResult>() {
        @Override
        public void onEvent(SpaceResult event) {
            if (event.enabled) {
                if (UserPreferences.getInstance().getToken() == null) {
                    bottomTabLabel.setText(R.string.login_or_register);
                } else {
                    refreshJoinLabel();
                }
            }
        }
    };

    /**
     * Wires every view from the fetched space and starts the first topic load. It runs only after
     * fetchWebmaster, and with a stored token only after requestJoinStatus, so view.webmaster and
     * joinedInfo are already set when read here.
     */
    private void bindSpaceViews(Space view) {
        //header && image
        BlurImageView blurImageView = (BlurImageView) findViewById(R.id.preview_header_image);
        blurImageView.loadBlurredImage(view.icon.url);

        toolbar = (SoleToolbar) findViewById(R.id.toolbar);

        toolbar.setBackgroundTransparent();
        toolbar.setTitle(view.name);
        toolbar.setNavigationIcon(R.mipmap.ic_show_more);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBackPress();
            }
        });

        bottomTabLabel = (MyTextView) findViewById(R.id.integration_bottom_tab_tag);
        // The label takes one of three texts: login or register without a token, enter when
        // joinedInfo says joined, and add otherwise.
        if (UserPreferences.getInstance().getToken() == null) {
            bottomTabLabel.setText(R.string.login_or_register);
        } else {
            if (joinedInfo.joined) {
                bottomTabLabel.setText(R.string.preview_enter_space);
            } else {
                bottomTabLabel.setText(R.string.add_space);
            }
        }

        SimpleDraweeView spaceAvatar = (SimpleDraweeView) findViewById(R.id.preview_space_avatar);
        spaceAvatar.setImageURI(view.icon.url);
        MyTextView spaceName = (MyTextView) findViewById(R.id.preview_space_name);
        spaceName.setText(view.name);
        MyTextView spaceDesc = (MyTextView) findViewById(R.id.preview_space_desc);
        spaceDesc.setText(view.description);
        MyTextView spaceCreator = (MyTextView) findViewById(R.id.preview_space_user);
        spaceCreator.setText(view.webmaster.username);

        FrameLayout bottomTab = (FrameLayout) findViewById(R.id.widget_int_bottom_tab);
        bottomTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a token but no joinedInfo (for example, the user logged in after the views
                // were bound), the join status is fetched first. enterSpace then runs from
                // requestJoinStatus's callback.
                if (UserPreferences.getInstance().getToken() != null) {
                    if (joinedInfo == null) {
                        requestJoinStatus(false);
                    } else {
                        enterSpace();
                    }
                } else {
                    // Without a token, the space is stored as a pending intent and this activity
                    // as the current one in MainApplication before registration opens.
                    // handleBackPress clears the current activity again.
                    Intent intent = new Intent();
                    intent.putExtra("intent_preview_space", view);
                    MainApplication.setCurrentIntent(intent);
                    MainApplication.setCurrentActivity(PreviewCommunityActivity.this);

                    Intent regIntent = new Intent();
                    regIntent.setClass(PreviewCommunityActivity.this, UserRegisterActivity.class);
                    startActivity(regIntent);
                }
            }
        });

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar_layout);
        appBarLayout.addOnOffsetChangedListener(appBarListener);

        headerLayout = (RelativeLayout) findViewById(R.id.preview_header_layout);

        //topics
        items = new CopyOnWriteArrayList<>();
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.preview_refresh);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.black));

        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.preview_content);
        mRecyclerView.setHasFixedSize(true);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        topicAdapter = new MoreAdapter();
        topicAdapter.registerAll();
        topicAdapter.register(Topic.class, new TopicItemDelegate(topicClickListener));
        mRecyclerView.setAdapter(topicAdapter);

        topicAdapter.setItems(items);
        mRecyclerView.addOnScrollListener(loadMoreListener);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Pull-to-refresh drops all rows and restarts from page 1. hasMore is set true so paging
        // is allowed before the first response arrives.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                items.clear();
                page = 1;
                hasMore = true;
                loadTopics(page);
            }
        });

        // The spinner stays on until loadTopics' callback stops it, whether the response succeeds
        // or fails.
        refreshLayout.setRefreshing(true);
        loadTopics(page);

        //添加用户
        nicknameDialog.getUserIcon().setImageURI(UserPreferences.getInstance().getSession().avatar.url);
        // Prefills the join dialog from the stored session and attaches the avatar picker and
        // confirm listeners. showAddDialog refills the icon and name every time the dialog opens.
        nicknameDialog.getUserNameInput().setText(UserPreferences.getInstance().getSession().username);
        nicknameDialog.setAvatarClickListener(pickPhotoListener);
        nicknameDialog.setSureClickListener(addSpaceListener);
    }

    /**
     * Spreads an ArrayList into its elements and adds anything else, including other List types,
     * as a single row. MoreTypeHelper then notifies the adapter.
     */
    private void appendItems(Object item) {
        if (item instanceof ArrayList) {
            items.addAll((Collection) item);
        } else {
            items.add(item);
        }
        MoreTypeHelper.notifyItems(topicAdapter, items);
    }

    /**
     * Fetches whether the current user has joined the space and stores the result in joinedInfo.
     * bindViews true continues the startup chain into bindSpaceViews; false comes from a
     * bottom-tab tap and continues into enterSpace. On an error code, the chain stops after
     * ErrorMessages handles it.
     */
    private void requestJoinStatus(final boolean bindViews) {
        HubIsJoinedSpaceRequest request = new HubIsJoinedSpaceRequest(space);
        request.addParams("id", space.id);
        new RequestLogic.Builder()
                .setRequest(request)
                .setTaskId("hub_is_joined")
                .setListener(new KoalaTaskListener<HubIsJoinedSpaceResponse>() {
                    @Override
                    protected void onResponse(HubIsJoinedSpaceResponse response) {
                        if (response.respCode == 0) {
                            joinedInfo = response;
                            if (bindViews) {
                                bindSpaceViews(space);
                            } else {
                                enterSpace();
                            }
                        } else {
                            ErrorMessages.handleError(response.respError.code);
                        }
                    }
                })
                .build()
                .execute();
    }

    /**
     * Requests one page of ten recommended topics. The parameter shadows the page field, so the
     * field is updated through PreviewCommunityActivity.this.page.
     */
    private void loadTopics(int page) {
        HubPreviewTopicRequest request = new HubPreviewTopicRequest(space.identifier);
        request.addParams("type", "recommended");
        request.addParams("page", String.valueOf(page));
        request.addParams("per_page", "10");

        new RequestLogic.Builder()
                .setTaskId("hub_preview_recommended")
                .setRequest(request)
                .setListener(new KoalaTaskListener<TopicsResponse>() {
                    @Override
                    protected void onResponse(TopicsResponse response) {
                        if (response.respCode == 0) {
                            // Only success advances page, so after a failure the next load asks
                            // for the same page number again.
                            hasMore = response.meta.more;
                            PreviewCommunityActivity.this.page++;
                            appendItems(response.topics);
                        } else {
                            ErrorMessages.handleError(response.respError.code);
                        }
                        // These steps run on success and failure alike, so the footer is removed,
                        // the loading flag reopened and the spinner stopped even when the request
                        // fails.
                        loadMoreListener.removeFooters(items);
                        loadMoreListener.loading = false;
                        topicAdapter.notifyDataSetChanged();
                        refreshLayout.setRefreshing(false);
                        // page equals 2 right after the first page succeeds (1 becomes 2), so the
                        // touch-blocking placeholder is hidden 300 ms later. A failed first page
                        // leaves it shown. After a refresh this branch runs again while the
                        // placeholder is already gone.
                        if (PreviewCommunityActivity.this.page == 2) {
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    placeHolder.setVisibility(View.GONE);
                                }
                            }, 300);
                        }
                    }
                })
                .build()
                .execute();
    }

    /**
     * Joins the space. With ignoreNick false, the dialog's nickname must be 2 to 15 characters
     * inclusive: "a" shows the limit error and sends nothing, while "ab" passes. ignoreNick true,
     * used by enterSpace for a user who left, sends the request without username or avatar.
     */
    private void submitAddSpace(boolean ignoreNick) {
        HubAddSpaceRequest request = new HubAddSpaceRequest(space);
        if (!ignoreNick) {
            String nick = nicknameDialog.getUserNameInput().getText().toString();
            if (nick.length() < 2 || nick.length() > 15) {
                nicknameDialog.showUsernameError(getString(R.string.input_nickname_limit));
                return;
            } else {
                request.addParams("username", nick);
                if (avatarBytes != null) {
                    // Base64.DEFAULT inserts line breaks into the encoded avatar. The file name is
                    // a random UUID string followed by .jpg.
                    request.addParams("avatar[file]", Base64.encodeToString(avatarBytes, Base64.DEFAULT));
                    request.addParams("avatar[filename]", UUID.randomUUID().toString() + ".jpg");
                }
            }
        }
        new RequestLogic.Builder()
                .setTaskId("hub_add_space")
                .setRequest(request)
                .setListener(new KoalaTaskListener<SessionResponse>() {
                    @Override
                    protected void onResponse(SessionResponse response) {
                        // On success, HomeActivity starts as the root of a fresh task, because
                        // NEW_TASK with CLEAR_TASK removes every activity in the existing task,
                        // this one included. On failure, the error text appears under the dialog's
                        // nickname field.
                        if (response.respCode == 0) {
                            nicknameDialog.dismiss();
                            Intent intent = new Intent();
                            intent.setClass(PreviewCommunityActivity.this, HomeActivity.class);
                            intent.putExtra("intent_space", space);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            nicknameDialog.showUsernameError(ErrorMessages.getErrorMessage(response.respError.code));
                        }
                    }
                })
                .build()
                .execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker or crop returns here, so data is read only for other result codes.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        // Picker result: the first selected path is cropped to a square no larger than the screen,
        // written to PhotoPicker's temp image URI. The crop screen's status bar is black below API
        // 23 and the bg colour from API 23 on.
        if (requestCode == REQUEST_SELECT_LOCAL_PHOTO) {
            List<String> photosdir = (List<String>) data.getSerializableExtra("intent_img_list_select");
            String avatar = photosdir.get(0);
            if (!TextFormatter.isBlank(avatar)) {
                UCrop.Options options = new UCrop.Options();
                options.setToolbarColor(getResources().getColor(R.color.bg));
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    options.setStatusBarColor(getResources().getColor(R.color.black));
                } else {
                    options.setStatusBarColor(getResources().getColor(R.color.bg));
                }
                options.setToolbarWidgetColor(getResources().getColor(R.color.black));
                options.setActiveWidgetColor(getResources().getColor(R.color.focus));
                options.setHideBottomControls(true);
                UCrop
                        .of(Uri.fromFile(new File(avatar)), new PhotoPicker(this).getTempImageUri())
                        .withAspectRatio(1f, 1f)
                        .withMaxResultSize(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight())
                        .withOptions(options)
                        .start(this);
            }
        }

        // crop result
        if (resultCode == RESULT_OK && requestCode == 69) {
            // Crop result: the output path is rebuilt as a file URI, shown in the dialog and
            // compressed into avatarBytes.
            Uri target = UCrop.getOutput(data);
            if (target != null) {
                String avatarPath = target.getPath();
                if (!TextFormatter.isBlank(avatarPath)) {
                    Uri avatarUri = Uri.parse("file://" + avatarPath);
                    //clear cache
                    if (avatarUri != null) {
                        // Fresco caches images by URI. Evicting the memory and disk entries makes
                        // the dialog's image view load the new file instead of an earlier image
                        // cached under the same URI.
                        ImagePipeline imagePipeline = Fresco.getImagePipeline();
                        imagePipeline.evictFromMemoryCache(avatarUri);
                        imagePipeline.evictFromDiskCache(avatarUri);
                        imagePipeline.evictFromCache(avatarUri);
                        nicknameDialog.getUserIcon().setImageURI(avatarUri);
                        // submitAddSpace sends these bytes with the next join request that
                        // validates the nickname.
                        avatarBytes = ImageUtils.compressBitmap(BitmapFactory.decodeFile(avatarUri.getPath()), 100);
                    }

                }
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            // crop error
            UCrop.getError(data);
            // This branch tests only the result code, so a crop error shows the toast regardless
            // of the request code.
            ToastUtil.showResToast(R.string.cut_photo_error);
        }
    }

    /**
     * Shared by the toolbar's navigation button and the system back key. Clearing
     * MainApplication's current activity undoes what the bottom tab set before opening
     * registration.
     */
    private void handleBackPress() {
        MainApplication.setCurrentActivity(null);
        finish();
    }

    /**
     * First request of the startup chain. On success, the space is replaced by the response's
     * clone and fetchWebmaster follows. On an error, nothing is bound and the placeholder stays
     * up.
     */
    private void fetchSpaceInfo() {
        HubGetSpaceInfoRequest request = new HubGetSpaceInfoRequest(space.identifier);
        request.addParams("identifier", space.identifier);

        new RequestLogic.Builder()
                .setRequest(request)
                .setTaskId("hub_space_info")
                .setListener(new KoalaTaskListener<SpaceResponse>() {
                    @Override
                    protected void onResponse(SpaceResponse response) {
                        if (response.respCode == 0) {
                            space = response.clone();
                            fetchWebmaster();
                        } else {
                            ErrorMessages.handleError(response.respError.code);
                        }
                    }
                })
                .build()
                .execute();
    }

    /**
     * Second step of the chain: attaches the webmaster user, whose username bindSpaceViews shows
     * as the creator. Without a token, the views are bound at once; with one, the join status is
     * fetched first.
     */
    private void fetchWebmaster() {
        WebmasterInfoRequest request = new WebmasterInfoRequest(space);
        new RequestLogic.Builder()
                .setTaskId("hub_space_webmaster")
                .setRequest(request)
                .setListener(new KoalaTaskListener<SessionResponse>() {
                    @Override
                    protected void onResponse(SessionResponse response) {
                        if (response.respCode == 0) {
                            space.webmaster = response.cloneUser();
                            if (UserPreferences.getInstance().getToken() == null) {
                                bindSpaceViews(space);
                            } else {
                                requestJoinStatus(true);
                            }
                        } else {
                            ErrorMessages.handleError(response.respError.code);
                        }
                    }
                })
                .build()
                .execute();
    }

    /**
     * Refills the dialog from the session before showing it, so a nickname typed during an earlier
     * showing is replaced.
     */
    private void showAddDialog() {
        nicknameDialog.getUserIcon().setImageURI(UserPreferences.getInstance().getSession().avatar.url);
        nicknameDialog.getUserNameInput().setText(UserPreferences.getInstance().getSession().username);
        nicknameDialog.show();
    }

    /**
     * Requires joinedInfo and has three cases. Joined and not left opens HomeActivity as a fresh
     * task; joined but left rejoins with submitAddSpace(true), which skips the nickname check; not
     * joined opens the nickname dialog.
     */
    private void enterSpace() {
        if (joinedInfo.joined) {
            if (joinedInfo.left) {
                submitAddSpace(true);
            } else {
                Intent intent = new Intent();
                intent.setClass(PreviewCommunityActivity.this, HomeActivity.class);
                intent.putExtra("intent_space", space);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        } else {
            showAddDialog();
        }
    }

    /**
     * Like requestJoinStatus, but it only updates joinedInfo and the bottom label and never
     * navigates. It is called after a login event.
     */
    private void refreshJoinLabel() {
        HubIsJoinedSpaceRequest request = new HubIsJoinedSpaceRequest(space);
        new RequestLogic.Builder()
                .setRequest(request)
                .setTaskId("hub_is_joined")
                .setListener(new KoalaTaskListener<HubIsJoinedSpaceResponse>() {
                    @Override
                    protected void onResponse(HubIsJoinedSpaceResponse response) {
                        if (response.respCode == 0) {
                            joinedInfo = response;

                            if (joinedInfo.joined) {
                                bottomTabLabel.setText(R.string.preview_enter_space);
                            } else {
                                bottomTabLabel.setText(R.string.add_space);
                            }

                        } else {
                            ErrorMessages.handleError(response.respError.code);
                        }
                    }
                })
                .build()
                .execute();
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this comes first.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        MainApplication.addActivity(PreviewCommunityActivity.this);
        setContentView(R.layout.activity_preview_community);

        placeHolder = (FrameLayout) findViewById(R.id.place_holder);
        // The empty click listener makes the placeholder consume taps, so the views beneath it
        // can't be clicked until loadTopics hides it.
        placeHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // From KitKat on, translucent bars are turned off and content is laid out behind the
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = this.getWindow();
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            View decorView = window.getDecorView();
            int option = android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(option);
        }

        // The intent's Space must carry an identifier, because fetchSpaceInfo uses it to load the
        // full record.
        space = (Space) getIntent().getSerializableExtra("intent_preview_space");
        nicknameDialog = new AddSpaceDialog(this, R.style.DialogStyle);
        fetchSpaceInfo();

        // Paired with the unregister in onDestroy, so the subscriber lives only as long as this
        // activity.
        EventBus.getInstance().register(loginStateListener);
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(loginStateListener);
        super.onDestroy();
    }
}
