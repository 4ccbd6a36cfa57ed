/*
 * Creates a new banner, or edits the one passed as the intent_banner extra. The form holds a
 * title, a subtitle, a web link, an ad flag and an optional 16:9 cropped image. The upload button
 * opens a photo picker; onActivityResult sends the picked path to UCrop, then shows the crop and
 * stores its compressed bytes in imageBytes. The commit menu item runs submitBanner, which
 * validates the fields. After a 500 ms delay behind a loading dialog, uploadBanner sends an add or
 * an update request. On success the returned banner is posted as a BannerEvent and the screen
 * closes.
 */
package com.calmevel.morespace.integration;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.controller.PhotoPicker;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.BaseRequest;
import com.calmevel.morespace.network.request.HubAddBannerRequest;
import com.calmevel.morespace.network.request.HubUpdateBannerRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.HubAddBannerResponse;
import com.calmevel.morespace.network.response.model.Banner;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.ImageUtils;
import com.calmevel.morespace.util.ScreenUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.views.LoadingDialog;
import com.calmevel.morespace.views.MyTextView;
import com.calmevel.morespace.views.SoleToolbar;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.List;
import java.util.UUID;

public class MySpaceAddBannerActivity extends BaseActivity {
    private SimpleDraweeView bannerImage;
    private EditText urlEditText;
    private EditText titleEditText;
    private EditText subtitleEditText;
    private MyTextView adLabel;
    private Switch adSwitch;

    /**
     * Mirrors the switch through its listener and selects the ad param value, 1 or 0. The listener
     * is attached before onCreate calls setChecked(true) for an existing ad banner, so that call
     * fills this field.
     */
    private boolean adChecked;

