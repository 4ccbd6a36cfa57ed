/*
 * Builds a PATCH request to the user reset password path, choosing the passport or main host by
 * MainApplication.enabled.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class ResetPwdRequest extends BaseRequest {

    public ResetPwdRequest() {
        if (MainApplication.enabled) {
            this.url = NetworkConstants.getInstance().getPassportUrl()
                    + "/user/reset_password";
        } else {
            this.url = NetworkConstants.getInstance().getHost()
                    + "/user/reset_password";
        }
        this.method = KoalaRequestType.PATCH;
        // Every instance carries country_code set to the fixed string "86", added after the URL
        // and method are set.
        addParams("country_code", "86");
    }
}
