/*
 * Builds a POST to the topics path of one board on the main host, with the board id placed between
 * boards and topics.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class PublishTopicRequest extends BaseRequest {
    public PublishTopicRequest(String boardId) {
        super(NetworkConstants.getInstance().getHost() + "/boards/" + boardId + "/topics",
                KoalaRequestType.POST);
    }
}
