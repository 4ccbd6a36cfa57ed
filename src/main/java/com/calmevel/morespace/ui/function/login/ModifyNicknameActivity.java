/*
 * Collects a nickname, an optional avatar and, when a phone number arrives in the intent, a
 * password, then either completes a new registration or updates an existing account before leaving
 * for the home flow. The intent extras choose the path: a session means an existing account, whose
 * avatar, phone binding and username are sent with blocking calls on a worker thread; without one,
 * the prepared registration request is sent, after first downloading the remote header image if a
 * URL was given. Submitting shows the loading dialog, checks the inputs locally, then asks the
 * server to validate the nickname, and only a valid answer continues down a path. The fields
 * avatarBytes and nicknameValid carry state between these steps: the text watcher sets the flag,
 * and the crop result, the download or the temp image fills the bytes. Failed local checks and
 * server error responses dismiss the dialog and show a toast.
 */
package com.calmevel.morespace.ui.function.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.controller.HomeActivity;
import com.calmevel.morespace.controller.PhotoPicker;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.FileUtils;
import com.calmevel.morespace.util.ImageUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.integration.LandingActivity;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.AvatarRequest;
import com.calmevel.morespace.network.request.BaseRequest;
import com.calmevel.morespace.network.request.BindMobileRequest;
import com.calmevel.morespace.network.request.GetUserInfoRequest;
import com.calmevel.morespace.network.request.NicknameRequest;
import com.calmevel.morespace.network.request.RegistrationsRequest;
import com.calmevel.morespace.network.request.UpdateUserInfoRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.GeneralResponse;
import com.calmevel.morespace.network.response.NicknameResponse;
import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.views.LoadingDialog;
import com.calmevel.morespace.views.MyButton;
import com.calmevel.morespace.views.SoleToolbar;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

public class ModifyNicknameActivity extends BaseActivity {
    private LoadingDialog loadingDialog;
    private PhotoPicker imagePicker;
    private EditText usernameInput, passwordInput;
    private RelativeLayout passwordLayout;
    private ImageView cameraImage;
    private SimpleDraweeView avatarView;

    /**
     * Holds the text in the name field once onCreate has applied all prefills, so it is the
     * session username whenever a session was passed.
     */
    private String initialUsername;
    /**
     * Remote image URL from the intent; it is shown as the avatar when a phone number is present
     * and, on the registration path, downloaded and sent as the avatar.
     */
    private String wxHeaderUrl;
    /**
     * When non-blank, the password row is shown and required, and on the session path this number
     * is bound to the account with that password.
     */
    private String phoneNumber;
    /**
     * Written only by the watcher; submit will not call the server while it is false.
     */
    private boolean nicknameValid = false;

    /**
     * Compressed image sent with registration; it is written by the crop result, the header
     * download or the temp-image decode, and stays null when none of them produced an image.
     */
    private byte[] avatarBytes;
    /**
     * Partly filled registration request from the intent; registration adds the username and
     * avatar to it and does nothing when it is null.
     */
    private RegistrationsRequest registerRequest;
    /**
     * Present for an already signed-in account; its access token goes into the Authorization
     * header of every account update call.
     */
    private SessionResponse session;

