/*
 * Builds a GET request for the child replies of one reply id on the main host's replies path.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class ReviewReplyRequest extends BaseRequest {

    public ReviewReplyRequest(String replyId) {
        super(NetworkConstants.getInstance().getHost() + "/replies/" + replyId + "/child_replies",
                KoalaRequestType.GET);
    }
}
