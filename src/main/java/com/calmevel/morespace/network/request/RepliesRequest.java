/*
 * Builds a GET request for a topic's replies on the main host, the same URL PublishReplyRequest
 * posts to.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class RepliesRequest extends BaseRequest {
    public RepliesRequest(String topitId) {
        super(NetworkConstants.getInstance().getHost() + "/topics/" + topitId + "/replies",
                KoalaRequestType.GET);
    }
}
