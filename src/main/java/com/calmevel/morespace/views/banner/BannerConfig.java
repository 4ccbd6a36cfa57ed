package com.calmevel.morespace.views.banner;

/**
 * Settings for {@link BannerView}.
 */
public class BannerConfig {

    /**
     * Page transition of BannerView.setBannerAnimation: the plain ViewPager slide.
     */
    public static final int DEFAULT = 0;
}
