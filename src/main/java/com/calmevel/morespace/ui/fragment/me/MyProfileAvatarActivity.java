/*
 * Lets the user pick, crop, preview and upload a new profile picture. onCreate reads the session
 * passed in the intent, shows its current avatar fitted to the screen, and wires the toolbar menu
 * to the photo picker. Picker results come back through onActivityResult, which starts the crop
 * step. When the crop returns, it decodes the image, previews it and hands compressed bytes to
 * uploadAvatar. A successful upload writes the new avatar into the session object and broadcasts
 * it as a UserInfoEvent.
 */
package com.calmevel.morespace.ui.fragment.me;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.controller.PhotoPicker;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.ImageUtils;
import com.calmevel.morespace.util.ScreenUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.views.LoadingDialog;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.AvatarRequest;
import com.calmevel.morespace.network.request.BaseRequest;
import com.calmevel.morespace.network.response.AvatarResponse;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.views.SoleToolbar;
import com.yalantis.ucrop.UCrop;

import java.io.File;

public class MyProfileAvatarActivity extends BaseActivity {

    /**
     * Runs the pick and crop flow and keeps its temporary images, which uploadAvatar clears only
     * after the server accepts the new avatar.
     */
    private PhotoPicker imagePicker;
    private LoadingDialog loadingDialog;
    /**
     * The session received from the caller; uploadAvatar replaces its avatar and posts this same
     * object in the UserInfoEvent.
     */
    private SessionResponse session;
    private ImageView avatarView;


    // 上传头像
    private void uploadAvatar(byte[] bytes) {
        loadingDialog.show();
        AvatarRequest request = new AvatarRequest(true);
        if (bytes != null) {
            RequestBody body = RequestBody.create(MediaType.parse("image/*"), bytes);
            request.addExtra(new BaseRequest.Request("avatar", "avatar.jpg", body));
        }
        KoalaTaskListener listener = new KoalaTaskListener<AvatarResponse>() {
            // On respCode 0 the dialog closes, the session is updated and temp images are cleared.
            // On any other code the error is handled and the screen stays open for another pick.
            protected void onAvatarResponse(AvatarResponse response) {
                if (response.respCode == 0) {
                    loadingDialog.dismiss();
                    session.avatar = response;

                    imagePicker.clearTempImages();

                    EventBus.getInstance().post(new UserInfoEvent(session));
                } else {
                    loadingDialog.dismiss();
                    ErrorMessages.handleError(response.respError.code);
                }
            }

            @Override
            protected void onResponse(AvatarResponse response) {
                onAvatarResponse((AvatarResponse) response);
            }
        };
        new RequestLogic.Builder()
                .setTaskId("set_avatar")
                .setRequest(request)
                .setListener(listener)
                .build()
                .execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or crop returns before any branch, so nothing is cropped or uploaded.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        } else if (requestCode == 4113) {
            imagePicker.startCrop(data, true);
        } else if (requestCode == 4114) {
            imagePicker.startCrop(data, false);
        }

        // crop finished
        if (resultCode == Activity.RESULT_OK && requestCode == 69) {
            Uri resultUri = UCrop.getOutput(data);
            if (resultUri != null) {
                String imgPath = resultUri.getPath();
                if (!TextFormatter.isBlank(imgPath)) {
                    imgPath = "file://" + imgPath;
                    Uri uri = Uri.parse(imgPath);
                    if (uri != null) {

                        Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());
                        Matrix matrix = new Matrix();
                        // Fits the screen while keeping the aspect ratio. For a 1080x1920 screen
                        // and a 540x540 crop, scaleWidth is 2.0 and scaleHeight about 3.56, so 2.0
                        // is used and the preview is 1080x1080.
                        float scaleWidth = ((float) ScreenUtils.getScreenWidth() / bitmap.getWidth());
                        float scaleHeight = ((float) ScreenUtils.getScreenHeight() / bitmap.getHeight());
                        float scale = Math.min(scaleWidth, scaleHeight);
                        matrix.setScale(scale, scale);
                        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                        avatarView.setImageBitmap(scaledBitmap);

                        // The unscaled cropped bitmap is compressed, not the preview copy. If
                        // compression returns null, nothing is uploaded.
                        byte[] bytes = ImageUtils.compressBitmap(bitmap, 100);
                        if (bytes != null) {
                            uploadAvatar(bytes);
                        }
                    }
                }
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            // crop failed
            UCrop.getError(data);
            // Matches a crop error result whatever the requestCode. The user sees a toast and the
            // shown avatar stays.
            ToastUtil.showResToast(R.string.cut_photo_error);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_avatar);
        // The caller must supply a session with a non-null avatar, since its url is read below
        // without a check.
        session = (SessionResponse) getIntent().getSerializableExtra("intent_session");

        loadingDialog = new LoadingDialog(this);
        imagePicker = new PhotoPicker(this);

        SoleToolbar toolbar = (SoleToolbar) findViewById(R.id.toolbar);

        toolbar.setTitle(R.string.make_avatar);
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setToolbarMenu(toolbar, R.menu.menu_avatar, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Any item in the avatar menu opens the picker with the argument 300.
                imagePicker.selectPhotoAction(300, null);
                return false;
            }
        });


        //设置头像

        avatarView = (ImageView) findViewById(R.id.my_avatar);

        // Requests the current avatar resized to a screen-width square, with a limit argument of
        // 1024*300 = 307200. With no file back, the view keeps its layout default.
        File file = ImageUtils.getResizedImageFile(session.avatar.url, ScreenUtils.getScreenWidth(), ScreenUtils.getScreenWidth(), 1024 * 300);
        if (file != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());

            Matrix matrix = new Matrix();
            float scaleWidth = ((float) ScreenUtils.getScreenWidth() / bitmap.getWidth());
            float scaleHeight = ((float) ScreenUtils.getScreenHeight() / bitmap.getHeight());
            float scale = Math.min(scaleWidth, scaleHeight);
            matrix.setScale(scale, scale);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            avatarView.setImageBitmap(bitmap);

        }

        // The attacher adds pinch zoom and panning to the avatar view, and CENTER_INSIDE starts
        // with the whole image visible.
        new uk.co.senab.photoview.PhotoViewAttacher(avatarView).setScaleType(ImageView.ScaleType.CENTER_INSIDE);


    }
}
