/*
 * Builds the login POST request, choosing the passport or main host from MainApplication.enabled
 * and attaching device details as parameters.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;
import com.calmevel.morespace.util.SystemInfoUtils;

public class MobileLoginRequest extends BaseRequest {

    public MobileLoginRequest() {
        // When enabled is true the URL is the passport URL plus /login, otherwise the main host
        // plus /login; the method is set after either branch.
        if (MainApplication.enabled) {
            this.url = NetworkConstants.getInstance().getPassportUrl()
                    + "/login";
        } else {
            this.url = NetworkConstants.getInstance().getHost() + "/login";
        }
        this.method = KoalaRequestType.POST;
        // Four values from SystemInfoUtils are added on every construction, under device_id,
        // device_name, device_system and app_version.
        addParams("device_id", SystemInfoUtils.getCurrentUserId());
        addParams("device_name", SystemInfoUtils.getDeviceModel());
        addParams("device_system", SystemInfoUtils.getSdkVersion());
        addParams("app_version", SystemInfoUtils.getAppVersionName());
    }
}
