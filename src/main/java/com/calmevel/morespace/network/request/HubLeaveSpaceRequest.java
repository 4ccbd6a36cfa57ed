/*
 * Builds a DELETE request to the main host's space leave path; the URL names no space.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class HubLeaveSpaceRequest extends BaseRequest {

    public HubLeaveSpaceRequest() {
        super(NetworkConstants.getInstance().getHost() + "/space/leave",
                KoalaRequestType.DELETE);
    }

}
