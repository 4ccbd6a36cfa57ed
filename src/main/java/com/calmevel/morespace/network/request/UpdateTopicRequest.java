/*
 * Describes a PATCH request for one topic, sharing the /topics/{id} URL that TopicDetailRequest
 * reads with GET.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class UpdateTopicRequest extends BaseRequest {


    public UpdateTopicRequest(String id) {
        super(NetworkConstants.getInstance().getHost() + "/topics/" + id, KoalaRequestType.PATCH);
    }

}
