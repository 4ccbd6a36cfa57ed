package com.calmevel.morespace.views.banner.loader;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * Makes the page views of a BannerView and loads each page's image into them.
 */
public abstract class BannerImageLoader {

    public abstract ImageView createImageView(Context context);

    /**
     * path is the entry given to BannerView.setImages for this page.
     */
    public abstract void displayImage(Context context, Object path, ImageView imageView);

    /**
     * The view of one page. By default the image view itself.
     */
    public View createView(Context context) {
        return createImageView(context);
    }
}
