/*
 * Builds a GET to the regular host's /user/invitation_codes path, with no parameters preset.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class GetMyInvitationRequest extends BaseRequest{
    public GetMyInvitationRequest() {
        super(NetworkConstants.getInstance().getHost() + "/user/invitation_codes", KoalaRequestType.GET);
    }
}
