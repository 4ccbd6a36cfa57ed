/*
 * Builds a PATCH to /user/change_phone_number on the regular host, with country_code preset to 86,
 * the same fixed value the mobile binding request sends.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class ChangePhoneNumberRequest extends BaseRequest {

    public ChangePhoneNumberRequest() {
        super(NetworkConstants.getInstance().getHost() + "/user/change_phone_number", KoalaRequestType.PATCH);
        addParams("country_code", "86");
    }

}
