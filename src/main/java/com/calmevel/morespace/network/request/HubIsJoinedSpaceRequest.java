/*
 * Builds a GET request to the joined path of a space, with the host returned by getPreviewHost for
 * the space's identifier.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;
import com.calmevel.morespace.network.response.model.Space;

public class HubIsJoinedSpaceRequest extends BaseRequest {

    /**
     * Reading space.identifier throws NullPointerException when space is null.
     */
    public HubIsJoinedSpaceRequest(Space space) {
        super(NetworkConstants.getInstance().getPreviewHost(space.identifier) + "/space/joined",
                KoalaRequestType.GET);
    }

}