    private ImageView checkIcon;
    private TextWatcher nicknameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // An empty field clears the flag but leaves the icon tint as it was; lengths 2 to 15
            // inclusive are valid, so "ab" tints the icon with the focus colour while one
            // character or sixteen tint it light.
            if (s.length() == 0) {
                nicknameValid = false;
            } else if (s.length() < 2) {
                checkIcon.setColorFilter(getResources().getColor(R.color.light));
                nicknameValid = false;
            } else if (s.length() > 15) {
                checkIcon.setColorFilter(getResources().getColor(R.color.light));
                nicknameValid = false;
            } else {
                checkIcon.setColorFilter(getResources().getColor(R.color.focus));
                nicknameValid = true;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.addActivity(this);
        setContentView(R.layout.activity_modify_nickname);
        getThemeColor();
        Drawable drawable = getBottomTabBackground();

        // Any of these four extras may be absent, which leaves the field null; each later branch
        // that depends on one of them checks it first.
        registerRequest = (RegistrationsRequest) getIntent().getSerializableExtra("intent_register_type");
        wxHeaderUrl = getIntent().getStringExtra("intent_wx_header_url");
        phoneNumber = getIntent().getStringExtra("intent_phone_num");
        session = (SessionResponse) getIntent().getSerializableExtra("intent_session");

        loadingDialog = new LoadingDialog(this);
        imagePicker = new PhotoPicker(this);
        SoleToolbar toolbar = (SoleToolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundEmpty();
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        avatarView = (SimpleDraweeView) findViewById(R.id.activity_modify_nickname_avatar);

        checkIcon = (ImageView) findViewById(R.id.nickname_check);
        checkIcon.setColorFilter(getResources().getColor(R.color.light));

        usernameInput = (EditText) findViewById(R.id.nickname_username);
        passwordInput = (EditText) findViewById(R.id.nickname_pwd);
        cameraImage = (ImageView) findViewById(R.id.nickname_camera_image);

        MyButton submitButton = (MyButton) findViewById(R.id.btn_nickname_submit);
        submitButton.setBackgroundDrawable(drawable);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitNickname();
            }
        });

        findViewById(R.id.nickname_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker; its result returns through onActivityResult, which passes it
                // on for cropping.
                imagePicker.selectPhotoAction(300, null);
            }
        });

        // A username from the registration request is placed with the cursor at its end and
        // checked at once, and an avatar URL replaces the camera hint.
        if (registerRequest != null) {
            if (registerRequest.getParams().containsKey("username")) {
                usernameInput.setText((CharSequence) registerRequest.getParams().get("username"));
                usernameInput.setSelection(usernameInput.length());
                nicknameWatcher.afterTextChanged(usernameInput.getText());
            }

            if (registerRequest.getParams().containsKey("avatar_url")) {
                avatarView.setImageURI((String) registerRequest.getParams().get("avatar_url"));
                cameraImage.setVisibility(View.GONE);
            }
        }
        // Attached after the registration prefill, which runs the watcher's check directly.
        // The session username set below does pass through it.
        usernameInput.addTextChangedListener(nicknameWatcher);

        passwordLayout = (RelativeLayout) findViewById(R.id.nickname_pwd_layout);

        // a phone number was passed in: a password has to be set as well
        if (!TextFormatter.isBlank(phoneNumber)) {
            avatarView.setImageURI(wxHeaderUrl);
            passwordLayout.setVisibility(View.VISIBLE);
            cameraImage.setVisibility(View.GONE);
            passwordInput.requestFocus();
        }

        // Applied last, so a session's avatar replaces the header URL set above; setting its
        // username fires the watcher, which is attached by now.
        if (session != null) {
            avatarView.setImageURI(session.avatar.url);
            usernameInput.setText(session.username);
        }

        initialUsername = usernameInput.getText().toString();
    }

    /**
     * Asks the server asynchronously whether the name is acceptable, and the listener then picks
     * the next step, so every submission that passes the local checks goes through here.
     */
    private void checkNickname(String username) {
        NicknameRequest request = new NicknameRequest();
        request.addParams("username", username);
        RequestLogic requestLogic = new RequestLogic.Builder()
                .setTaskId("validates_nickname")
                .setRequest(request)
                .setListener(new KoalaTaskListener<NicknameResponse>() {
                    @Override
                    protected void onResponse(NicknameResponse response) {
                        handleNicknameResponse(response);
                    }

                    protected void handleNicknameResponse(NicknameResponse nicknameResponse) {
                        // A non-zero respCode dismisses the dialog and shows the error.
                        if (nicknameResponse.respCode == 0) {
                            // For a valid name, a session leads to the account update on a worker
                            // thread; otherwise a header URL is downloaded first, and with neither
                            // the registration is sent straight away.
                            if (nicknameResponse.validate) {
                                checkIcon.setColorFilter(getResources().getColor(R.color.focus));
                                if (session != null) {
                                    updateProfileWithAvatar();
                                } else {
                                    if (!TextFormatter.isBlank(wxHeaderUrl)) {
                                        downloadAvatar(wxHeaderUrl);
                                    } else {
                                        registerUser();
                                    }
                                }
                            } else {
                                loadingDialog.dismiss();
                                checkIcon.setColorFilter(getResources().getColor(R.color.light));
                                // The rejection code is prefixed with "username_" to form the
                                // message key.
                                ToastUtil.showCustomToast(ErrorMessages.getErrorMessage("username_" + nicknameResponse.code));
                            }
                        } else {
                            loadingDialog.dismiss();
                            ToastUtil.showCustomToast(ErrorMessages.getErrorMessage(nicknameResponse.respError.code));
                        }
                    }
                })
                .build();
        requestLogic.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result except a cancel is handled: the picker's requests are passed on for cropping,
        // and a finished crop becomes the new avatar.
        if (resultCode != RESULT_CANCELED) {

            // results of the photo picker's own requests are passed on for cropping
            if (requestCode == 4113) {
                imagePicker.startCrop(data, true);
            } else if (requestCode == 4114) {
                imagePicker.startCrop(data, false);
            }
            if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {

                Uri resultUri = UCrop.getOutput(data);
                if (resultUri != null) {
                    String icon = resultUri.getPath();
                    if (!TextFormatter.isBlank(icon)) {
                        // The crop output is given as a plain path, so it is turned into a file
                        // URI for the image view.
                        icon = "file://" + icon;
                        Uri uri = Uri.parse(icon);
                        if (uri != null) {
                            // Cached copies under this URI are evicted so the view decodes the
                            // newly written file instead of an older image held under the same
                            // URI.
                            ImagePipeline imagePipeline = Fresco.getImagePipeline();
                            imagePipeline.evictFromMemoryCache(uri);
                            imagePipeline.evictFromDiskCache(uri);
                            imagePipeline.evictFromCache(uri);
                            avatarView.setImageURI(uri);

                            // The same file is decoded and compressed into avatarBytes, which the
                            // registration path sends.
                            Bitmap imageBitmap = BitmapFactory.decodeFile(uri.getPath());
                            avatarBytes = ImageUtils.compressBitmap(imageBitmap, 100);
                        }
                    }
                }
            } else if (resultCode == UCrop.RESULT_ERROR) {
                UCrop.getError(data);
                ToastUtil.showResToast(R.string.cut_photo_error);
            }
        }
    }

    /**
     * Fetches the header image on a new thread so the network read stays off the main thread,
     * stores it in a randomly named file, and decodes and compresses it into avatarBytes.
     */
    private void downloadAvatar(final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(path);
                    URLConnection conn = url.openConnection();
                    // A 1 s connect timeout and a 2 s read timeout make a slow server end in an
                    // IOException, which the catch below logs.
                    conn.setConnectTimeout(1000);
                    conn.setReadTimeout(2000);
                    InputStream inputStream = conn.getInputStream();
                    File file = new File(FileUtils.getMessagesDir(), String.valueOf(UUID.randomUUID()));
                    try {
                        FileOutputStream outputStream = new FileOutputStream(file);
                        try {
                            byte[] bytes = new byte[1024];
                            int len = 0;
                            // Copies in 1024-byte chunks until read returns -1 at the end of the
                            // stream.
                            while ((len = inputStream.read(bytes)) != -1) {
                                outputStream.write(bytes, 0, len);
                            }
                            outputStream.flush();
                        } finally {
                            outputStream.close();
                        }
                        String picturePath = file.getPath();
                        Bitmap loadedImage = BitmapFactory.decodeFile(picturePath);

                        avatarBytes = ImageUtils.compressBitmap(loadedImage, 100);
                    } finally {
                        // Runs even when writing or decoding throws, so the temporary file is
                        // removed and the input stream closed on every outcome.
                        file.delete();
                        inputStream.close();
                    }
                } catch (IOException e) {
                    // Only logged; avatarBytes then keeps its earlier value, which may be a
                    // cropped image or null.
                    e.printStackTrace();
                } finally {
                    // Registration always follows, posted to the main looper because it reads the
                    // name field and starts a request with a listener; after a failed download it
                    // is sent without the remote image.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            registerUser();
                        }
                    };
                    mainHandler.post(myRunnable);
                }
            }
        }).start();
    }

    /**
     * Blocking call run from the worker thread in updateProfileWithAvatar; a null array sends
     * nothing. MainApplication.enabled chooses between Base64 form fields with a random .jpg name
     * and a multipart part named avatar.
     */
    private void uploadAvatar(byte[] avatar) {
        if (avatar != null) {
            AvatarRequest request = new AvatarRequest();
            if (MainApplication.enabled) {
                request.addParams("avatar[file]", Base64.encodeToString(avatar, Base64.DEFAULT));
                request.addParams("avatar[filename]", UUID.randomUUID() + ".jpg");
            } else {
                MediaType MEDIA_TYPE_JPG = MediaType.parse("image/*");
                RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JPG, avatar);
                request.addExtra(new BaseRequest.Request("avatar", "avatar.jpg", requestBody));
            }
            request.addHeaders("Authorization", "token " + session.access_token.token);
            RequestLogic requestLogic = new RequestLogic.Builder()
                    .setTaskId("commitAvatar")
                    .setRequest(request)
                    .build();
            GeneralResponse response = requestLogic.executeSync(GeneralResponse.class);
            // A failure only dismisses the dialog and shows a toast; nothing is returned, so the
            // caller goes on to the next steps.
            if (response.respCode != 0) {
                loadingDialog.dismiss();
                ToastUtil.showCustomToast(ErrorMessages.getErrorMessage(response.respError.code));
            }
        }
    }

    /**
     * Blocking; sends the name only when it differs from the session's, and otherwise refreshes
     * the stored user through fetchUserInfo, so both outcomes end in goHome or an error toast.
     */
    private void updateUsername(String username) {
        if (!username.equals(session.username)) {
            UpdateUserInfoRequest request = new UpdateUserInfoRequest();
            // Reads the field rather than the parameter; the only caller passes that same text.
            request.addParams("username", usernameInput.getText().toString());
            request.addHeaders("Authorization", "token " + session.access_token.token);
            RequestLogic requestLogic = new RequestLogic.Builder()
                    .setTaskId("updateUser")
                    .setRequest(request)
                    .build();
            SessionResponse response = requestLogic.executeSync(SessionResponse.class);
            if (response.respCode == 0) {
                // The session from the intent is saved and then updated with the server's response
                // before leaving.
                UserPreferences.getInstance().saveSession(session);
                UserPreferences.getInstance().updateSession(response);
                goHome();
            } else {
                loadingDialog.dismiss();
                ToastUtil.showCustomToast(ErrorMessages.getErrorMessage("username_" + response.respError.code));
            }
        } else {
            fetchUserInfo();
        }
    }

    private void submitNickname() {
        loadingDialog.show();
        // The Handler is created on the main thread, where onClick runs, so the checks run there
        // 500 ms after the dialog appears.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Password rules apply only while the password row is visible: it must be
                // non-blank and 6 to 16 characters long, so "12345" is rejected as too short.
                if (passwordLayout.getVisibility() == View.VISIBLE) {
                    if (TextFormatter.isBlank(passwordInput.getText().toString())) {
                        loadingDialog.dismiss();
                        ToastUtil.showCustomToast(getString(R.string.pwd_is_empty));
                        return;
                    } else if (passwordInput.getText().toString().length() < 6) {
                        loadingDialog.dismiss();
                        ToastUtil.showCustomToast(getString(R.string.pwd_is_less));
                        return;
                    } else if (passwordInput.getText().toString().length() > 16) {
                        loadingDialog.dismiss();
                        ToastUtil.showCustomToast(getString(R.string.pwd_is_more));
                        return;
                    }
                }
                // The server is asked only after the watcher has marked the name valid; otherwise
                // the dialog is dismissed here and the length limit is shown.
                if (!nicknameValid) {
                    loadingDialog.dismiss();
                    showNicknameLimit();
                } else {
                    checkNickname(usernameInput.getText().toString());
                }
            }
        }, 500);
    }

    /**
     * Runs the blocking account updates in order on a new thread: avatar upload, phone binding,
     * then the username step that ends in goHome or an error toast.
     */
    private void updateProfileWithAvatar() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Decodes the picker's temp image URI; when that yields no bitmap, no avatar is
                // uploaded and the later steps still run.
                Bitmap imageBitmap = BitmapFactory.decodeFile(imagePicker.getTempImageUri().getPath());
                if (imageBitmap != null) {
                    avatarBytes = ImageUtils.compressBitmap(imageBitmap, 100);
                    uploadAvatar(avatarBytes);
                }
                // Called on this path only when a phone number was passed in.
                if (!TextFormatter.isBlank(phoneNumber)) {
                    bindMobile();
                }
                updateUsername(usernameInput.getText().toString());
                loadingDialog.dismiss();
            }
        }).start();
    }

    /**
     * Completes the request from the intent with the current name and, when avatarBytes is set,
     * adds the avatar in the same two encodings that uploadAvatar uses.
     */
    private void registerUser() {
        if (registerRequest != null) {
            registerRequest.addParams("username", usernameInput.getText().toString());
            if (MainApplication.enabled) {
                if (avatarBytes != null) {
                    registerRequest.addParams("avatar[file]", Base64.encodeToString(avatarBytes, Base64.DEFAULT));
                    registerRequest.addParams("avatar[filename]", UUID.randomUUID() + ".jpg");
                }
            } else {
                if (avatarBytes != null) {
                    MediaType MEDIA_TYPE_JPG = MediaType.parse("image/*");
                    RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JPG, avatarBytes);
                    registerRequest.addExtra(new BaseRequest.Request("avatar", "avatar.jpg", requestBody));
                }
            }

            RequestLogic requestLogic = new RequestLogic.Builder()
                    .setTaskId("RegisterRequest")
                    .setRequest(registerRequest)
                    .setListener(new KoalaTaskListener<SessionResponse>() {
                        @Override
                        protected void onResponse(SessionResponse response) {
                            handleRegisterResponse(response);
                        }

                        protected void handleRegisterResponse(SessionResponse sessionResponse) {
                            // On success the picker's temp images are cleared and the returned
                            // session is stored before leaving through goHome.
                            if (sessionResponse.respCode == 0) {
                                imagePicker.clearTempImages();
                                loadingDialog.dismiss();
                                UserPreferences.getInstance().saveSession(sessionResponse);
                                goHome();
                            } else {
                                loadingDialog.dismiss();
                                ToastUtil.showCustomToast(ErrorMessages.getErrorMessage("username_" + sessionResponse.respError.code));
                            }
                        }
                    })
                    .build();
            requestLogic.execute();
        }
    }

    /**
     * Blocking; links the phone number from the intent to the account with the entered password,
     * whose length submit has already checked.
     */
    private void bindMobile() {
        BindMobileRequest request = new BindMobileRequest();
        request.addHeaders("Authorization", "token " + session.access_token.token);
        request.addParams("phone_number", phoneNumber);
        request.addParams("password", passwordInput.getText().toString());
        RequestLogic requestLogic = new RequestLogic.Builder()
                .setTaskId("bindMobile")
                .setRequest(request)
                .build();
        GeneralResponse response = requestLogic.executeSync(GeneralResponse.class);
        if (response.respCode != 0) {
            loadingDialog.dismiss();
            ToastUtil.showCustomToast(ErrorMessages.getErrorMessage(response.respError.code));
        }
    }

    /**
     * Asynchronous refresh used when the name is unchanged; as in updateUsername, the intent's
     * session is saved and updated with the response before goHome.
     */
    private void fetchUserInfo() {
        GetUserInfoRequest request = new GetUserInfoRequest();
        request.addHeaders("Authorization", "token " + session.access_token.token);
        RequestLogic requestLogic = new RequestLogic.Builder()
                .setTaskId("GetUserInfo")
                .setRequest(request)
                .setListener(new KoalaTaskListener<SessionResponse>() {
                    @Override
                    protected void onResponse(SessionResponse response) {
                        handleUserInfoResponse(response);
                    }

                    protected void handleUserInfoResponse(SessionResponse userResponse) {
                        if (userResponse.respCode == 0) {
                            UserPreferences.getInstance().saveSession(session);
                            UserPreferences.getInstance().updateSession(userResponse);
                            goHome();
                        } else {
                            loadingDialog.dismiss();
                            ToastUtil.showCustomToast(ErrorMessages.getErrorMessage(userResponse.respError.code));
                        }
                    }
                }).build();
        requestLogic.execute();
    }

    private void showNicknameLimit() {
        ToastUtil.showCustomToast(getString(R.string.input_nickname_limit));
    }

    private void goHome() {
        Intent intent = new Intent();
        // With MainApplication.enabled, an existing current activity means all tracked activities
        // are finished and nothing new starts; otherwise the task is cleared and HomeActivity
        // opens with the last space, or LandingActivity when no space is stored.
        if (MainApplication.enabled) {
            if (MainApplication.getCurrentActivity() != null) {
                MainApplication.finishAllActivities();
                return;
            } else {
                Space openedSpace = UserPreferences.getInstance().getLastSpace();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                if (openedSpace != null) {
                    intent.setClass(ModifyNicknameActivity.this, HomeActivity.class);
                    intent.putExtra("intent_space", openedSpace);
                    startActivity(intent);
                } else {
                    intent.setClass(ModifyNicknameActivity.this, LandingActivity.class);
                    startActivity(intent);
                }
                finish();
                return;
            }
        } else {
            // Otherwise HomeActivity is the target, with a MyFragment extra; it is started only
            // when no current activity is tracked, and if one is, all tracked activities are
            // finished instead.
            intent.putExtra("MyFragment", "MyFragment");
            intent.setClass(this, HomeActivity.class);
        }
        if (MainApplication.getCurrentActivity() == null) {
            startActivity(intent);
        } else {
            MainApplication.finishAllActivities();
        }
        finish();
    }
}
