/*
 * Describes a GET request to Weibo's users/show API, independent of the app's own host.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class WBAccessInfoRequest extends BaseRequest {
    public WBAccessInfoRequest() {
        super("https://api.weibo.com/2/users/show.json", KoalaRequestType.GET);
    }
}
