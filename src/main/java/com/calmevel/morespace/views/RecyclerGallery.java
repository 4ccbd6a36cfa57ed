/*
 * Wraps a BannerView carousel. setData copies each banner's image url, title, subtitle and ad flag
 * into parallel lists, configures style, animation and autoplay, then starts the banner. The inner
 * loader creates SimpleDraweeView images and loads each url through setImageURI. setListener turns
 * a clicked page index back into the stored Banner, so callers receive the model object rather
 * than a position.
 */
package com.calmevel.morespace.views;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.BannerResponse;
import com.calmevel.morespace.network.response.model.Banner;
import com.calmevel.morespace.views.banner.BannerConfig;
import com.calmevel.morespace.views.banner.BannerView;
import com.calmevel.morespace.views.banner.listener.OnBannerPageChangeListener;
import com.calmevel.morespace.views.banner.loader.BannerImageLoader;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerGallery extends FrameLayout {

    BannerView banner;

    /**
     * Kept so that a page click can be resolved to the Banner at the same index as its image.
     */
    private BannerResponse response;

    public RecyclerGallery(Context context) {
        this(context, null);
    }

    public RecyclerGallery(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerGallery(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_gallery, null);
        banner = (BannerView) view.findViewById(R.id.banner);
        banner.setImageLoader(new BannerImageAdapter());
        this.addView(view);
    }

    public void startAutoPlay(){
        if(banner != null){
            banner.startAutoPlay();
        }
    }

    public void stopAutoPlay(){
        if(banner != null){
            banner.stopAutoPlay();
        }
    }

    public void setData(BannerResponse response) {
        this.response = response;
        // The four lists stay index-aligned: entry i of each comes from response.banners at i.
        // That alignment is what lets onPageClick use the page number as an index into the
        // response.
        List<String> images = new ArrayList<>();
        List<String> title = new ArrayList<>();
        List<String> subTitle = new ArrayList<>();
        List<Boolean> isAd = new ArrayList<>();

        for(Banner item : response.banners) {
            images.add(item.image.url);
            title.add(item.title);
            subTitle.add(item.subtitle);
            isAd.add(item.ad);
        }
        // Every setter runs before start, so the banner starts with these images, titles and
        // settings already applied.
        banner.setImages(images);
        banner.setAdFlags(isAd);
        banner.setTitles(title, subTitle);
        banner.setBannerStyle(5);
        banner.setBannerAnimation(BannerConfig.DEFAULT);
        banner.setAutoPlay(true);
        banner.setDelayTime(3000);
        banner.setIndicatorGravity(7);
        banner.start();
    }

    class BannerImageAdapter extends BannerImageLoader {

        @Override
        public ImageView createImageView(Context context) {
            return new SimpleDraweeView(context);
        }

        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            // path is cast to String, so the image list must hold url strings, as setData
            // provides.
            imageView.setImageURI(Uri.parse((String) path));
        }

        @Override
        public View createView(Context context) {
            return this.createImageView(context);
        }
    }

    /**
     * The listener reads response at click time, so data set after this call is still used.
     */
    public void setListener(final OnBannerClickListener listener){
        banner.setOnBannerListener(new OnBannerPageChangeListener() {
            @Override
            public void onPageClick(int currentPage) {
                // Drops clicks on pages with no matching banner, and clicks before any response is
                // stored. For example, page 3 is dropped when only indices 0 to 2 exist.
                if(response != null && response.banners.size() > currentPage) {
                    listener.onBannerClick(response.banners.get(currentPage));
                }
            }
        });
    }

    public interface OnBannerClickListener {
        void onBannerClick(Banner banner);
    }

}
