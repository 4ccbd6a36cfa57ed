/*
 * Builds a DELETE request to the main host's closed topics path; no topic id is in the URL.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class ReopenTopicRequest extends BaseRequest {
    public ReopenTopicRequest() {
        super(NetworkConstants.getInstance().getHost() + "/closed_topics",
                KoalaRequestType.DELETE);
    }

}
