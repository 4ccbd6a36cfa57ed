package com.calmevel.morespace.views.banner.listener;

/**
 * Told which page of a BannerView was tapped.
 */
public interface OnBannerPageChangeListener {

    /**
     * position is the index into the images given to BannerView.setImages.
     */
    void onPageClick(int position);
}
