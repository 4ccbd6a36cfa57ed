/*
 * Describes a GET request for one user's profile, with the given id appended to /users/ on the
 * shared host.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class UserInfoRequest extends BaseRequest {

    public UserInfoRequest(String id) {
        super(NetworkConstants.getInstance().getHost() + "/users/" + id, KoalaRequestType.GET);
    }

}
