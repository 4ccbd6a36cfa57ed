/*
 * Builds a POST to a topic's reactions collection on the main host; the reaction delete request
 * appends a reaction id to this URL.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class ReactionTopicIdRequest extends BaseRequest {

    public ReactionTopicIdRequest(String topicId) {
        super(NetworkConstants.getInstance().getHost() + "/topics/" + topicId + "/reactions",
                KoalaRequestType.POST);
    }
}
