/*
 * Builds a POST to /admin/banners on the regular host rather than the admin host.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class HubAddBannerRequest extends BaseRequest{

    public HubAddBannerRequest() {
        super(NetworkConstants.getInstance().getHost() + "/admin/banners", KoalaRequestType.POST);
    }
}
