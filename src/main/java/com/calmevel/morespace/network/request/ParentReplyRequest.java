/*
 * Builds a GET request for a single reply by id on the main host; a null id becomes the text
 * "null" in the path.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class ParentReplyRequest extends BaseRequest {
    public ParentReplyRequest(String replyId) {
        super(NetworkConstants.getInstance().getHost() + "/replies/" + replyId,
                KoalaRequestType.GET);
    }
}
