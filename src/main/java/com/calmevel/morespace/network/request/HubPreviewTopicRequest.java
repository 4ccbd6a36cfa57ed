/*
 * Builds a GET request for the topics of a space, with the host resolved by getPreviewHost from
 * the given identifier string.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class HubPreviewTopicRequest extends BaseRequest {

    public HubPreviewTopicRequest(String identifier) {
        super(NetworkConstants.getInstance().getPreviewHost(identifier) + "/topics",
                KoalaRequestType.GET);
    }
}
