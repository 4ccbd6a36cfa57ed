/*
 * Builds a GET request for the joined spaces list on the admin host's hub path, paired with the
 * created spaces request.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class HubMyJoinSpaceRequest extends BaseRequest {

    public HubMyJoinSpaceRequest() {
        super(NetworkConstants.getInstance().getAdminHost() + "/hub/joined_spaces",
                KoalaRequestType.GET);
    }
}
