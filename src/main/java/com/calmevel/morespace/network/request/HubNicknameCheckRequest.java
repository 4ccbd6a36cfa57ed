/*
 * Builds a POST to the passport service's username validation path, the URL NicknameRequest also
 * uses when MainApplication.enabled is true.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class HubNicknameCheckRequest extends BaseRequest {

    public HubNicknameCheckRequest() {
        super(NetworkConstants.getInstance().getPassportUrl() + "/validates/username",
                KoalaRequestType.POST);
    }
}
