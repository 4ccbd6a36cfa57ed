/*
 * Sends a POST, not a GET, to the main host's user invitation codes path; the URL carries no extra
 * id.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

/**
 * 获取用户邀请码
 */
public class PostMyInvitationRequest extends BaseRequest {

    public PostMyInvitationRequest() {
        super(NetworkConstants.getInstance().getHost() + "/user/invitation_codes",
                KoalaRequestType.POST);
    }
}
