/*
 * Builds a GET for /hub/categories, always on the admin host rather than the regular one.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class CategoriesRequest extends BaseRequest {

    public CategoriesRequest() {
        super(NetworkConstants.getInstance().getAdminHost() + "/hub/categories", KoalaRequestType.GET);
    }

}
