/*
 * Builds the registration POST request for one of three sign-up kinds, picking the URL from the
 * kind and MainApplication.enabled. It then attaches the same four device parameters the mobile
 * login request sends.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;
import com.calmevel.morespace.util.SystemInfoUtils;

import java.io.Serializable;

/**
 * 注册 mobile/wechat/weibo
 */
public class RegistrationsRequest extends BaseRequest implements
        Serializable {

    /**
     * Holds the sign-up kind; the switch reads this field, not the parameter, so it must be
     * assigned before the switch.
     */
    public int    type;

    /**
     * Kinds the switch handles; any other value matches no case, and the switch then assigns no
     * url.
     */
    public static final int    MOBILE = 0;
    public static final int    WECHAT = 1;
    public static final int    WEIBO  = 2;

    public RegistrationsRequest(int type2) {
        this.method = KoalaRequestType.POST;
        this.type = type2;
        // With enabled true all three kinds share the passport /register path; otherwise mobile
        // uses host plus /register and the others add a segment, e.g. WECHAT with enabled false
        // gives host plus /register/wechat.
        switch (type) {
            case MOBILE:
                if (MainApplication.enabled) {
                    this.url = NetworkConstants.getInstance().getPassportUrl()
                            + "/register";
                } else {
                    this.url = NetworkConstants.getInstance().getHost()
                            + "/register";
                }
                break;
            case WECHAT:
                if (MainApplication.enabled) {
                    this.url = NetworkConstants.getInstance().getPassportUrl()
                            + "/register";
                } else {
                    this.url = NetworkConstants.getInstance().getHost()
                            + "/register/wechat";
                }
                break;
            case WEIBO:
                if (MainApplication.enabled) {
                    this.url = NetworkConstants.getInstance().getPassportUrl()
                            + "/register";
                } else {
                    this.url = NetworkConstants.getInstance().getHost()
                            + "/register/weibo";
                }
                break;
        }
        // Device parameters are added whatever the type, after the URL is chosen.
        addParams("device_id", SystemInfoUtils.getCurrentUserId());
        addParams("device_name", SystemInfoUtils.getDeviceModel());
        addParams("device_system", SystemInfoUtils.getSdkVersion());
        addParams("app_version", SystemInfoUtils.getAppVersionName());
    }

}
