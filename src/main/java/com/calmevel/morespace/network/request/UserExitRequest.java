/*
 * Describes a DELETE request on /logout at the shared host; unlike the login request, it adds no
 * params.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class UserExitRequest extends BaseRequest {

    public UserExitRequest() {
        super(NetworkConstants.getInstance().getHost() + "/logout", KoalaRequestType.DELETE);
    }
}
