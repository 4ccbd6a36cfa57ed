/*
 * Builds a GET for one conversation's messages; e.g. session s1 gives /conversations/s1/messages
 * on the regular host.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class HistoryMessageRequest extends BaseRequest {

    public HistoryMessageRequest(String sessionId) {
        super(NetworkConstants.getInstance().getHost() + "/conversations/" + sessionId + "/messages", KoalaRequestType.GET);
    }

}
