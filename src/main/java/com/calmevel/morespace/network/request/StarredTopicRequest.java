/*
 * Describes a POST to the user's favorited topics path; UnStarredTopicRequest targets the same URL
 * with DELETE instead.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class StarredTopicRequest extends BaseRequest {

    public StarredTopicRequest() {
        super(NetworkConstants.getInstance().getHost() + "/user/favorited_topics", KoalaRequestType.POST);
    }
}
