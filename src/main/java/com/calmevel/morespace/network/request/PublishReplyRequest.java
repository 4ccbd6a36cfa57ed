/*
 * Builds a POST to a topic's replies path on the main host; RepliesRequest reads the same URL with
 * GET.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class PublishReplyRequest extends BaseRequest {

    public PublishReplyRequest(String topitId) {
        super(NetworkConstants.getInstance().getHost() + "/topics/" + topitId + "/replies",
                KoalaRequestType.POST);
    }
}
