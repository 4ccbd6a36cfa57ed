/*
 * Event that carries one Banner, held in a public field set by its constructor.
 */
package com.calmevel.morespace.integration;

import com.calmevel.morespace.network.response.model.Banner;
import com.calmevel.morespace.util.event.Event;

public class BannerEvent implements Event {

    public Banner banner;

    public BannerEvent(Banner b) {
        banner = b;
    }
}
