/*
 * Builds a POST request to the main host's move topics path; no topic id is part of the URL.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class MoveTopicRequest extends BaseRequest {
    public MoveTopicRequest() {
        super(NetworkConstants.getInstance().getHost() + "/move_topics",
                KoalaRequestType.POST);
    }
}
