/*
 * Builds a GET request for one space by id on the admin host's hub spaces path, the same path
 * shape the space update request uses with PATCH.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class HubGetSpaceInfoRequest extends BaseRequest {

    public HubGetSpaceInfoRequest(String spaceId) {
        super(NetworkConstants.getInstance().getAdminHost() + "/hub/spaces/" + spaceId,
                KoalaRequestType.GET);
    }

}
