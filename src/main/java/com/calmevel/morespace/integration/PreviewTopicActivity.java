/*
 * Shows one topic from a space the user may not belong to, and lets them join or enter that space.
 * On start the topic's header, body and footer rows are loaded, then replies are paged in as the
 * list scrolls, with a Footer row added while a page is pending. A bottom tab depends on login and
 * membership: logged-out users are sent to registration, members enter the space, members who left
 * rejoin without a dialog, and others join through a dialog with a nickname and an optional
 * cropped avatar. Entering or joining chains a roles request and a user-info request before
 * HomeActivity is started in a cleared task. Subscribers registered in onCreate and removed in
 * onDestroy react to login results and hide a placeholder fragment after a web page event.
 */
package com.calmevel.morespace.integration;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.adapter2.InformCommentDelegate;
import com.calmevel.morespace.adapter2.TopicDetailBodyDelegate;
import com.calmevel.morespace.adapter2.TopicDetailFooterDelegate;
import com.calmevel.morespace.adapter2.TopicDetailHeaderDelegate;
import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.adapter3.MoreTypeHelper;
import com.calmevel.morespace.adapter3.OnLoadMoreListener;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.controller.HomeActivity;
import com.calmevel.morespace.controller.PhotoPicker;
import com.calmevel.morespace.controller.SpaceController;
import com.calmevel.morespace.controller.UserController;
import com.calmevel.morespace.typeresolver.BaseClassResolver;
import com.calmevel.morespace.ui.fragment.home.PlaceholderFragment;
import com.calmevel.morespace.ui.fragment.home.TopicInfo;
import com.calmevel.morespace.ui.function.im.IMController;
import com.calmevel.morespace.ui.function.login.SpaceResult;
import com.calmevel.morespace.ui.function.web.WebPageEvent;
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
import com.calmevel.morespace.network.request.GetUserInfoRequest;
import com.calmevel.morespace.network.request.GetUserRolesRequest;
import com.calmevel.morespace.network.request.HubAddSpaceRequest;
import com.calmevel.morespace.network.request.HubIsJoinedSpaceRequest;
import com.calmevel.morespace.network.request.HubReplyRequest;
import com.calmevel.morespace.network.request.HubTopicDetailRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.HubIsJoinedSpaceResponse;
import com.calmevel.morespace.network.response.RepliesResponse;
import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.network.response.TopicDetailResponse;
import com.calmevel.morespace.network.response.UserRolesResponse;
import com.calmevel.morespace.network.response.model.Footer;
import com.calmevel.morespace.network.response.model.Replies;
import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.ui.function.login.UserRegisterActivity;
import com.calmevel.morespace.views.AddSpaceDialog;
import com.calmevel.morespace.views.MyTextView;
import com.calmevel.morespace.views.SoleToolbar;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PreviewTopicActivity extends BaseActivity {

    private SoleToolbar toolbar;

    private RecyclerView topicRecycler;

    private MoreAdapter topicAdapter;

    /**
     * Rows shown by the list: topic header, body and footer first, then reply pages, plus a Footer
     * row while a page loads. The same list object is handed to the adapter in onCreate.
     */
    private List<Object> items;

    /**
     * Last successful membership answer; null until a join check succeeds, after which the bottom
     * tab acts on it without asking again.
     */
    private HubIsJoinedSpaceResponse joinedSpaceInfo;

    private MyTextView bottomTabText;

    /**
     * Join dialog created once in onCreate and reused; addSpace reads its nickname input and
     * reports errors through it.
     */
    private AddSpaceDialog addSpaceDialog;

    private String topicId;

    /**
     * Space being previewed, read from the launching intent; every request here is built for it,
     * and it is handed on to SpaceController and HomeActivity.
     */
    private Space space;

    private PlaceholderFragment homeFragment;
    private View placeholderView;


    /**
     * Compressed bytes of the last cropped avatar; null until a crop succeeds, and while null
     * addSpace sends the username alone.
     */
    private byte[] avatarBytes;

    /**
     * Starts true so the first scroll may ask for a page; each successful replies response
     * replaces it with meta.more.
     */
    private boolean hasMore = true;

    /**
     * Cursor for paging: the id of the last reply received, sent as the after parameter. It stays
     * null until a non-empty page arrives, so the first request sends null.
     */
    private String lastReplyId;

    /**
     * Paging listener attached to the recycler; its loading flag keeps a second page request from
     * starting while one is pending.
     */
    OnLoadMoreListener scrollListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore(View view) {
            if (loading) {
                return;
            }

            loading = true;

            // A Footer is added only when the list already has rows and does not already end in
            // one. On an empty list loading is still set but no footer appears. The request itself
            // is made from onLoadFinished, not here.
            if (items.size() > 0 &&
                    !(items.get(items.size() - 1) instanceof Footer)) {
                Footer footer = new Footer();
                appendItems(footer);
                // Posting defers the refresh until the current scroll callback has returned, when
                // RecyclerView accepts adapter changes.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        topicAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public boolean canLoadMore() {
            // Turns false once a response reports meta.more false, which stops further pages;
            // error responses leave it unchanged.
            return hasMore;
        }

        @Override
        public void onLoadFinished(View view) {
            // Waits 500 ms before asking for the next page. The flag reopens when its response
            // arrives.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadReplies(lastReplyId);
                }
            }, 500);

        }
    };

    /**
     * Half a second after a WebPageEvent, removes the placeholder fragment and hides its
     * container. Posting to the main looper puts the fragment transaction on the UI thread,
     * whatever thread delivers the event.
     */
    private Subscriber<WebPageEvent> webEventListener = new Subscriber<WebPageEvent>() {
        @Override
        public void onEvent(WebPageEvent event) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skipped once the activity is finishing, so no transaction is committed on a
                    // screen being torn down.
                    if (!PreviewTopicActivity.this.isFinishing()) {
                        getSupportFragmentManager().beginTransaction().remove(homeFragment).commit();
                        placeholderView.setVisibility(View.GONE);
                    }
                }
            }, 500);
        }
    };

    /**
     * Adds one row or, for an ArrayList, each of its elements; any other object, including other
     * collection types, becomes a single row. The adapter is then refreshed through MoreTypeHelper
     * and a posted notifyDataSetChanged.
     */
    private void appendItems(Object newItem) {
        if (newItem instanceof ArrayList) {
            items.addAll((Collection<?>) newItem);
        } else {
            items.add(newItem);
        }
        MoreTypeHelper.notifyItems(topicAdapter, items);
        topicRecycler.post(new Runnable() {
            @Override
            public void run() {
                topicAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Requests one page of replies after the given id. The task id joins topic and cursor, for
     * example topic 42 with a null cursor gives replies42null.
     */
    private void loadReplies(String afterId) {
        HubReplyRequest request = new HubReplyRequest(space, topicId);
        request.addParams("after", afterId);
        request.addParams("count", "10");
        request.addParams("child_replies_size", "3");
        RequestLogic logic = new RequestLogic.Builder()
                .setTaskId("replies" + topicId + afterId)
                .setRequest(request)
                .setListener(new KoalaTaskListener<RepliesResponse>() {
                    @Override
                    protected void onResponse(RepliesResponse response) {
                        if (response.respCode == 0) {
                            // hasMore follows meta.more on every successful page, including an
                            // empty one.
                            hasMore = response.meta.more;
                            if (response.replies.size() > 0) {
                                // The last reply of this page becomes the after cursor for the
                                // next request.
                                lastReplyId = response.replies.get(response.replies.size() - 1).id;
                                for (Replies replies : response.replies) {
                                    // The resolver set in onCreate picks a delegate from a Replies
                                    // item's typeClass, so each reply is tagged before it is
                                    // appended.
                                    replies.setTypeClass("child_reply");
                                }
                                appendItems(response.replies);
                            }
                        } else {
                            ErrorMessages.handleError(response.respError.code);
                        }
                        // Runs after success and after an error code alike: the footer is removed
                        // and the loading flag reopens, otherwise no further page could start.
                        scrollListener.removeFooters(items);
                        scrollListener.loading = false;
                    }
                }).build();
        logic.execute();
    }

    /**
     * Asks whether the user belongs to the space and caches the answer. With refreshOnly false it
     * acts at once through enterOrAddSpace; with true it only updates the bottom label and then
     * loads the topic, which is how a logged-in user's first load begins. On an error code neither
     * the label nor the topic is loaded.
     */
    private void checkJoinedSpace(final boolean refreshOnly) {
        HubIsJoinedSpaceRequest request = new HubIsJoinedSpaceRequest(space);

        RequestLogic logic = new RequestLogic.Builder()
                .setRequest(request)
                .setTaskId("hub_is_joined")
                .setListener(new KoalaTaskListener<HubIsJoinedSpaceResponse>() {
                    @Override
                    protected void onResponse(HubIsJoinedSpaceResponse response) {
                        if (response.respCode == 0) {
                            joinedSpaceInfo = response;
                            if (!refreshOnly) {
                                enterOrAddSpace();
                            } else {
                                if (joinedSpaceInfo.joined) {
                                    bottomTabText.setText(R.string.preview_enter_space);
                                } else {
                                    bottomTabText.setText(R.string.add_space);
                                }
                                loadTopicDetail();
                            }
                        } else {
                            ErrorMessages.handleError(response.respError.code);
                        }
                    }
                }).build();
        logic.execute();
    }

    /**
     * Opens a single-photo picker with camera and four columns; the chosen path is expected back
     * in onActivityResult, which starts the crop.
     */
    private OnClickListener pickAvatarListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            com.werb.pickphotoview.PickPhotoView.Builder photoPicker =
                    new com.werb.pickphotoview.PickPhotoView.Builder(PreviewTopicActivity.this);
            photoPicker.setPickPhotoSize(1).setShowCamera(true).setSpanCount(4).setLightStatusBar(true).setStatusBarColor("#ffffff").setToolbarColor("#ffffff").setToolbarIconColor("#000000").start();
        }
    };

    private OnClickListener addSpaceListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            addSpace(false);
        }
    };

    /**
     * Joins the space. fromList true is used to rejoin a space the user left and sends no profile
     * fields. False reads the dialog and requires a nickname of 2 to 15 characters, so 1 or 16
     * characters show an error and no request is sent.
     */
    private void addSpace(final boolean fromList) {
        HubAddSpaceRequest request = new HubAddSpaceRequest(space);
        if (!fromList) {
            String userName = addSpaceDialog.getUserNameInput().getText().toString();
            if (userName.length() < 2 || userName.length() > 15) {
                addSpaceDialog.showUsernameError(getString(R.string.input_nickname_limit));
                return;
            }
            request.addParams("username", userName);
            // Only set after a successful crop; otherwise the join carries the username alone.
            if (avatarBytes != null) {
                request.addParams("avatar[file]", Base64.encodeToString(avatarBytes, Base64.DEFAULT));
                request.addParams("avatar[filename]", UUID.randomUUID().toString() + ".jpg");
            }
        }

        RequestLogic logic = new RequestLogic.Builder()
                .setTaskId("hub_add_space")
                .setRequest(request)
                .setListener(new KoalaTaskListener<SessionResponse>() {
                    @Override
                    protected void onResponse(SessionResponse response) {
                        // On success the dialog closes and, when a space is known, the same chain
                        // as enterOrAddSpace runs: set the space, load roles, load user info, open
                        // HomeActivity.
                        if (response.respCode == 0) {
                            addSpaceDialog.dismiss();
                            if (space != null) {
                                SpaceController.getInstance().setSpace(space);
                                loadUserRoles();
                            }
                        } else {
                            // Server errors are shown in the dialog's username error slot.
                            addSpaceDialog.showUsernameError(ErrorMessages
                                    .getErrorMessage(response.respError.code));
                        }
                    }
                }).build();

        logic.execute();
    }

    /**
     * Reacts to an enabled login result. With no token the tab asks for login again. With a token
     * it refreshes the membership label only; refreshJoinState does not reload the topic, so rows
     * already in the list are not appended twice.
     */
    private Subscriber<SpaceResult> loginListener = new Subscriber<SpaceResult>() {
        @Override
        public void onEvent(SpaceResult event) {
            if (event.enabled) {
                if (UserPreferences.getInstance().getToken() == null) {
                    bottomTabText.setText(R.string.login_or_register);
                } else {
                    bottomTabText.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshJoinState();
                        }
                    });
                }
            }
        }
    };

    /**
     * Setup order matters: the list exists before the adapter takes it, and the first request is
     * made last, after every view its callbacks touch has been found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_topic);

        MainApplication.addActivity(this);
        EventBus.getInstance().register(webEventListener);
        EventBus.getInstance().register(loginListener);

        // Copy-on-write, so appending while the list is being iterated elsewhere does not throw
        // ConcurrentModificationException.
        items = new CopyOnWriteArrayList<>();
        addSpaceDialog = new AddSpaceDialog(this, R.style.DialogStyle);
        // Space and topic id come from the launching intent, and the same keys are used when
        // handing off to HomeActivity.
        space = (Space) getIntent().getSerializableExtra("intent_space");
        topicId = getIntent().getStringExtra("intent_topic_id");
        String topicTitle = getIntent().getStringExtra("intent_toolbar_titile");
        toolbar = (SoleToolbar) findViewById(R.id.toolbar);
        if (!TextFormatter.isBlank(topicTitle)) {
            toolbar.setTitle(topicTitle);
        }
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPress();
            }
        });
        bottomTabText = (MyTextView) findViewById(R.id.integration_bottom_tab_tag);
        FrameLayout bottomEnterSpaceLayout = (FrameLayout)
                findViewById(R.id.widget_int_bottom_tab);
        // Logged-in taps act on the cached membership when present; otherwise they fetch it first
        // and act when it arrives.
        bottomEnterSpaceLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserPreferences.getInstance().getToken() != null) {
                    if (joinedSpaceInfo == null) {
                        checkJoinedSpace(false);
                    } else {
                        enterOrAddSpace();
                    }
                } else {
                    // Not logged in: save the pending intent and this activity, then open registration
                    Intent intent = new Intent();
                    intent.putExtra("intent_preview_space", space);
                    MainApplication.setCurrentIntent(intent);
                    MainApplication.setCurrentActivity(PreviewTopicActivity.this);
                    Intent userRegisterIntent = new Intent();
                    userRegisterIntent.setClass(PreviewTopicActivity.this, UserRegisterActivity.class);
                    PreviewTopicActivity.this.startActivity(userRegisterIntent);
                }
            }
        });

        // The dialog is prefilled from the stored session here and again each time it is shown.
        addSpaceDialog.getUserIcon().setImageURI(UserPreferences.getInstance()
                .getSession().avatar.url);
        addSpaceDialog.getUserNameInput().setText(UserPreferences.getInstance()
                .getSession().username);
        addSpaceDialog.setAvatarClickListener(pickAvatarListener);
        addSpaceDialog.setSureClickListener(addSpaceListener);

        topicRecycler = (RecyclerView) findViewById(R.id.topic_list);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        topicRecycler.setLayoutManager(mLayoutManager);
        topicRecycler.setItemAnimator(new DefaultItemAnimator());
        topicRecycler.addOnScrollListener(scrollListener);
        topicAdapter = new MoreAdapter();
        topicAdapter.setItems(items);
        topicAdapter.registerAll();
        topicAdapter.register(TopicDetailResponse.TopicHeader.class,
                new TopicDetailHeaderDelegate(true));
        topicAdapter.register(TopicDetailResponse.TopicBody.class,
                new TopicDetailBodyDelegate());
        TopicDetailFooterDelegate footerDelegate = 
                new TopicDetailFooterDelegate(this, null, false);
        topicAdapter.register(TopicDetailResponse.TopicFooter.class, footerDelegate);
        topicAdapter.register(Replies.ChildReply.class, new InformCommentDelegate(null));
        // TopicDetailResponse and Replies items are routed by their typeClass field, because one
        // response is cloned into header, body and footer rows that need different delegates. Any
        // other row, such as a Footer, is routed by its runtime class.
        topicAdapter.setResolver(new BaseClassResolver() {
            @Override
            public Class resolveClass(Object o) {
                if (o instanceof TopicDetailResponse) {
                    TopicDetailResponse res = (TopicDetailResponse) o;
                    return res.typeClass;
                } else if (o instanceof Replies) {
                    Replies res = (Replies) o;
                    return res.typeClass;
                }
                return o.getClass();
            }
        });
        topicRecycler.setAdapter(topicAdapter);

        // The placeholder fragment fills its container until a WebPageEvent removes it.
        placeholderView = findViewById(R.id.placeholader);
        homeFragment = (PlaceholderFragment) Fragment.instantiate(MainApplication.getInstance(),
                PlaceholderFragment.class.getName());
        getSupportFragmentManager().beginTransaction().replace(R.id.placeholader, homeFragment).commit();

        // Without a token the topic loads directly. With one, the join check runs first and loads
        // the topic only when it succeeds.
        if (UserPreferences.getInstance().getToken() == null) {
            bottomTabText.setText(R.string.login_or_register);
            loadTopicDetail();
        } else {
            checkJoinedSpace(true);
        }
    }

    /**
     * The back key and the toolbar arrow both clear the activity stored in MainApplication, which
     * the registration path sets, before closing.
     */
    private void handleBackPress() {
        MainApplication.setCurrentActivity(null);
        finish();
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    /**
     * Unregisters the two subscribers added in onCreate so the bus stops delivering to this
     * activity.
     */
    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(webEventListener);
        EventBus.getInstance().unregister(loginListener);
        super.onDestroy();
    }

    /**
     * Loads the topic unless topicId is blank. A successful response is cloned into header, body
     * and footer rows appended in that order. Topic details are then posted as a TopicInfo event,
     * and only after that is the first reply page requested with a null cursor, so replies follow
     * the footer.
     */
    private void loadTopicDetail() {
        if (!TextFormatter.isBlank(topicId)) {
            HubTopicDetailRequest request = new HubTopicDetailRequest(space, topicId);

            RequestLogic logic = new RequestLogic.Builder()
                    .setTaskId("topic " + topicId)
                    .setRequest(request)
                    .setListener(new KoalaTaskListener<TopicDetailResponse>() {
                        @Override
                        protected void onResponse(TopicDetailResponse response) {
                            if (response.respCode == 0) {
                                toolbar.setTitle(response.board.name);
                                TopicDetailResponse headerRes =
                                        TopicDetailResponse.clone(response, "header");
                                appendItems(headerRes);
                                TopicDetailResponse bodyRes =
                                        TopicDetailResponse.clone(response, "body");
                                appendItems(bodyRes);
                                TopicDetailResponse footerRes =
                                        TopicDetailResponse.clone(response, "footer");

                                appendItems(footerRes);

                                EventBus.getInstance().post(new TopicInfo(response.closed,
                                        response.favorited, response.board.id, response.user.id));
                                loadReplies(null);
                            } else if (response.respCode == 404) {
                                ToastUtil.showResToast(R.string.page_not_found);
                                finish();
                            } else {
                                ErrorMessages.handleError(response.respError.code);
                            }
                        }
                    }).build();
            logic.execute();
        }
    }

    /**
     * Refreshes the avatar and name from the current session before showing, since the values set
     * in onCreate may predate a login.
     */
    private void showAddSpaceDialog() {
        addSpaceDialog.getUserIcon().setImageURI(UserPreferences.getInstance()
                .getSession().avatar.url);
        addSpaceDialog.getUserNameInput().setText(UserPreferences.getInstance()
                .getSession().username);
        addSpaceDialog.show();
    }

    /**
     * Needs joinedSpaceInfo set. Joined and left rejoins through addSpace(true) with no dialog.
     * Joined and not left sets the space and starts the roles chain. Not joined opens the join
     * dialog.
     */
    private void enterOrAddSpace() {
        if (joinedSpaceInfo.joined) {
            if (joinedSpaceInfo.left) {
                addSpace(true);
            } else {
                if (space != null) {
                    SpaceController.getInstance().setSpace(space);
                    loadUserRoles();
                }
            }
        } else {
            showAddSpaceDialog();
        }
    }

    /**
     * Same membership request and task id as checkJoinedSpace, but it only updates joinedSpaceInfo
     * and the label and never loads the topic.
     */
    private void refreshJoinState() {
        HubIsJoinedSpaceRequest request = new HubIsJoinedSpaceRequest(space);
        RequestLogic logic = new RequestLogic.Builder()
                .setRequest(request)
                .setTaskId("hub_is_joined")
                .setListener(new KoalaTaskListener<HubIsJoinedSpaceResponse>() {
                    @Override
                    protected void onResponse(HubIsJoinedSpaceResponse response) {
                        if (response.respCode == 0) {
                            joinedSpaceInfo = response;
                            if (joinedSpaceInfo.joined) {
                                bottomTabText.setText(R.string.preview_enter_space);
                            } else {
                                bottomTabText.setText(R.string.add_space);
                            }
                        } else {
                            ErrorMessages.handleError(response.respError.code);
                        }
                    }
                }).build();

        logic.execute();
    }

    /**
     * Saves the roles and, when a token is present, continues to loadCurrentUserInfo. On an error
     * code the chain stops and HomeActivity is not opened.
     */
    private void loadUserRoles() {
        GetUserRolesRequest request = new GetUserRolesRequest();
        RequestLogic logic = new RequestLogic.Builder()
                .setTaskId("user_roles")
                .setRequest(request)
                .setListener(new KoalaTaskListener<UserRolesResponse>() {
                    @Override
                    protected void onResponse(UserRolesResponse response) {
                        if (response.respCode == 0) {
                            UserPreferences.getInstance().saveUserRoles(response);
                            if (UserPreferences.getInstance().getToken() != null) {
                                loadCurrentUserInfo();
                            }
                        } else {
                            ErrorMessages.handleError(response.respError.code);
                        }
                    }
                }).build();
        logic.execute();
    }

    /**
     * Last step of entering a space: updates the session, switches IM, then opens HomeActivity
     * with the topic id and space.
     */
    private void loadCurrentUserInfo() {
        GetUserInfoRequest request = new GetUserInfoRequest(true);
        RequestLogic logic = new RequestLogic.Builder()
                .setTaskId("GetCurrentUserInfo")
                .setRequest(request)
                .setListener(new KoalaTaskListener<SessionResponse>() {
                    @Override
                    protected void onResponse(SessionResponse response) {
                        if (response.respCode == 0) {
                            UserController.getInstance().updateSession(response);
                            IMController.getInstance().switchIM();

                            Intent intent = new Intent();
                            intent.setClass(PreviewTopicActivity.this, HomeActivity.class);
                            intent.putExtra("intent_topic_id", topicId);
                            intent.putExtra("intent_space", space);
                            // NEW_TASK with CLEAR_TASK clears the current task, so this preview
                            // and the screens below it are gone, and back does not return here.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP|
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            PreviewTopicActivity.this.startActivity(intent);
                        } else {
                            ErrorMessages.handleError(response.respError.code);
                        }
                    }
                }).build();
        logic.execute();
    }

    /**
     * Handles two results in turn: a picked image starts a square crop, and a finished crop
     * becomes the dialog avatar and avatarBytes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_CANCELED) {
            if (requestCode == 21793) {
                //从选取图片页面回来之后会执行这里
                List<String> result = (List<String>) data.
                        getSerializableExtra("intent_img_list_select");

                // pickAvatarListener allows one photo, so only the first path is used.
                String localPath = result.get(0);
                if (!TextFormatter.isBlank(localPath)) {
                    com.yalantis.ucrop.UCrop.Options options = new com.yalantis.ucrop.UCrop.Options();

                    options.setToolbarColor(this.getResources().getColor(R.color.bg));
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        options.setStatusBarColor(this.getResources().getColor(R.color.black));
                    } else {
                        options.setStatusBarColor(this.getResources().getColor(R.color.bg));
                    }
                    options.setToolbarWidgetColor(this.getResources().getColor(R.color.black));
                    options.setActiveWidgetColor(this.getResources().getColor(R.color.focus));

                    options.setHideBottomControls(true);

                    // Square crop, output limited to the screen size
                    com.yalantis.ucrop.UCrop.of(Uri.fromFile(new File(localPath)),
                            new PhotoPicker(this).getTempImageUri()).withAspectRatio(1.0F, 1.0F).
                            withMaxResultSize(ScreenUtils.getScreenWidth(),
                                    ScreenUtils.getScreenHeight()).withOptions(options).start(this);
                }
            }
        }
        // 69: crop finished
        if (resultCode == RESULT_OK && requestCode == 69) {
            final Uri resultUri = com.yalantis.ucrop.UCrop.getOutput(data);
            if (resultUri != null) {
                String pathString = resultUri.getPath();
                if (!TextFormatter.isBlank(pathString)) {
                    // Fresco caches by URI. Evicting from memory and disk first makes the dialog
                    // show the new crop even when an earlier crop wrote to the same path.
                    final Uri uri = Uri.parse("file://" + pathString);
                    if (uri != null) {
                        ImagePipeline imagePipeline = Fresco.getImagePipeline();
                        imagePipeline.evictFromMemoryCache(uri);
                        imagePipeline.evictFromDiskCache(uri);
                        imagePipeline.evictFromCache(uri);
                        addSpaceDialog.getUserIcon().setImageURI(uri);

                        // The file is decoded and compressed into avatarBytes, which addSpace
                        // sends as Base64 when the user confirms.
                        Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());
                        avatarBytes = ImageUtils.
                                compressBitmap(bitmap, 100);
                    }
                }
            }
        } else if (resultCode == com.yalantis.ucrop.UCrop.RESULT_ERROR) {
            // 96: crop failed
            com.yalantis.ucrop.UCrop.getError(data);
            ToastUtil.showResToast(R.string.cut_photo_error);
        }
    }
}
