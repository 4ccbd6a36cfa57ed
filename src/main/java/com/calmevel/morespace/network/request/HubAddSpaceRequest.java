/*
 * Builds a POST to /space/join on a preview host chosen from the space's identifier. The space
 * must be non-null, because its identifier is read in the superclass call arguments.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;
import com.calmevel.morespace.network.response.model.Space;

public class HubAddSpaceRequest extends BaseRequest {

    public HubAddSpaceRequest(Space space) {
        super(NetworkConstants.getInstance().getPreviewHost(space.identifier) + "/space/join", KoalaRequestType.POST);
    }
}
