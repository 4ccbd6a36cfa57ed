/*
 * Builds a DELETE request for one reaction on one topic; both ids go into the path, extending the
 * URL ReactionTopicIdRequest posts to.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class ReactionDelTopicIdRequest extends BaseRequest {
    public ReactionDelTopicIdRequest(String topicId, String reactionId) {
        super(NetworkConstants.getInstance().getHost() + "/topics/" + topicId + "/reactions/" + reactionId,
                KoalaRequestType.DELETE);
    }
}
