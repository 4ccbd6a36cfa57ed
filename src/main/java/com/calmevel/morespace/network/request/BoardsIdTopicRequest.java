/*
 * Builds a GET for the topics of one board; e.g. id 5 gives /boards/5/topics on the regular host.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class BoardsIdTopicRequest extends BaseRequest {

    public BoardsIdTopicRequest(String id) {
        super(NetworkConstants.getInstance().getHost() + "/boards/" + id + "/topics", KoalaRequestType.GET);
    }

}
