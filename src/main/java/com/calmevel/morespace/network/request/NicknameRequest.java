/*
 * Builds a POST to the username validation path, on the passport URL or the main host depending on
 * MainApplication.enabled.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class NicknameRequest extends BaseRequest {

    public NicknameRequest() {
        // Both branches use the same path and differ only in the base; the method is set
        // afterwards, so it applies to either URL.
        if (MainApplication.enabled) {
            this.url = NetworkConstants.getInstance().getPassportUrl()
                    + "/validates/username";
        } else {
            this.url = NetworkConstants.getInstance().getHost()
                    + "/validates/username";
        }
        this.method = KoalaRequestType.POST;
    }
}
