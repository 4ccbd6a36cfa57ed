/*
 * Builds a POST to the regular host's /check_invitation_codes path, with no parameters preset.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class CheckInvitationRequest extends BaseRequest{

    public CheckInvitationRequest() {
        super(NetworkConstants.getInstance().getHost() + "/check_invitation_codes", KoalaRequestType.POST);
    }
}
