/*
 * Describes a DELETE request against the /banned_users endpoint of the shared host; the URL itself
 * names no user.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class UnBannedUserRequest extends BaseRequest {

    public UnBannedUserRequest() {
        super(NetworkConstants.getInstance().getHost() + "/banned_users", KoalaRequestType.DELETE);
    }
}
