/*
 * Builds a GET to the regular host's /user/favorited_topics path, with no parameters preset.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class FavTopicRequest extends BaseRequest {

    public FavTopicRequest() {
        super(NetworkConstants.getInstance().getHost() + "/user/favorited_topics", KoalaRequestType.GET);
    }

}
