/*
 * Holds the fields of one banner, and cloneBanner() turns them into a model Banner.
 */
package com.calmevel.morespace.network.response;

import com.calmevel.morespace.network.response.model.Banner;
import com.calmevel.morespace.network.response.model.Jumpable;

public class HubAddBannerResponse extends BaseResponse {

    public String id;
    public String banner_type;
    public String title;
    public String subtitle;
    public AvatarResponse image;
    public Jumpable jumpable;
    public boolean ad;


    /**
     * Copies all seven fields one to one into a new Banner; image and jumpable are shared
     * references, so a change made through either object shows in both.
     */
    public Banner cloneBanner() {
        Banner banner = new Banner();
        banner.id = this.id;
        banner.banner_type = this.banner_type;
        banner.title = this.title;
        banner.subtitle = this.subtitle;
        banner.image = this.image;
        banner.jumpable = this.jumpable;
        banner.ad = this.ad;
        return banner;

    }
}
