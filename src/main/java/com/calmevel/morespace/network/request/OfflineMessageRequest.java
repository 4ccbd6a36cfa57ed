/*
 * Builds a GET request to the main host's messages path with no conversation or id in the URL.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class OfflineMessageRequest extends BaseRequest {

    public OfflineMessageRequest() {
        super(NetworkConstants.getInstance().getHost() + "/messages",
                KoalaRequestType.GET);
    }
}
