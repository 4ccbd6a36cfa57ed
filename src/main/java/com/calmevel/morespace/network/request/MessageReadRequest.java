/*
 * Builds a POST request to the message_reads path of one conversation on the main host.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class MessageReadRequest extends BaseRequest {

    /**
     * The conversation id sits between the conversations segment and the message_reads segment.
     */
    public MessageReadRequest(String conversationId) {
        super(NetworkConstants.getInstance().getHost() + "/conversations/" + conversationId + "/message_reads ",
                KoalaRequestType.POST);
    }
}
