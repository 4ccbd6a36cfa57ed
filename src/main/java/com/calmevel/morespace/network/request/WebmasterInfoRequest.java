/*
 * Describes a GET request for the webmaster details of one space, using a preview host that
 * NetworkConstants derives from the space's identifier.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;
import com.calmevel.morespace.network.response.model.Space;

public class WebmasterInfoRequest extends BaseRequest {

    public WebmasterInfoRequest(Space space) {
        super(NetworkConstants.getInstance().getPreviewHost(space.identifier) + "/space/webmaster",
                KoalaRequestType.GET);
    }
}
