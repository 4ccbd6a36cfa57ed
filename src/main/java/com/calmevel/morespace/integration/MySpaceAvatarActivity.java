/*
 * Shows the current space's icon with zoom support and replaces it through a pick, crop and upload
 * sequence. The toolbar menu asks PhotoPicker to select a photo. onActivityResult passes the
 * selection to PhotoPicker.startCrop, and when the crop returns it shows the image, encodes it as
 * PNG and calls uploadAvatar. A successful update clears the picker's temp images and posts an
 * EmptyEvent, which ManageSpaceActivity answers by reloading the space.
 */
package com.calmevel.morespace.integration;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.controller.PhotoPicker;
import com.calmevel.morespace.controller.SpaceController;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.HubUpdateSpaceRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.SpaceResponse;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.FileUtils;
import com.calmevel.morespace.util.ImageUtils;
import com.calmevel.morespace.util.ScreenUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.views.LoadingDialog;
import com.calmevel.morespace.views.SoleToolbar;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.UUID;

public class MySpaceAvatarActivity extends BaseActivity {
    private ImageView avatarView;
    private LoadingDialog loadingDialog;
    private PhotoPicker photoPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_avatar);
        loadingDialog = new LoadingDialog(this);
        photoPicker = new PhotoPicker(this);
        SoleToolbar toolbar = (SoleToolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.space_icon);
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
                // The selection result returns through onActivityResult, which passes it to
                // PhotoPicker.startCrop.
                photoPicker.selectPhotoAction(300, null);
                return false;
            }
        });
        avatarView = (ImageView) findViewById(R.id.my_avatar);
        // Resizes the icon URL to a square as wide as the screen, with a size argument of 300 *
        // 1024 = 307200, and shows the resulting file through a file URI. PhotoViewAttacher adds
        // pinch zoom and keeps the image centered inside the view.
        File file = ImageUtils.getResizedImageFile(SpaceController.getInstance().getSpace().icon.url,
                ScreenUtils.getScreenWidth(), ScreenUtils.getScreenWidth(), 300 * 1024);
        avatarView.setImageURI(FileUtils.getFileUri(this, file));
        new uk.co.senab.photoview.PhotoViewAttacher(avatarView).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_CANCELED) {
            // Codes 4113 and 4114 both hand the data to PhotoPicker.startCrop and differ only in
            // its boolean argument. The crop result then comes back as code 69 with RESULT_OK.
            if (requestCode == 4113) {
                photoPicker.startCrop(data, true);
            } else if (requestCode == 4114) {
                photoPicker.startCrop(data, false);
            }
            if ((resultCode == RESULT_OK) && (requestCode == 69)) {
                Uri resultUri = UCrop.getOutput(data);
                if (resultUri != null) {
                    String path = resultUri.getPath();
                    if (!TextFormatter.isBlank(path)) {
                        Uri uri = Uri.parse("file://" + path);
                        if (uri != null) {
                            // Evicting the URI from Fresco's caches means a repeated output path
                            // shows the new crop instead of a cached earlier one.
                            ImagePipeline imagePipeline = Fresco.getImagePipeline();
                            imagePipeline.evictFromMemoryCache(uri);
                            imagePipeline.evictFromDiskCache(uri);
                            imagePipeline.evictFromCache(uri);
                            avatarView.setImageURI(uri);

                            Bitmap originBitmap = BitmapFactory.decodeFile(uri.getPath());
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            //压缩质量
                            if (originBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)) {
                                byte[] bytes = baos.toByteArray();
                                if (bytes != null) {
                                    uploadAvatar(bytes);
                                }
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

    /**
     * Sends the PNG as Base64 under icon[file] with a random UUID .png filename, together with the
     * id of SpaceController's current space. The loading dialog shown here is dismissed in both
     * branches of the response handler.
     */
    private void uploadAvatar(byte[] bytes) {
        if (bytes != null) {
            loadingDialog.show();
            HubUpdateSpaceRequest request = new HubUpdateSpaceRequest(SpaceController.getInstance().getSpace());
            request.addParams("id", SpaceController.getInstance().getSpace().id);
            request.addParams("icon[filename]", UUID.randomUUID().toString() + ".png");
            request.addParams("icon[file]", Base64.encodeToString(bytes, Base64.DEFAULT));
            RequestLogic requestLogic = new RequestLogic.Builder().setTaskId("set_avatar").setRequest(request).setListener(new
                    KoalaTaskListener<SpaceResponse>() {
                        @Override
                        protected void onResponse(SpaceResponse response) {
                            handleSpaceResponse(response);
                        }

                        protected void handleSpaceResponse(SpaceResponse response) {
                            if (response.respCode == 0) {
                                loadingDialog.dismiss();
                                photoPicker.clearTempImages();
                                // The EmptyEvent makes subscribers refetch the space; this handler
                                // does not update SpaceController's stored space.
                                EventBus.getInstance().post(new EmptyEvent());
                            } else {
                                loadingDialog.dismiss();
                                ErrorMessages.handleError(response.respError.code);
                            }
                        }
                    }).build();
            requestLogic.execute();
        }
    }
}
