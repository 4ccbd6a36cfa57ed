/*
 * Builds a POST to the regular host's /banned_users collection, with the body left to callers.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class BannedUserRequest extends BaseRequest{
    public BannedUserRequest() {
        super(NetworkConstants.getInstance().getHost() + "/banned_users", KoalaRequestType.POST);
    }
}
