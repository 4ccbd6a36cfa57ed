/*
 * Builds the POST request that either asks for a verification code or checks one, picking the
 * passport URL when MainApplication.enabled is set and the ordinary host otherwise. Both kinds
 * carry the same fixed country_code param.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class VerificationCodeRequest extends BaseRequest {

    public static final int GET_CODE = 0;
    public static final int VERIFY_CODE = 1;

    public VerificationCodeRequest(int type) {
        method = KoalaRequestType.POST;
        // A type other than GET_CODE or VERIFY_CODE assigns no url here, yet still gets the
        // country code.
        switch (type) {
            case GET_CODE:
                if (MainApplication.enabled) {
                    url = NetworkConstants.getInstance().getPassportUrl() + "/verification_codes";
                } else {
                    url = NetworkConstants.getInstance().getHost() + "/verification_codes";
                }
                break;
            case VERIFY_CODE:
                if (MainApplication.enabled) {
                    url = NetworkConstants.getInstance().getPassportUrl() +
                            "/verification_codes/verify";
                } else {
                    url = NetworkConstants.getInstance().getHost() + "/verification_codes/verify";
                }
                break;
        }
        // Placed after the switch so both kinds send it.
        addParams("country_code", "86");
    }
}
