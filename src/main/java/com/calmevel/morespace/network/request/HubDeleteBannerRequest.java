/*
 * Builds a DELETE request for one banner; the id is appended directly to the admin banners path,
 * as in the banner update request.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class HubDeleteBannerRequest extends BaseRequest {

    public HubDeleteBannerRequest(String bannerId) {
        super(NetworkConstants.getInstance().getHost() + "/admin/banners/" + bannerId,
                KoalaRequestType.DELETE);
    }
}
