/*
 * Builds a GET request to the main host's settings path, with no parameters added here.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class InvitationRequest extends BaseRequest {

    public InvitationRequest() {
        super(NetworkConstants.getInstance().getHost() + "/settings",
                KoalaRequestType.GET);
    }
}
