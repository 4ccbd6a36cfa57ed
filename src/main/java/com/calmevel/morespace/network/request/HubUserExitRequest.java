/*
 * Builds a DELETE request to the passport logout path, while LogoutRequest sends DELETE to the
 * main host's logout path.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class HubUserExitRequest extends BaseRequest {
    public HubUserExitRequest() {
        super(NetworkConstants.getInstance().getPassportUrl() + "/logout",
                KoalaRequestType.DELETE);
    }
}
