/*
 * Describes a DELETE on the user's favorited topics path, the URL StarredTopicRequest posts to, so
 * only the method differs.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class UnStarredTopicRequest extends BaseRequest {

    public UnStarredTopicRequest() {
        super(NetworkConstants.getInstance().getHost() + "/user/favorited_topics", KoalaRequestType.DELETE);
    }
}
