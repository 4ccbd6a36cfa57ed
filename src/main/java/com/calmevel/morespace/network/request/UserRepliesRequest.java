/*
 * Describes a GET request for the replies written by one user, the id placed between /users/ and
 * /replies.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class UserRepliesRequest extends BaseRequest {

    public UserRepliesRequest(String id) {
        super(NetworkConstants.getInstance().getHost() + "/users/" + id + "/replies", KoalaRequestType.GET);
    }

}
