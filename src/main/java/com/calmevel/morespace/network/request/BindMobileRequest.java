/*
 * Builds a POST that binds a mobile number, sent to the passport server or the regular host, with
 * the country code preset.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class BindMobileRequest extends BaseRequest {

    public BindMobileRequest() {
        // Like its siblings, this follows MainApplication.enabled to reach the passport server.
        super((MainApplication.enabled ? NetworkConstants.getInstance().getPassportUrl()
                : NetworkConstants.getInstance().getHost()) + "/user/bind_mobile", KoalaRequestType.POST);
        // The country code is fixed at 86 and added before any parameters the caller supplies.
        addParams("country_code", "86");
    }

}
