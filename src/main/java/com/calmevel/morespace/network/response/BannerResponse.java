/*
 * Holds a list of Banner items with their Meta; banners starts as an empty list rather than null.
 */
package com.calmevel.morespace.network.response;

import com.calmevel.morespace.network.response.model.Banner;
import com.calmevel.morespace.network.response.model.Meta;

import java.util.ArrayList;
import java.util.List;

public class BannerResponse extends BaseResponse {
    public List<Banner> banners = new ArrayList<>();

    public Meta meta;
}
