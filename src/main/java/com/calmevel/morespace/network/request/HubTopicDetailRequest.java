/*
 * Builds a GET request for a single topic on the preview host chosen by the space's identifier;
 * appending /replies to this URL gives the hub reply request.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;
import com.calmevel.morespace.network.response.model.Space;

public class HubTopicDetailRequest extends BaseRequest {

    public HubTopicDetailRequest(Space space, String topicId) {
        super(NetworkConstants.getInstance().getPreviewHost(space.identifier) + "/topics/" + topicId,
                KoalaRequestType.GET);
    }
}
