/*
 * One shared click listener that opens the clicked view's tagged image full screen with a
 * shared-element transition.
 */
package com.calmevel.morespace.util.media;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.ui.function.im.PrivateLetterImageActivity;

public class ImagePreviewListener implements View.OnClickListener {

    private static ImagePreviewListener instance;

    public static ImagePreviewListener getInstance() {
        if (instance == null) {
            instance = new ImagePreviewListener();
        }
        return instance;
    }

    @Override
    public void onClick(View v) {
        // Both paths come from view tags the caller must set; a missing tag gives a null extra.
        String imgPath = (String) v.getTag(R.id.icc_tag_image_path);
        String originalImgPath = (String) v.getTag(R.id.icc_tag_image_original_path);

        Intent intent = new Intent();
        intent.setClass(v.getContext(), PrivateLetterImageActivity.class);
        intent.putExtra("intent_img_path", imgPath);
        intent.putExtra("intent_original_img_path", originalImgPath);
        android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat
                .makeSceneTransitionAnimation((Activity)v.getContext(), v, "picture");
        try {
            android.support.v4.content.ContextCompat
                    .startActivity(v.getContext(), intent, options.toBundle());
        } catch (Exception e) {
            e.printStackTrace();
            // If the animated start throws, the same intent is started without options.
            v.getContext().startActivity(intent);
        }

    }
}
