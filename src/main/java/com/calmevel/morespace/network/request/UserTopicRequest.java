/*
 * Describes a GET request for one user's topics, sharing the /users/{id} prefix with the profile
 * and replies requests.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class UserTopicRequest extends BaseRequest {

    public UserTopicRequest(String id) {
        super(NetworkConstants.getInstance().getHost() + "/users/" + id + "/topics", KoalaRequestType.GET);
    }
}
