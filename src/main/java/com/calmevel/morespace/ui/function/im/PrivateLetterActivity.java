/*
 * Runs a one-to-one private message screen. onCreate builds the channel from the partner's id in
 * the intent, stores a conversation record if none exists, builds the views and the voice
 * recorder, and subscribes to resend and hide-keyboard events until onDestroy. Text, photos,
 * recorded video and hold-to-record audio all end in a SendPLRequest. Each outgoing message is
 * first shown in PrivateLetterFragment under a unique id of channel plus current millis. The
 * server's reply, or a failure, is then posted back as a MessageUpdateEvent. Leaving through back
 * marks the conversation read locally and on the server.
 */
package com.calmevel.morespace.ui.function.im;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.dreamtobe.kpswitch.widget.KPSwitchPanelLinearLayout;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.database.ConversationDatabase;
import com.calmevel.morespace.database.MessageDatabase;
import com.calmevel.morespace.ui.fragment.message.MessageBusTarget;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.FileUtils;
import com.calmevel.morespace.util.OssTransfer;
import com.calmevel.morespace.util.SystemInfoUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.util.media.AudioRecorder;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.ExecuteHelper;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.MessageReadRequest;
import com.calmevel.morespace.network.request.SendPLRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.GeneralResponse;
import com.calmevel.morespace.network.response.SendPLResponse;
import com.calmevel.morespace.network.response.model.Conversation;
import com.calmevel.morespace.network.response.model.ConversationMessage;
import com.calmevel.morespace.network.response.model.MessageAttachment;
import com.calmevel.morespace.network.response.model.MetaData;
import com.calmevel.morespace.network.response.model.User;
import com.calmevel.morespace.views.MyButton;
import com.calmevel.morespace.views.MyTextView;
import com.calmevel.morespace.views.SoleToolbar;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

/**
 * user and channel are set in onCreate before any view is built, and every send path reads channel
 * to build its unique id and its request.
 */
public class PrivateLetterActivity extends BaseActivity {
    private User user;
    private String channel;
    private PrivateLetterFragment letterFragment;
    private ImageView attachmentIcon;
    private ImageView micKeyboardIcon;
    private MyTextView sendButton;
    private MyButton micButton;
    private EditText replyEdit;

    /**
     * Set while the finger is slid above the mic button, so that the release discards the
     * recording instead of sending it; it is cleared on every release or system cancel.
     */
    private boolean recordCanceled;
    /**
     * True from the moment showRecordingState starts the chronometer until resetRecordingState
     * stops it. Move and cancel touches are ignored while it is false, and it keeps a repeated
     * showRecordingState from restarting the clock.
     */
    private boolean chronometerRunning;
    /**
     * Seconds as text, such as "7" or "23", written by parseRecordSeconds or forced to "60" by the
     * tick limit, then read by sendAudioMessage as the audio duration.
     */
    private String audioDuration;
    private AudioRecorder recorder;
    private Chronometer micChronometer;
    private ImageView micInfoIcon;
    private MyTextView micInfoText;
    private RelativeLayout micLayout;

