/*
 * Describes a GET request for the user search endpoint, its URL taken from the NetworkConstants
 * host.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class SearchUserRequest extends BaseRequest {

    public SearchUserRequest() {
        super(NetworkConstants.getInstance().getHost() + "/search/users", KoalaRequestType.GET);
    }
}
