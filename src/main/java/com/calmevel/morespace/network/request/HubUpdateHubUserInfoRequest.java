/*
 * Builds a PATCH request to the passport user path; HubUserInfoRequest reads the same URL with
 * GET.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class HubUpdateHubUserInfoRequest extends BaseRequest {

    public HubUpdateHubUserInfoRequest() {
        super(NetworkConstants.getInstance().getPassportUrl() + "/user",
                KoalaRequestType.PATCH);
    }
}
