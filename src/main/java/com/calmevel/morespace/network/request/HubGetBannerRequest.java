/*
 * Builds a GET request for the admin banners collection on the main host; no banner id is included
 * in the URL.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class HubGetBannerRequest extends BaseRequest {

    public HubGetBannerRequest() {
        super(NetworkConstants.getInstance().getHost() + "/admin/banners",
                KoalaRequestType.GET);
    }

}
