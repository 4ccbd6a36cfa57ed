/*
 * Builds a PATCH request to the passport service's set avatar path; the URL holds no user id.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class HubUpdateAvatarRequest extends BaseRequest {

    public HubUpdateAvatarRequest() {
        super(NetworkConstants.getInstance().getPassportUrl() + "/user/set_avatar",
                KoalaRequestType.PATCH);
    }
}
