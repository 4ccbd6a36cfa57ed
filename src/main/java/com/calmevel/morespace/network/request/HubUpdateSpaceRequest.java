/*
 * Builds a PATCH request for a space on the admin host's hub spaces path, taking the id from
 * space.identifier, so a null space throws NullPointerException.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;
import com.calmevel.morespace.network.response.model.Space;

public class HubUpdateSpaceRequest extends BaseRequest {

    public HubUpdateSpaceRequest(Space space) {
        super(NetworkConstants.getInstance().getAdminHost() + "/hub/spaces/" + space.identifier,
                KoalaRequestType.PATCH);
    }
}