    private LoadingDialog loadingDialog;
    /**
     * Holds the compressed bytes of the latest successful crop. While it is null, uploadBanner
     * sends no image[file] or image[filename] params.
     */
    private byte[] imageBytes;
    /**
     * Non-null when editing. It switches the request to HubUpdateBannerRequest with the banner's
     * id, and it lets submitBanner pass without a new image.
     */
    private Banner banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_space_add_banner);

        banner = (Banner) getIntent().getSerializableExtra("intent_banner");
        String titile = getIntent().getStringExtra("intent_toolbar_titile");
        loadingDialog = new LoadingDialog(this);

        SoleToolbar toolbar = (SoleToolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(titile);
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setToolbarMenu(toolbar, R.menu.menu_commit, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                submitBanner();
                return false;
            }
        });

        RelativeLayout cardView = (RelativeLayout) findViewById(R.id.banner_view);
        ViewGroup.LayoutParams cardViewParams = cardView.getLayoutParams();
        // Sizes the preview card to the full screen width at 16:9, the same ratio the crop uses.
        // On a 1080 px wide screen the height is 1080 * 9 / 16 = 607 px after integer division.
        cardViewParams.width = ScreenUtils.getScreenWidth();
        cardViewParams.height = cardViewParams.width * 9 / 16;
        bannerImage = (SimpleDraweeView) findViewById(R.id.banner_image_item_image);
        urlEditText = (EditText) findViewById(R.id.banner_upload_url);
        titleEditText = (EditText) findViewById(R.id.banner_image_item_title);
        subtitleEditText = (EditText) findViewById(R.id.banner_image_item_subtitle);
        adLabel = (MyTextView) findViewById(R.id.banner_ad);
        adSwitch = (Switch) findViewById(R.id.open_ad_switch);
        adSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                adChecked = isChecked;
                if (adChecked) {
                    adLabel.setVisibility(View.VISIBLE);
                } else {
                    adLabel.setVisibility(View.GONE);
                }
            }
        });

        findViewById(R.id.banner_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the image picker; the result arrives in onActivityResult
                new com.werb.pickphotoview.PickPhotoView.Builder(MySpaceAddBannerActivity.this)
                        .setPickPhotoSize(1).setShowCamera(true).setSpanCount(4).setLightStatusBar(true)
                        .setStatusBarColor("#ffffff").setToolbarColor("#ffffff").setToolbarIconColor("#000000").start();
            }
        });

        // Prefills the form when editing. The image is shown from its URL while imageBytes stays
        // null, so resubmitting without picking a new image sends no image params.
        if (banner != null) {
            bannerImage.setImageURI(banner.image.url);
            titleEditText.setText(banner.title);
            subtitleEditText.setText(banner.subtitle);
            urlEditText.setText(banner.jumpable.url);
            if (banner.ad) {
                adLabel.setVisibility(View.VISIBLE);
                adSwitch.setChecked(true);
            } else {
                adLabel.setVisibility(View.GONE);
                adSwitch.setChecked(false);
            }
        }
    }

    /**
     * Runs three checks in order, and the first failure shows its toast and stops. First, an image
     * exists, either a new crop or the edited banner's. Second, the link is non-empty. Third, the
     * link passes TextFormatter.isHttpUrl. Title and subtitle are not checked, so they can be sent
     * empty.
     */
    private void submitBanner() {
        if (imageBytes == null && banner == null) {
            ToastUtil.showResToast(R.string.banner_cant_be_null);
        } else if (urlEditText.getText().length() <= 0) {
            ToastUtil.showResToast(R.string.banner_jump_be_null);
        } else if (!TextFormatter.isHttpUrl(urlEditText.getText().toString())) {
            ToastUtil.showResToast(R.string.banner_url_invalid);
        } else {
            loadingDialog.show();
            // The upload is deferred 500 ms on a Handler bound to the calling thread's looper,
            // with the loading dialog already showing. The response handler dismisses that dialog.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    uploadBanner();
                }
            }, 500);
        }
    }

    /**
     * Builds the form params. Bracketed keys such as jumpable[url] and image[file] group values
     * under one name. The link type is fixed to WebPage and banner_type to home. A new image goes
     * as Base64 text with a random UUID .jpg filename. Adding and updating both use the task id
     * hub_add_banner and parse a HubAddBannerResponse.
     */
    private void uploadBanner() {
        BaseRequest request;
        if (banner == null) {
            request = new HubAddBannerRequest();
        } else {
            request = new HubUpdateBannerRequest(banner.id);
            request.addParams("id", banner.id);
        }
        request.addParams("title", titleEditText.getText().toString());
        request.addParams("subtitle", subtitleEditText.getText().toString());
        if (adChecked) {
            request.addParams("ad", "1");
        } else {
            request.addParams("ad", "0");
        }
        request.addParams("jumpable[type]", "WebPage");
        request.addParams("jumpable[url]", urlEditText.getText().toString());
        if (imageBytes != null) {
            request.addParams("image[file]", Base64.encodeToString(imageBytes, Base64.DEFAULT));
            request.addParams("image[filename]", UUID.randomUUID().toString() + ".jpg");
        }
        request.addParams("banner_type", "home");

        RequestLogic.Builder builder = new RequestLogic.Builder();
        RequestLogic requestLogic = builder.setRequest(request)
                .setTaskId("hub_add_banner")
                .setListener(new KoalaTaskListener<HubAddBannerResponse>() {
                    @Override
                    protected void onResponse(HubAddBannerResponse response) {
                        handleAddBannerResponse(response);
                    }

                    protected void handleAddBannerResponse(HubAddBannerResponse response) {
                        if (response.respCode == 0) {
                            loadingDialog.dismiss();
                            Banner banner = response.cloneBanner();
                            // Posts the banner cloned from the response before finishing, so
                            // listeners receive the server's version of the banner rather than the
                            // form fields.
                            EventBus.getInstance().post(new BannerEvent(banner));
                            finish();
                        } else {
                            loadingDialog.dismiss();
                            ErrorMessages.handleError(response.respError.code);
                        }
                    }
                })
                .build();
        requestLogic.execute();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_CANCELED) {
            if (requestCode == 21793) {
                List<String> pathList = (List<String>) data.getSerializableExtra("intent_img_list_select");
                String path = pathList.get(0);
                if (!TextFormatter.isBlank(path)) {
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
                    UCrop.of(Uri.fromFile(new File(path)), new PhotoPicker(this).getTempImageUri())
                            .withAspectRatio(16.0F, 9.0F)
                            .withMaxResultSize(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight())
                            .withOptions(options)
                            .start(this);
                }
            }

            if (resultCode == RESULT_OK && requestCode == 69) {
                Uri resultUri = UCrop.getOutput(data);
                if (resultUri != null) {
                    String path = resultUri.getPath();
                    if (!TextFormatter.isBlank(path)) {
                        Uri uri = Uri.parse("file://" + path);
                        if (uri != null) {
                            // Evicts this URI from Fresco's memory and disk caches before showing
                            // it. If the crop output path repeats between crops, the new image is
                            // then shown instead of a cached earlier one.
                            ImagePipeline imagePipeline = Fresco.getImagePipeline();
                            imagePipeline.evictFromMemoryCache(uri);
                            imagePipeline.evictFromDiskCache(uri);
                            imagePipeline.evictFromCache(uri);
                            bannerImage.setImageURI(uri);

                            Bitmap originBitmap = BitmapFactory.decodeFile(uri.getPath());
                            // submitBanner checks these bytes and uploadBanner encodes them.
                            // They stay null until a crop succeeds.
                            imageBytes = ImageUtils.compressBitmap(originBitmap, 100);
                        }
                    }
                }
            } else if (resultCode == UCrop.RESULT_ERROR) {
                // A crop error leaves imageBytes unchanged and shows a toast.
                UCrop.getError(data);
                ToastUtil.showResToast(R.string.cut_photo_error);
            }
        }
    }
}
