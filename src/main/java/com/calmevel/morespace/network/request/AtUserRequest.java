/*
 * Builds a GET to the regular host's user typeahead search path; no parameters are set here.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class AtUserRequest extends BaseRequest{
    public AtUserRequest() {
        super(NetworkConstants.getInstance().getHost() + "/search/users/typeahead", KoalaRequestType.GET);
    }
}
