/*
 * Screen for writing a board topic in one of three modes: a new topic, a resumed draft or an edit
 * of an existing topic. The mode comes from the intent extras read in onCreate, while the typed
 * content lives in a hosted TopicPublishFragment. A PublishStateEvent subscriber enables or
 * disables the commit button. Commit either opens TopicBoardSelectActivity or uploads the chosen
 * images and sends an UpdateTopicRequest. Back collects a Draft and offers to save it in
 * DraftDatabase. The subscriber is registered in onCreate and unregistered in onDestroy.
 */
package com.calmevel.morespace.ui.function.publishtopic;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.database.Draft;
import com.calmevel.morespace.database.DraftDatabase;
import com.calmevel.morespace.database.TopicReadDatabase;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.ExecuteHelper;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.UpdateTopicRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.STSResponse;
import com.calmevel.morespace.network.response.TopicDetailResponse;
import com.calmevel.morespace.ui.fragment.me.MeEvent;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.FileUtils;
import com.calmevel.morespace.util.OssTransfer;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.views.LoadingDialog;
import com.calmevel.morespace.views.MyTextView;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * 发帖
 */

public class PublishBoardContentActivity extends BaseActivity {

    private ImageView commitIcon;

    private Draft draft;

    /**
     * When true, the draft field is read without a null check in onCreate, handleCommit,
     * submitTopic, the save dialog and collectDraft, so the intent must also carry "intent_draft".
     */
    private boolean isDraftStatus;

    private TopicDetailResponse editTopic;

    private TopicPublishFragment contentFragment;

    private LoadingDialog loadingDialog;

    /**
     * Set only by focusListener; it decides whether the commit button publishes or merely checks
     * the title length.
     */
    private boolean isFocused;

    private String boardName;

    private String boardId;