    private View.OnClickListener attachmentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The picked photo comes back through onActivityResult, whose 21793 branch reads the
            // returned path list; setPickPhotoSize(1) limits the pick to one photo.
            switch (v.getId()) {
                case R.id.layout_pick_photo:
                    new com.werb.pickphotoview.PickPhotoView.Builder(PrivateLetterActivity.this)
                            .setPickPhotoSize(1)
                            .setShowCamera(true)
                            .setSpanCount(4)
                            .setLightStatusBar(true)
                            .setStatusBarColor("#ffffff")
                            .setToolbarColor("#ffffff")
                            .setToolbarIconColor("#000000")
                            .start();
                    break;
                case R.id.layout_take_photo_video:
                    Intent it = new Intent();
                    it.setClass(PrivateLetterActivity.this, TakeVideoActivity.class);
                    // 4116 must match the branch in onActivityResult that turns the returned
                    // directory and key into a thumb attachment.
                    startActivityForResult(it, 4116);
                    break;

            }
        }
    };

    View.OnClickListener micKeyboardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // While the mic button shows, this switches back to typing and raises the keyboard;
            // otherwise it shows the hold-to-record button and hides the keyboard. The icon shows
            // the mode that the next tap switches to.
            if (micButton.getVisibility() == View.VISIBLE) {
                replyEdit.setVisibility(View.VISIBLE);
                micButton.setVisibility(View.GONE);
                micKeyboardIcon.setBackgroundDrawable(getResources().getDrawable(R.mipmap.icon_micro));

                cn.dreamtobe.kpswitch.util.KeyboardUtil.showKeyboard(replyEdit);
            } else {
                micButton.setVisibility(View.VISIBLE);
                replyEdit.setVisibility(View.GONE);
                micKeyboardIcon.setBackgroundDrawable(getResources().getDrawable(R.mipmap.icon_keyboard));

                cn.dreamtobe.kpswitch.util.KeyboardUtil.hideKeyboard(replyEdit);
            }
        }
    };

    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Send is acted on only while the button is visible, which the watcher ties to
            // non-blank text. Clearing the box afterwards fires the watcher again, which brings
            // the attachment icon back.
            if (sendButton.getVisibility() == View.VISIBLE) {
                sendText(replyEdit.getText().toString());
                replyEdit.setText("");
            }
        }
    };

    private TextWatcher replyWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The attachment icon and the send button swap with each other: non-blank text shows
            // send, and blank text shows the attachment icon.
            if (!TextFormatter.isBlank(s.toString())) {
                attachmentIcon.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
            } else {
                sendButton.setVisibility(View.GONE);
                attachmentIcon.setVisibility(View.VISIBLE);
            }
        }
    };

    private Subscriber<ResendEvent> resendSubscriber = new Subscriber<ResendEvent>() {
        @Override
        public void onEvent(ResendEvent event) {
            // The message is sent again under a fresh unique id from sendText or sendAttachment.
            // Any media_type other than "text" goes to sendAttachment, so the stored attachment's
            // path must not be blank or nothing is sent.
            final ConversationMessage message = event.message;
            if (message != null) {
                if (message.media_type.equals("text")) {
                    sendText(message.text);
                } else {
                    sendAttachment(message.attachment);
                }
            }
        }
    };

    private Subscriber<ImMarker> hideKeyboardSubscriber = new Subscriber<ImMarker>() {
        @Override
        public void onEvent(ImMarker event) {
            // Clearing focus after hiding the keyboard means a later tap on the box gains focus
            // again and fires its scroll listener.
            cn.dreamtobe.kpswitch.util.KeyboardUtil.hideKeyboard(replyEdit);
            replyEdit.clearFocus();
        }
    };


    private void sendAttachment(final MessageAttachment attachment) {
        // The id is computed before the upload starts, so the pending entry in the fragment and
        // any later MessageUpdateEvent for this send carry the same id.
        final String uniqueId = channel + String.valueOf(SystemInfoUtils.nowMillis());

        // An attachment with a blank path is dropped without being shown or uploaded.
        if (!TextFormatter.isBlank(attachment.path)) {
            // A thumb is never shown as a message of its own; only the video that follows it is.
            if (!attachment.type.equals("thumb")) {
                letterFragment.sendAttachment(attachment, uniqueId);
            }
            // The upload is started through ExecuteHelper's background executor, so this method
            // returns without waiting for it; the thumb and the video each get their own upload.
            ExecuteHelper.getLogicHelper().executeOnBackground(new Runnable() {
                @Override
                public void run() {
                    // The message request is only sent from onSuccess, so the server is never told
                    // about a key whose upload failed. On failure the pending entry is updated
                    // with its id alone.
                    OssTransfer.uploadResource("message", attachment.key, attachment.path,
                            new OssTransfer.TransferCallback() {

                                @Override
                                public void onSuccess() {
                                    if (!attachment.type.equals("thumb")) {
                                        sendAttachmentMessage(attachment, uniqueId);
                                    }
                                }


                                @Override
                                public void onFailure() {
                                    if (!attachment.type.equals("thumb")) {
                                        EventBus.getInstance().post(new MessageUpdateEvent(uniqueId));
                                    }
                                }
                            });
                }
            });

            // A video is sent as its thumbnail followed by the video file itself
            if (attachment.type.equals("thumb")) {
                // For example, a thumb at dir/abc.jpg with key abc.jpg yields a video at
                // dir/abc.mp4 with key abc.mp4 that reuses the thumb's width and height. The
                // recursive call gives the video its own unique id, shows it, and sends the
                // message once its upload succeeds.
                MessageAttachment videoAttachment = new MessageAttachment();
                videoAttachment.path = attachment.path.replace(".jpg", ".mp4");
                videoAttachment.key = attachment.key.replace(".jpg", ".mp4");
                videoAttachment.metadata = attachment.metadata;
                videoAttachment.type = "video";

                sendAttachment(videoAttachment);
            }
        }
    }

    /**
     * Image and video send the key plus height and width; audio sends the key plus duration. Any
     * other type sends only unique_id and media_type.
     */
    private void sendAttachmentMessage(final MessageAttachment attachment, final String uniqueId) {
        SendPLRequest request = new SendPLRequest(channel);
        request.addParams("unique_id", uniqueId);
        request.addParams("media_type", attachment.type);
        switch (attachment.type) {
            case "image":
            case "video":
                request.addParams("attachment[key]", attachment.key);
                request.addParams("attachment[metadata][height]", attachment.metadata.height);
                request.addParams("attachment[metadata][width]", attachment.metadata.width);
                break;
            case "audio":
                request.addParams("attachment[key]", attachment.key);
                request.addParams("attachment[metadata][duration]", attachment.metadata.duration);
                break;
        }

        // The task id is built from the channel and the current time.
        RequestLogic logic = new RequestLogic.Builder()
                .setTaskId("PrivateLetter" + channel + String.valueOf(SystemInfoUtils.nowMillis()))
                .setRequest(request)
                .setListener(new KoalaTaskListener<SendPLResponse>() {

                    @Override
                    protected void onResponse(SendPLResponse response) {
                        SendPLResponse resp = (SendPLResponse) response;
                        handleSendResponse(resp);
                    }

                    protected void handleSendResponse(SendPLResponse resp) {
                        // Neither outcome touches the input box, which may hold a new draft.
                        if (resp.respCode == 0) {
                            // On success the server's copy of the message is posted to replace the
                            // pending entry and is also saved to MessageDatabase.
                            EventBus.getInstance().post(new MessageUpdateEvent(resp.cloneMessage()));
                            MessageDatabase.saveMessage(resp.cloneMessage());
                        } else {
                            // On failure only the unique id is posted, the same event the
                            // upload-failure path sends, and the server's error code is passed to
                            // ErrorMessages.
                            EventBus.getInstance().post(new MessageUpdateEvent(uniqueId));
                            ErrorMessages.handleError(resp.respError.code);
                        }
                    }
                }).build();
        logic.execute();
    }

    /**
     * A conversation is created only for a channel that is not yet stored, so reopening a chat
     * keeps the existing record. read_ts is set to the top message's ts, so a new conversation
     * starts as read up to that message.
     */
    private void saveConversation(String channel, User user) {
        if (!ConversationDatabase.hasChannel(channel)) {
            Conversation conv = new Conversation();
            conv.channel = channel;
            conv.partner = user;
            // getTop_message must return a non-null message, because its ts is read on the next
            // line.
            conv.top_message = conv.getTop_message();
            conv.read_ts = conv.top_message.ts;


            ConversationDatabase.saveConversation(conv);
        }
    }

    /**
     * The text is shown in the fragment at once under a pending id and then sent. Text has no
     * upload step, so the request leaves immediately, with "im_pl_text_" plus the unique id as its
     * task id.
     */
    private void sendText(String text) {
        final String uniqueId = channel + String.valueOf(SystemInfoUtils.nowMillis());
        letterFragment.sendText(text, uniqueId);

        SendPLRequest request = new SendPLRequest(channel);
        request.addParams("media_type", "text");
        request.addParams("text", text);
        request.addParams("unique_id", uniqueId);

        RequestLogic logic = new RequestLogic.Builder()
                .setTaskId("im_pl_text_" + uniqueId)
                .setRequest(request)
                .setListener(new KoalaTaskListener<SendPLResponse>() {

                    @Override
                    protected void onResponse(SendPLResponse response) {
                        SendPLResponse resp = (SendPLResponse) response;
                        handleSendResponse(resp);
                    }

                    // Handles outcomes the same way sendAttachmentMessage does: success posts and
                    // saves the server's message, and failure posts the unique id and reports the
                    // error code.
                    protected void handleSendResponse(SendPLResponse resp) {
                        if (resp.respCode == 0) {
                            EventBus.getInstance().post(new MessageUpdateEvent(resp.cloneMessage()));
                            MessageDatabase.saveMessage(resp.cloneMessage());
                        } else {
                            EventBus.getInstance().post(new MessageUpdateEvent(uniqueId));
                            ErrorMessages.handleError(resp.respError.code);
                        }
                    }
                }).build();
        logic.execute();
    }

    View.OnTouchListener micTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the mic button's id is handled. Returning true on ACTION_DOWN claims the
            // gesture, so the move, cancel and up events that follow arrive here.
            int action = event.getAction();
            switch (v.getId()) {
                case R.id.tv_send_mic:
                    if (action == MotionEvent.ACTION_DOWN) {
                        showRecordingState();
                        // Each press records into a new random .m4a name, so each recording gets
                        // its own file; sendAudioMessage later uses this name as the upload key.
                        recorder.setFileName(UUID.randomUUID() + ".m4a");
                        recorder.start();
                        return true;
                    } else if (action == MotionEvent.ACTION_MOVE && chronometerRunning) {
                        // Sliding more than 10px above the button arms the cancel
                        float deltaX = 0 - event.getY();
                        // getY is measured from the button's top, so a finger 15px above it gives
                        // getY -15 and deltaX 15, which arms the cancel. Moving back to within
                        // 10px clears the cancel and restores the recording hint without
                        // restarting the clock.
                        if (deltaX > 10) {
                            showCancelHint();
                            recordCanceled = true;
                        } else {
                            recordCanceled = false;
                            showRecordingState();
                        }
                    } else if (action == MotionEvent.ACTION_CANCEL && chronometerRunning) {
                        // A system cancel discards the recording without showing a toast.
                        resetRecordingState();
                        recordCanceled = false;
                        recorder.cancel();
                    } else if (action == MotionEvent.ACTION_UP) {
                        resetRecordingState();
                        // A release while the cancel is armed discards the file and shows a cancel
                        // toast.
                        if (recordCanceled) {
                            recordCanceled = false;
                            recorder.cancel();
                            ToastUtil.showResToast(R.string.cancel);
                        } else {
                            // The chronometer text decides the outcome. parseRecordSeconds returns
                            // -2 for zero seconds, -1 once the minute part is nonzero, and
                            // otherwise the number of seconds, setting audioDuration for
                            // sendAudioMessage.
                            String recordSrc = micChronometer.getText().toString();
                            switch (parseRecordSeconds(recordSrc)) {
                                // -1 takes no action. After the tick listener stops a recording at
                                // the one-minute limit, the chronometer text shows a nonzero
                                // minute, so the release that follows lands here instead of
                                // sending the audio a second time.
                                case -1:
                                    break;
                                case -2:
                                    recorder.cancel();
                                    ToastUtil.showResToast(R.string.time_to_short);
                                    break;
                                default:
                                    recorder.stop();
                                    sendAudioMessage();
                                    break;
                            }
                        }
                    }
                    break;
            }

            // Move, cancel and up events return false; the gesture is already claimed by the true
            // returned on ACTION_DOWN.
            return false;
        }
    };

    Chronometer.OnChronometerTickListener chronometerTickListener = new Chronometer.OnChronometerTickListener() {
        @Override
        public void onChronometerTick(Chronometer chronometer) {
            // Checked on each tick: once more than 60000 ms have passed since the base set at the
            // start of recording, the recording is stopped and sent with duration "60" without
            // waiting for release. resetRecordingState clears chronometerRunning, so later move
            // and cancel events are ignored.
            if ((SystemClock.elapsedRealtime() - chronometer.getBase()) > 60000) {
                resetRecordingState();
                recorder.stop();
                ToastUtil.showResToast(R.string.mic_time_out);
                audioDuration = "60";

                sendAudioMessage();
            }
        }
    };

    /**
     * Reads the "mm:ss" chronometer text and stores the duration in seconds.
     * Returns -2 when the recording is too short and -1 when it lasted a minute or more.
     */
    private int parseRecordSeconds(String recordSrc) {
        // Characters 0–1 are read as minutes and 3–4 as seconds. Traces: "00:00" gives -2; "00:07"
        // sets "7" and returns 7; "00:23" sets "23"; "00:01" is neither below nor above 1, so it
        // takes the last branch, setting "01" and returning 1; "01:00" gives -1 and sets "60".
        String minClock = recordSrc.substring(0, 1);
        String minUnits = recordSrc.substring(1, 2);
        String secTens = recordSrc.substring(3, 4);
        String secUnits = recordSrc.substring(4);
        int result = 0;
        if (minClock.equals("0") && minUnits.equals("0")) {
            if (secTens.equals("0") && Integer.valueOf(secUnits) < 1) {
                result = -2;
            } else if (secTens.equals("0") && Integer.valueOf(secUnits) > 1) {
                audioDuration = secUnits;
                result = Integer.valueOf(secUnits);
            } else {
                audioDuration = secTens + secUnits;
                result = Integer.valueOf(secTens + secUnits);
            }
        } else {
            result = -1;
            audioDuration = "60";
        }

        return result;
    }

    /**
     * Must run after setContentView and after user is set, because it looks up views and reads
     * user.username. letterFragment is assigned here and every send path calls it.
     */
    private void initViews() {
        sendButton = (MyTextView) findViewById(R.id.private_letter_reply_send_icon);
        sendButton.setOnClickListener(sendClickListener);

        attachmentIcon = (ImageView) findViewById(R.id.private_letter_reply_attachment_icon);
        attachmentIcon.setBackgroundDrawable(getResources().getDrawable(R.mipmap.icon_attachment));
        micKeyboardIcon = (ImageView) findViewById(R.id.private_letter_mic_and_keyboard_icon);
        micKeyboardIcon.setBackgroundDrawable(getResources().getDrawable(R.mipmap.icon_micro));
        FrameLayout fl = (FrameLayout) findViewById(R.id.private_letter_mic_and_keyboard);
        fl.setOnClickListener(micKeyboardClickListener);


        micButton = (MyButton) findViewById(R.id.tv_send_mic);
        replyEdit = (EditText) findViewById(R.id.private_letter_reply_edit);
        replyEdit.addTextChangedListener(replyWatcher);
        // Each time the edit box gains focus, a ScrollToTopEvent is posted after a 250 ms delay.
        replyEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    replyEdit.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getInstance().post(new ScrollToTopEvent());
                        }
                    }, 250);
                }
            }
        });

        SoleToolbar toolbar = (SoleToolbar) findViewById(R.id.toolbar);
        // A blank username leaves the toolbar title as the layout sets it.
        if (!TextFormatter.isBlank(user.username)) {
            toolbar.setTitle(user.username);
        }

        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        letterFragment = (PrivateLetterFragment) android.support.v4.app.Fragment.instantiate(MainApplication.getInstance(), PrivateLetterFragment.class.getName());
        getSupportFragmentManager()
                .beginTransaction().add(R.id.fragment_content, letterFragment, PrivateLetterFragment.class.getName()).show(letterFragment).commit();


        KPSwitchPanelLinearLayout panelView = (KPSwitchPanelLinearLayout) findViewById(R.id.private_letter_panel_layout);
        findViewById(R.id.layout_pick_photo).setOnClickListener(attachmentClickListener);
        findViewById(R.id.layout_take_photo_video).setOnClickListener(attachmentClickListener);

        // The attachment icon and the edit box are handed to KPSwitchConflictUtil, which switches
        // between the attachment panel and the soft keyboard; the listener below adjusts only
        // icons, visibility and focus.
        panelView.setIgnoreRecommendHeight(true);
        cn.dreamtobe.kpswitch.util.KeyboardUtil.attach(this, panelView);
        cn.dreamtobe.kpswitch.util.KPSwitchConflictUtil.attach(panelView, attachmentIcon, replyEdit, new cn.dreamtobe.kpswitch.util.KPSwitchConflictUtil.SwitchClickListener() {
            @Override
            public void onClickSwitch(View v, boolean switchToPanel) {
                // Both directions first force typing mode if the mic button is showing. Opening
                // the panel shows the cancel icon and drops focus from the edit box; closing it
                // restores the attachment icon and refocuses the box.
                if (switchToPanel) {
                    if (replyEdit.getVisibility() != View.VISIBLE) {
                        replyEdit.setVisibility(View.VISIBLE);
                        micButton.setVisibility(View.GONE);
                        micKeyboardIcon.setBackgroundDrawable(getResources().getDrawable(R.mipmap.icon_micro));
                    }
                    attachmentIcon.setBackgroundDrawable(getResources().getDrawable(R.mipmap.icon_attachment_cancel));
                    replyEdit.clearFocus();
                } else {
                    if (replyEdit.getVisibility() != View.VISIBLE) {
                        replyEdit.setVisibility(View.VISIBLE);
                        micButton.setVisibility(View.GONE);
                        micKeyboardIcon.setBackgroundDrawable(getResources().getDrawable(R.mipmap.icon_micro));
                    }
                    attachmentIcon.setBackgroundDrawable(getResources().getDrawable(R.mipmap.icon_attachment));
                    replyEdit.requestFocus();
                }
            }

        });
    }

    /**
     * Needs micButton from initViews, so it must run after it. The tick listener set here enforces
     * the one-minute limit.
     */
    private void initRecorder() {
        micLayout = (RelativeLayout) findViewById(R.id.private_letter_mic_layout);
        micChronometer = (Chronometer) findViewById(R.id.chronometer);
        micChronometer.setOnChronometerTickListener(chronometerTickListener);

        micInfoIcon = (ImageView) findViewById(R.id.mic_info_icon);
        micInfoText = (MyTextView) findViewById(R.id.mic_info_text);
        recorder = new AudioRecorder(this);
        recorder.setMode(0);
        recorder.setOutputDir(FileUtils.getMessagesDir());
        // This first file name is replaced on every press of the mic button.
        recorder.setFileName(UUID.randomUUID() + ".m4a");

        micButton.setOnTouchListener(micTouchListener);
    }

    /**
     * Builds the audio attachment from the recorder's current file: the key is the bare file name,
     * the path is the full path, and the duration is audioDuration as set just before by
     * parseRecordSeconds or the tick limit.
     */
    private void sendAudioMessage() {
        MessageAttachment attachment = new MessageAttachment();
        attachment.path = recorder.getFilePath();
        attachment.key = recorder.getFileName();
        attachment.metadata = new MetaData();
        attachment.metadata.duration = audioDuration;
        attachment.type = "audio";

        sendAttachment(attachment);
    }


    /**
     * Called on press and on every move back below the cancel line. It resets the hint to gray
     * text and the mic icon each time, but starts the clock only when it is not already running,
     * so sliding in and out keeps the elapsed time.
     */
    private void showRecordingState() {
        micButton.setBackground(getResources().getDrawable(R.drawable.private_letter_mic_pressed_bg));
        micLayout.setVisibility(View.VISIBLE);
        micInfoText.setText(getString(R.string.slide_cancel));
        micInfoText.setTextColor(getResources().getColor(R.color.gray));
        micInfoIcon.setBackground(null);
        micInfoIcon.setBackground(getResources().getDrawable(R.mipmap.icon_mic_record));

        if (!chronometerRunning) {
            micChronometer.setBase(SystemClock.elapsedRealtime());
            micChronometer.setFormat("%S");
            micChronometer.start();
            chronometerRunning = true;
        }
    }

    /**
     * Changes only the hint; the recording keeps going until release.
     */
    private void showCancelHint() {
        micInfoText.setText(getString(R.string.slide_up_cancel));
        micInfoText.setTextColor(getResources().getColor(R.color.red));
    }

    /**
     * Shared by release, cancel and the time limit: it hides the overlay, stops the clock and
     * clears chronometerRunning. It does not touch the recorder, so callers stop or cancel it
     * themselves.
     */
    private void resetRecordingState() {
        micButton.setBackground(getResources().getDrawable(R.drawable.private_letter_mic_bg));
        micLayout.setVisibility(View.GONE);
        micChronometer.stop();
        chronometerRunning = false;
    }

    /**
     * Reports the channel's latest stored message ts as read. 1e-6 is added and the sum rounded to
     * six decimals, so a ts of 12.5 becomes "12.500001"; stripTrailingZeros with toPlainString
     * keeps exponent notation out of the string. A ts of exactly 0 sends nothing.
     */
    public void markAsRead(final String channel) {
        double message_ts = MessageDatabase.getLastTs(channel);
        BigDecimal val = new BigDecimal(1.0E-6D + message_ts).setScale(6, BigDecimal.ROUND_HALF_UP);
        if (message_ts != 0D) {
            String ts = val.stripTrailingZeros().toPlainString();
            MessageReadRequest request = new MessageReadRequest(channel);
            request.addParams("ts", ts);
            request.addParams("channel", channel);

            // The task id is fixed per channel: "message_read:" plus the channel.
            RequestLogic logic = new RequestLogic.Builder()
                    .setTaskId("message_read:" + channel)
                    .setRequest(request)
                    .setListener(new KoalaTaskListener<GeneralResponse>() {

                        @Override
                        protected void onResponse(GeneralResponse response) {
                            GeneralResponse resp = (GeneralResponse) response;

                            handleReadResponse(resp);
                        }

                        protected void handleReadResponse(GeneralResponse resp) {
                            if (resp.respCode == 0) {

                            }
                        }
                    }).build();

            logic.execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results other than RESULT_CANCELED are handled, and both request codes are checked
        // in turn.
        if (resultCode != RESULT_CANCELED) {
            if (requestCode == 21793) {
                List<String> mResults = (List) data.getSerializableExtra("intent_img_list_select");
                // The picker returns a list of paths; an empty list ends here, and otherwise only
                // the first path is used.
                if (mResults.isEmpty()) {
                    return;
                }

                String fp = mResults.get(0);
                // The copy gets a random .jpg name that serves both as its file name in the
                // messages dir and as its upload key. compressImage is passed 800, 800 and 307200
                // (300 × 1024), and the metadata it returns supplies the width and height sent
                // with the message.
                String uniqueKey = UUID.randomUUID().toString() + ".jpg";
                File dst = new File(FileUtils.getMessagesDir(), uniqueKey);
                File src = new File(fp);
                int size = 1024 * 300;
                int mw = 800;
                int mh = 800;

                MetaData metadata = FileUtils.compressImage(src, dst, mw, mh, size);
                MessageAttachment attachment = new MessageAttachment();
                attachment.path = dst.getPath();
                attachment.key = uniqueKey;
                attachment.metadata = metadata;
                attachment.type = "image";

                sendAttachment(attachment);
            }

            if (requestCode == 4116) {
                if (data != null) {
                    Bundle mDataBundle = data.getExtras();
                    // TakeVideoActivity returns a directory, the video's key and the thumbnail's
                    // metadata. Swapping .mp4 for .jpg turns key abc.mp4 in directory dir into
                    // dir/abc.jpg, and sendAttachment later swaps back to dir/abc.mp4, so the
                    // thumbnail and the video must sit side by side under those names.
                    String videoPath = mDataBundle.getString("take_video_path");
                    String videoKey = mDataBundle.getString("take_video_key");
                    MetaData thumbMetadata = (MetaData) mDataBundle.getSerializable("take_video_meta");

                    Log.d("video", videoPath + "/" + videoKey);

                    String thumbKey = videoKey.replace(".mp4", ".jpg");
                    MessageAttachment attachment = new MessageAttachment();
                    attachment.path = videoPath + "/" + thumbKey;
                    attachment.key = thumbKey;
                    attachment.metadata = thumbMetadata;
                    attachment.type = "thumb";

                    // Sending the thumb sets off the video's upload and message from within
                    // sendAttachment.
                    sendAttachment(attachment);
                }
            }

        }
    }

    @Override
    public void onBackPressed() {
        // Only a channel with a stored conversation is marked read: locally through markRead,
        // through a MessageBusTarget event, and on the server through markAsRead.
        // super.onBackPressed runs in either case.
        Conversation conv = ConversationDatabase.getConversation(channel);
        if (conv != null) {
            ConversationDatabase.markRead(conv);
            EventBus.getInstance().post(new MessageBusTarget());
            markAsRead(channel);
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent must carry the partner under "intent_user". The channel is "D" plus the id,
        // so id 42 gives "D42".
        user = (User) getIntent().getSerializableExtra("intent_user");
        channel = "D" + user.id;
        // The conversation is stored before the layout is built, so the record exists even if the
        // user leaves at once.
        saveConversation(channel, user);
        setContentView(R.layout.activity_private_letter);

        // initViews must come before initRecorder, which attaches its touch listener to the
        // micButton found in initViews.
        initViews();
        initRecorder();

        // Both subscribers use views set up in initViews, so they are registered only after those
        // views exist, and they are removed in onDestroy.
        EventBus.getInstance().register(resendSubscriber);
        EventBus.getInstance().register(hideKeyboardSubscriber);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops resend and hide-keyboard events from reaching
        // this activity once it is being torn down.
        EventBus.getInstance().unregister(resendSubscriber);
        EventBus.getInstance().unregister(hideKeyboardSubscriber);
        super.onDestroy();
    }
}
