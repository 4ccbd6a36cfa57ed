/*
 * Builds a GET request for the replies near one reply id, using the main host's replies path plus
 * a near segment.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class NearRepliesRequest extends BaseRequest {

    public NearRepliesRequest(String replyId) {
        super(NetworkConstants.getInstance().getHost() + "/replies/" + replyId + "/near",
                KoalaRequestType.GET);
    }
}
