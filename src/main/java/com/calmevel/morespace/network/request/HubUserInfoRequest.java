/*
 * Builds a GET request to the passport user path; the update counterpart sends PATCH to the same
 * URL.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class HubUserInfoRequest extends BaseRequest {
    public HubUserInfoRequest() {
        super(NetworkConstants.getInstance().getPassportUrl() + "/user",
                KoalaRequestType.GET);
    }
}
