/*
 * Builds a PATCH request for one banner id under the main host's admin banners path, the same URL
 * the banner delete request uses.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class HubUpdateBannerRequest extends BaseRequest {

    public HubUpdateBannerRequest(String bannerId) {
        super(NetworkConstants.getInstance().getHost() + "/admin/banners/" + bannerId,
                KoalaRequestType.PATCH);
    }
}
