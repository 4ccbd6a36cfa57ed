/*
 * Event posted by BannerDeleter after the server confirms deletion, carrying the deleted banner.
 */
package com.calmevel.morespace.ui.function.banner;

import com.calmevel.morespace.network.response.model.Banner;
import com.calmevel.morespace.util.event.Event;

public class BannerEvent implements Event {
    public Banner banner;

    public BannerEvent(Banner banner) {
        this.banner = banner;
    }
}
