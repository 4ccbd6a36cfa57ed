/*
 * Builds a GET to the regular host's /boards/topics path, which takes no board id.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class BoardsRecommendTopicRequest extends BaseRequest {

    public BoardsRecommendTopicRequest() {
        super(NetworkConstants.getInstance().getHost() + "/boards/topics", KoalaRequestType.GET);
    }

}