    /**
     * Tints the commit icon to show whether publishing is allowed and keeps isFocused in step with
     * that tint.
     */
    private Subscriber<PublishStateEvent> focusListener = new Subscriber<PublishStateEvent>() {
        @Override
        public void onEvent(PublishStateEvent event) {
            if (event.enabled) {
                commitIcon.setColorFilter(getResources().getColor(R.color.focus));
                isFocused = true;
            } else {
                commitIcon.setColorFilter(getResources().getColor(R.color.gray));
                isFocused = false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.addActivity(this);
        EventBus.getInstance().register(focusListener);
        // Called before any later code reads the topic STS credentials from UserPreferences in
        // buildTopicDetail or uploads files.
        OssTransfer.refreshTopicTokenAsync();
        isFocused = false;
        loadingDialog = new LoadingDialog(this);
        draft = (Draft) getIntent().getSerializableExtra("intent_draft");
        isDraftStatus = getIntent().getBooleanExtra("intent_draft_status", false);
        editTopic = (TopicDetailResponse) getIntent().getSerializableExtra("intent_topic_edit");
        //如果是修改帖子
        if (editTopic != null) {
            // For an edit, the board comes from the topic itself and takes precedence over any
            // draft or board extras.
            boardId = editTopic.board.id;
            boardName = editTopic.board.name;
        } else {
            if (draft != null) {
                // A draft keeps the board id in title and the board name in channelId, the same
                // layout collectDraft writes.
                boardId = draft.title;
                boardName = draft.channelId;
            } else {
                boardId = getIntent().getStringExtra("intent_board_id");
                boardName = getIntent().getStringExtra("intent_toolbar_titile");
            }
        }
        setContentView(R.layout.activity_board_post);
        // The fragment is created with the application context and added under its class name as
        // the tag.
        contentFragment = (TopicPublishFragment) android.support.v4.app.Fragment.instantiate(MainApplication.getInstance(),
                TopicPublishFragment.class.getName());
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, contentFragment,
                TopicPublishFragment.class.getName()).show(contentFragment).commit();

        ImageButton videoSelect = (ImageButton) findViewById(R.id.activity_publish_topic_select_video);
        videoSelect.setOnClickListener(selectVideoListener);

        findViewById(R.id.toolbar_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPress();
            }
        });
        findViewById(R.id.toolbar_commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While not focused, a title shorter than 4 characters shows a toast; any other
                // case does nothing on tap.
                if (isFocused) {
                    handleCommit();
                } else {
                    if(contentFragment.getTitle().length() < 4) {
                        ToastUtil.showResToast(R.string.input_text_less);
                    }
                }
            }
        });

        findViewById(R.id.activity_publish_topic_select_photo).setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the photo picker with a limit of 9 photos, 4 per row, a camera entry and
                // white bars.
                new com.werb.pickphotoview.PickPhotoView.Builder(PublishBoardContentActivity.this).setPickPhotoSize(9).setShowCamera(true).setSpanCount(4).setLightStatusBar(true)
                        .setStatusBarColor("#ffffff").setToolbarColor("#ffffff").setToolbarIconColor("#000000").start();
            }
        });
        commitIcon = (ImageView) findViewById(R.id.toolbar_commit_icon);
        // A new topic, or a draft with no board, shows the next icon and goes to board selection
        // on commit. Edits and drafts with a board show the check icon.
        if (!isDraftStatus && editTopic == null) {
            commitIcon.setBackgroundDrawable(getResources().getDrawable(R.mipmap.icon_next));
        } else if (isDraftStatus && TextFormatter.isBlank(draft.title)) {
            commitIcon.setBackgroundDrawable(getResources().getDrawable(R.mipmap.icon_next));
            // Returning here leaves the board title label hidden for a draft that has no board id.
            return;
        } else {
            commitIcon.setBackgroundDrawable(getResources().getDrawable(R.mipmap.icon_check));
        }
        MyTextView myTextView = (MyTextView) findViewById(R.id.toolbar_board_title);
        // The board name label stays hidden unless a non-blank name was found.
        if (!TextFormatter.isBlank(boardName)) {
            myTextView.setVisibility(View.VISIBLE);
            myTextView.setText(boardName);
        }
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    /**
     * The parameter is the freshly collected draft; the field of the same name is the draft this
     * screen was opened with.
     */
    private void showDraftDialog(final Draft draft) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.draft_not_save)
                .setMessage(R.string.ask_save_draft)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (isDraftStatus) {
                            // Reusing the opened draft's id makes updateDraft overwrite that
                            // stored row instead of adding a new one.
                            draft.draftId = PublishBoardContentActivity.this.draft.draftId;
                            DraftDatabase.updateDraft(draft);
                            EventBus.getInstance().post(new MeEvent());
                        } else {
                            List<Draft> drafts = DraftDatabase.getDrafts();
                            // For an unsaved edit, content holds the topic id, so backing out of
                            // an edit of topic 42 twice leaves one draft with content "42". That
                            // happens because the older matching draft is deleted first. A new
                            // topic has null content and is always saved as a new row.
                            if (draft.content != null) {
                                for (Draft d : drafts) {
                                    if (draft.content.equals(d.content)) {
                                        DraftDatabase.deleteDraft(d.draftId);
                                        DraftDatabase.saveDraft(draft);
                                        // This early finish skips the "saved" toast and the
                                        // explicit dialog dismiss.
                                        PublishBoardContentActivity.this.finish();
                                        return;
                                    }
                                }
                            }
                            DraftDatabase.saveDraft(draft);
                        }
                        ToastUtil.showResToast(R.string.save_draft);
                        dialog.dismiss();
                        PublishBoardContentActivity.this.finish();
                    }
                })
                .setNegativeButton(R.string.un_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        PublishBoardContentActivity.this.finish();
                    }
                })
                .show();
    }

    /**
     * 发布帖子
     */
    private void submitTopic(final TopicDetailResponse topicDetailResponse) {
        // Builds an update request, posts it under the task id "update_post" and handles the reply
        // on success or failure.
        UpdateTopicRequest request;
        if (editTopic != null) {
            request = new UpdateTopicRequest(editTopic.id);
        } else {
            // Reached only in draft status for a draft of an edit, where content holds the topic
            // id written by collectDraft.
            request = new UpdateTopicRequest(draft.content);
        }
        request.addParams("title", topicDetailResponse.title);
        request.addParams("body", topicDetailResponse.body);
        request.addParams("attachment_url", topicDetailResponse
                .attachment_url);
        request.addParams("attachment_type",
                topicDetailResponse.attachment_type);
        new RequestLogic.Builder()
                .setRequest(request)
                .setTaskId("update_post")
                .setListener(new KoalaTaskListener<TopicDetailResponse>() {
                    protected void onTopicResponse(TopicDetailResponse response) {
                        // A respCode of 0 means success; any other value dismisses the dialog and
                        // passes the error code to ErrorMessages.
                        if (response.respCode == 0) {
                            loadingDialog.dismiss();
                            // The topic is recorded as read using a copy from cloneTopic.
                            TopicReadDatabase.markTopicRead(response.cloneTopic());
                            if (editTopic != null) {
                                EventBus.getInstance().post(new TopicPostEvent(response));
                                ToastUtil.showResToast(R.string.update_success);
                            } else {
                                // Publishing a draft removes it from the database and posts
                                // MeEvent.
                                DraftDatabase.deleteDraft(draft.draftId);
                                EventBus.getInstance().post(new MeEvent());
                                ToastUtil.showResToast(R.string.publish_success);
                            }
                            PublishBoardContentActivity.this.finish();
                        } else {
                            loadingDialog.dismiss();
                            ErrorMessages.handleError(response.respError.code);
                        }
                    }

                    @Override
                    protected void onResponse(TopicDetailResponse baseResponse) {
                        onTopicResponse(baseResponse);
                    }
                })
                .build()
                .execute();
    }

    private void handleBackPress() {
        Draft draft = collectDraft();
        if (draft != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context
                    .INPUT_METHOD_SERVICE);
            // The keyboard is hidden before the save dialog appears.
            im.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(),
                    InputMethodManager.RESULT_UNCHANGED_SHOWN);
            showDraftDialog(draft);
        } else {
            // Nothing worth saving, so the screen closes without asking.
            PublishBoardContentActivity.this.finish();
        }
    }

    private void handleCommit() {
        // Drafts of an edited topic, and edits, publish here; everything else, a draft of a new
        // topic too (it has no topic id in content), must pick a board first.
        if (isDraftStatus || editTopic != null) {
            if (isDraftStatus) {
                // A draft with a blank board id or blank content (no topic id) goes to board
                // selection instead of publishing.
                if (TextFormatter.isBlank(draft.title) || TextFormatter.isBlank(draft.content)) {
                    openBoardSelect(true);
                    return;
                }
            }
            uploadImagesAndPublish();
        } else {
            openBoardSelect(false);
        }
    }

    /**
     * Passes the image paths and a built topic to TopicBoardSelectActivity. With isChoose true it
     * also passes the opened draft's id under "intent_draft".
     */
    private void openBoardSelect(boolean isChoose) {
        // Empty content stops here with a toast and nothing is started.
        if (!contentFragment.hasContent()) {
            ToastUtil.showResToast(R.string.topic_detail_null);
            return;
        }
        Intent intent = new Intent();
        intent.setClass(this, TopicBoardSelectActivity.class);
        intent.putExtra("intent_publish_image", (Serializable) contentFragment.getImagePaths
                ());
        intent.putExtra("intent_publish_data", buildTopicDetail());
        if (isChoose) {
            intent.putExtra("intent_draft", draft.draftId);
        }
        startActivity(intent);
    }

    /**
     * Builds the topic sent to the server from the fragment: the title, the body as HTML made with
     * the current STS credentials, and an attachment taken from the first image tag.
     */
    private TopicDetailResponse buildTopicDetail() {
        STSResponse STSResponse = UserPreferences.getInstance().getTopicSts();
        TopicDetailResponse target = new TopicDetailResponse();
        target.title = contentFragment.getTitle();
        target.body = contentFragment.buildHtml(STSResponse);
        String firstImageTag = contentFragment.getFirstImageTag();
        if (firstImageTag != null) {
            // The tag is split at its first colon, so "image:topic/a.jpg" gives attachment_type
            // "image" and path "topic/a.jpg". A path starting with "https" is kept as it is; any
            // other path becomes an OSS URL built from the STS credentials.
            int indexColon = firstImageTag.indexOf(':');
            target.attachment_type = firstImageTag.substring(0, indexColon);
            String url = firstImageTag.substring(indexColon + 1);
            url = url.startsWith("https") ? url : FileUtils.buildOssUrl(UserPreferences.getInstance
                    ().getTopicSts(), url);
            target.attachment_url = url;
        }
        return target;
    }

    /**
     * Uploads every image path from the fragment and then submits the topic; with no images it
     * submits at once and the loading dialog never appears.
     */
    private void uploadImagesAndPublish() {
        if (!contentFragment.hasContent()) {
            ToastUtil.showResToast(R.string.topic_detail_null);
            return;
        }
        final List<String> imagePaths = contentFragment.getImagePaths();
        if (imagePaths.size() == 0) {
            submitTopic(buildTopicDetail());
            return;
        }
        loadingDialog.show();
        ExecuteHelper.getLogicHelper().executeOnBackground(new Runnable() {
            @Override
            public void run() {
                // Uploads run one after another on a background thread. A failure dismisses
                // the dialog and stops the uploads; the topic is then not submitted.
                final boolean[] failed = {false};
                // The flag is checked right after each call, so a failure stops the loop only if
                // onFailure runs before uploadFileSync returns.
                for (final String path : imagePaths) {
                    OssTransfer.uploadFileSync("topic", path, new OssTransfer
                            .TransferCallback() {

                        @Override
                        public void onFailure() {
                            failed[0] = true;
                            loadingDialog.dismiss();
                            ToastUtil.showResToast(R.string.error_unknown);
                        }
                    });
                    if (failed[0]) {
                        return;
                    }
                }
                // The topic is built and the request is sent from this background thread after all
                // uploads finish.
                submitTopic(buildTopicDetail());
            }
        });
    }

    /**
     * Returns the fragment's draft with the board id, board name and topic link filled in, or null
     * when there is neither a board nor content to keep.
     */
    private Draft collectDraft() {
        Draft draft = contentFragment.buildDraft();
        draft.title = boardId;
        draft.channelId = boardName;
        if (isDraftStatus) {
            // A resumed draft keeps its old content value, while an edit stores the topic id;
            // submitTopic and handleCommit later read this back as the topic id.
            draft.content = this.draft.content;
        } else if (editTopic != null) {
            draft.content = editTopic.id;
        }

        // spaceId is filled by the fragment's buildDraft, not here; a draft is dropped only when
        // it has no spaceId and the fragment reports no content.
        boolean blankBoard = TextFormatter.isBlank(draft.spaceId);
        boolean blankContent = !contentFragment.hasContent();
        if (blankBoard && blankContent) {
            return null;
        }
        return draft;
    }

    View.OnClickListener selectVideoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showInsertVideoDialog();
        }
    };

    /**
     * 视频地址
     */
    private void showInsertVideoDialog() {
        // The dialog layout is inflated with this activity's layout_insert_video view as its root.
        View view = getLayoutInflater().inflate(R.layout.dialog_insert_video, (ViewGroup) findViewById(R.id
                .layout_insert_video));
        final EditText videoUrlEdit = (EditText) view.findViewById(R.id.et_video_url);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton(R.string.sure, null)
                .setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
        // The positive button is looked up only after show(), because AlertDialog creates its
        // buttons then. Setting the listener this way keeps the dialog open until the code
        // dismisses it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String videoUrl = videoUrlEdit.getText().toString();
                // The entered URL goes to the fragment as it is, even when it is empty.
                contentFragment.onImageUploaded(videoUrl);
                dialog.dismiss();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        // Only the result with request code 21793 is handled; its data carries the picked file
        // paths under "intent_img_list_select".
        if (requestCode == 21793) {
            loadingDialog.show();
            final List<String> imagePaths = (List<String>) data.getSerializableExtra(
                    "intent_img_list_select");
            // Compression runs on a new thread. Each picked image is written as a new uniquely
            // named file in the topic image folder and then inserted into the fragment in the
            // order picked.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (String origin : imagePaths) {
                        File topicImageFile = new File(FileUtils.getTopicImageDir(), FileUtils
                                .buildUniqueName());
                        //压缩小于300kb,长宽改成800
                        FileUtils.compressImage(new File(origin), topicImageFile, 800, 800, 300 *
                                1024);
                        contentFragment.insertImage(topicImageFile.getPath());
                    }
                    // The dialog is dismissed through the main looper after every image has been
                    // processed.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so the finished screen no longer receives
        // PublishStateEvent.
        EventBus.getInstance().unregister(focusListener);
    }
}
