package com.calmevel.morespace.util;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.calmevel.morespace.network.response.model.User;
import com.calmevel.morespace.ui.fragment.home.TopicLoadImageActivity;
import com.calmevel.morespace.ui.fragment.me.MyProfileActivity;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Click behaviour shared by list rows: opening a user's profile and opening an image in the
 * full-screen viewer.
 */
public class ViewHelper {

    /**
     * Opens the profile of the user.
     */
    public static void openProfile(Context context, User user) {
        Intent intent = new Intent();
        intent.setClass(context, MyProfileActivity.class);
        // MyProfileActivity reads the user under this key.
        intent.putExtra("intent_user", user);
        context.startActivity(intent);
    }

    /**
     * Makes a click on the image view open the image at url, of the given size, in the image
     * viewer.
     */
    public static void bindImageView(final SimpleDraweeView imageView, final String url, final int width, final int height) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(v.getContext(), TopicLoadImageActivity.class);
                intent.putExtra("intent_img_click", url);
                intent.putExtra("intent_img_width", width);
                intent.putExtra("intent_img_height", height);
                v.getContext().startActivity(intent);
            }
        });
    }
}
