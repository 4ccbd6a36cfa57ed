/*
 * Builds a POST to the regular host's /closed_topics collection, with no parameters preset.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class CloseTopicRequest extends BaseRequest {
    public CloseTopicRequest() {
        super(NetworkConstants.getInstance().getHost() + "/closed_topics", KoalaRequestType.POST);
    }
}
