/*
 * Builds a GET for one banner, with the id appended directly as the last path segment.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class BannerRequest extends BaseRequest {

    public BannerRequest(String id) {
        super(NetworkConstants.getInstance().getHost() + "/banners/" + id, KoalaRequestType.GET);
    }

}
