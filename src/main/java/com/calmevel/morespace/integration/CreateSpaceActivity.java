/*
 * Builds a new space from a name, a description of at most 80 characters and an optional icon,
 * then opens the home screen on it. The upload area starts PhotoPicker, and onActivityResult sends
 * picked images to cropping and turns a cropped file into PNG bytes kept in iconBytes. submitSpace
 * validates the inputs, shows a blocking Lottie overlay and sends the create request with the icon
 * as Base64. On success it waits 5 seconds, then starts HomeActivity as a fresh task; on failure
 * the overlay is removed after 1 second and the error is shown.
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
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.controller.HomeActivity;
import com.calmevel.morespace.controller.PhotoPicker;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.HubCreateSpaceRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.SpaceResponse;
import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.views.MyTextView;
import com.calmevel.morespace.views.SoleToolbar;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

public class CreateSpaceActivity extends BaseActivity {

    private FrameLayout animLayout;
    private LottieAnimationView loadingAnim;

    private EditText nameInput;
    private EditText descInput;
    private SimpleDraweeView iconView;
    /**
     * PNG data of the last cropped icon, or null when none has been cropped; submitSpace sends an
     * icon only when this is set.
     */
    private byte[] iconBytes;
    private MyTextView limitText;
    private MyTextView descInfo;
    /**
     * Used by the icon click, by the crop steps in onActivityResult and by the temp-image cleanup
     * after success.
     */
    private PhotoPicker imagePicker;

    /**
     * The overlay gets an empty click listener so it takes all taps, keeping the views beneath it
     * from reacting while the request runs.
     */
    private void showLoading() {
        cn.dreamtobe.kpswitch.util.KeyboardUtil.hideKeyboard(animLayout);
        animLayout.setVisibility(View.VISIBLE);
        animLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.bg));
        }
        loadingAnim.setVisibility(View.VISIBLE);
        // Loops until hideLoading or onStop cancels it.
        loadingAnim.loop(true);
        loadingAnim.playAnimation();
    }

    /**
     * Sets the same status-bar color as showLoading, then hides the overlay and stops the
     * animation.
     */
    private void hideLoading() {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.bg));
        }
        animLayout.setVisibility(View.GONE);
        loadingAnim.cancelAnimation();
    }

    /**
     * The name must be non-blank and the description at most 80 characters. Either failure leaves
     * the form as it is and sends no request.
     */
    private void submitSpace() {
        if (TextFormatter.isBlank(nameInput.getText().toString())) {
            ToastUtil.showResToast(R.string.input_space_name_null);
        } else {

            // Example: a 90-character description puts the limit message under the field, and the
            // watcher clears it on the next edit.
            if (descInput.getText().toString().length() > 80) {
                descInfo.setText(R.string.space_desc_length_limit);
                return;
            }
            showLoading();
            HubCreateSpaceRequest createSpaceRequest = new HubCreateSpaceRequest();
            createSpaceRequest.addParams("name", nameInput.getText().toString());
            createSpaceRequest.addParams("description", descInput.getText().toString());
            if (iconBytes != null) {
                // The icon goes as Base64 text under a random UUID file name ending in .png,
                // matching the PNG encoding done in onActivityResult.
                createSpaceRequest.addParams("icon[file]", Base64.encodeToString(iconBytes, Base64.DEFAULT));
                createSpaceRequest.addParams("icon[filename]", UUID.randomUUID().toString() + ".png");
            }
            new RequestLogic.Builder()
                    .setTaskId("hub_create_space")
                    .setRequest(createSpaceRequest)
                    .setListener(new KoalaTaskListener<SpaceResponse>() {
                        protected void onSpaceResponse(final SpaceResponse resp) {
                            if (resp.respCode == 0) {
                                // On success the loading overlay stays up for 5000 ms before the
                                // screen moves on; resp is final so the delayed runnable can read
                                // it.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        imagePicker.clearTempImages();
                                        // The clone is what travels in the intent to HomeActivity.
                                        final Space space = resp.clone();
                                        Intent homeIntent = new Intent();
                                        homeIntent.setClass(CreateSpaceActivity.this, HomeActivity.class);
                                        homeIntent.putExtra("intent_space", space);
                                        // NEW_TASK with CLEAR_TASK starts HomeActivity in a
                                        // cleared task, so pressing back from home does not return
                                        // to this form.
                                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(homeIntent);
                                        hideLoading();
                                    }
                                }, 5000);
                            } else {
                                // Errors wait 1000 ms, then remove the overlay and pass the code
                                // to ErrorMessages; the form keeps its input for another try.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideLoading();
                                        ErrorMessages.handleError(resp.respError.code);
                                    }
                                }, 1000);
                            }
                        }

                        @Override
                        protected void onResponse(SpaceResponse response) {
                            onSpaceResponse(response);
                        }
                    }).build().execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are ignored entirely, cancelled crops included.
        if (resultCode != RESULT_CANCELED) {
            // Both picker request codes pass the returned data to startCrop; they differ only in
            // the boolean flag.
            if (requestCode == 4113) {
                imagePicker.startCrop(data, true);
            } else if (requestCode == 4114) {
                imagePicker.startCrop(data, false);
            }

            // 69 is the crop request, 96 the crop error result
            if (resultCode == RESULT_OK && requestCode == 69) {
                final Uri resultUri = UCrop.getOutput(data);
                if (resultUri != null) {
                    String path = resultUri.getPath();
                    if (!TextFormatter.isBlank(path)) {
                        Uri avatarUri = Uri.parse("file://" + path);
                        if (avatarUri != null) {
                            ImagePipeline imagePipeline = Fresco.getImagePipeline();
                            // Evicting the URI from Fresco's memory and disk caches makes iconView
                            // load the file as it is now, not a cached image for the same path.
                            imagePipeline.evictFromMemoryCache(avatarUri);
                            imagePipeline.evictFromDiskCache(avatarUri);
                            imagePipeline.evictFromCache(avatarUri);
                            iconView.setImageURI(avatarUri);
                            Bitmap resultBitmap = BitmapFactory.decodeFile(avatarUri.getPath());
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // PNG is lossless, so the quality value of 100 has no effect.
                            // iconBytes changes only when compression reports success; otherwise
                            // the earlier bytes stay.
                            boolean saveResult = resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                            if (saveResult) {
                                iconBytes = baos.toByteArray();
                            }

                        }

                    }
                }
            } else if (resultCode == UCrop.RESULT_ERROR) {
                UCrop.getError(data);
                ToastUtil.showResToast(R.string.cut_photo_error);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_space);
        imagePicker = new PhotoPicker(this);
        animLayout = (FrameLayout)findViewById(R.id.space_anim_layout);
        loadingAnim = (LottieAnimationView)findViewById(R.id.animation_view);

        SoleToolbar toolbar = (SoleToolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.create_space_title);
        toolbar.setNavigationIcon(R.mipmap.icon_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setToolbarMenu(toolbar, R.menu.menu_commit, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                submitSpace();
                return false;
            }
        });

        limitText = (MyTextView)findViewById(R.id.input_text_limit);
        descInfo = (MyTextView)findViewById(R.id.input_desc_info);
        // Starts in the light color; the watcher switches it to red past 80 characters.
        limitText.setTextColor(getResources().getColor(R.color.light));
        nameInput = (EditText) findViewById(R.id.create_space_space_name);

        descInput = (EditText) findViewById(R.id.create_space_desc);
        descInput.addTextChangedListener(textWatcher);
        FrameLayout uploadLayout = (FrameLayout) findViewById(R.id.create_space_upload_layout);
        iconView = (SimpleDraweeView) findViewById(R.id.create_space_avatar);

        uploadLayout.setOnClickListener(iconClickListener);
    }

    /**
     * Same counter logic as the board text screen: any change clears descInfo, and
     * afterTextChanged shows 80 minus the length, in red once the length exceeds 80.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,  int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            descInfo.setText("");
        }

        @Override
        public void afterTextChanged(Editable arg0) {
            limitText.setText(String.valueOf(80 - arg0.length()));
            if (arg0.toString().length() > 80) {
                limitText.setTextColor(getResources().getColor(R.color.red));
            } else {
                limitText.setTextColor(getResources().getColor(R.color.light));
            }

        }
    };

    private View.OnClickListener iconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 300 and null are handed to PhotoPicker as they are; the picked image comes back
            // through onActivityResult.
            imagePicker.selectPhotoAction(300, null);
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        // Stops the looping animation when the screen leaves view; the overlay itself stays
        // visible.
        loadingAnim.cancelAnimation();
    }
}
