/*
 * Builds the same GET request to the main host's admin banners path as the banner list request;
 * nothing space-specific goes into the URL.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class HubGetSpaceBannerRequest extends BaseRequest {

    public HubGetSpaceBannerRequest() {
        super(NetworkConstants.getInstance().getHost() + "/admin/banners",
                KoalaRequestType.GET);
    }

}
