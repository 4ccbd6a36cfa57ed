/*
 * Builds the POST login request for one of three sign-in kinds, choosing its URL by kind and by
 * the MainApplication.enabled flag, then attaching device and app details as params.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.util.SystemInfoUtils;
import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

/**
 * 该类主要执行登录逻辑.
 */
public class SessionsRequest extends BaseRequest {

    public static final int MOBILE = 0;
    public static final int WECHAT = 1;
    public static final int WEIBO = 2;
    /**
     * Public so the kind chosen at construction can be read later; it is stored even when it
     * matches none of the constants.
     */
    public int type;

    public SessionsRequest(int type) {
        method = KoalaRequestType.POST;
        this.type = type;
        // With the flag set, every kind posts to the passport URL's /login. Otherwise mobile uses
        // the host's /login and the others add /wechat or /weibo. A type outside 0 to 2 matches no
        // case and assigns no url here.
        switch (type) {
            case MOBILE:
                if (MainApplication.enabled) {
                    url = NetworkConstants.getInstance().getPassportUrl() + "/login";
                } else {
                    url = NetworkConstants.getInstance().getHost() + "/login";
                }
                break;
            case WECHAT:
                if (MainApplication.enabled) {
                    url = NetworkConstants.getInstance().getPassportUrl() + "/login";
                } else {
                    url = NetworkConstants.getInstance().getHost() + "/login/wechat";
                }
                break;
            case WEIBO:
                if (MainApplication.enabled) {
                    url = NetworkConstants.getInstance().getPassportUrl() + "/login";
                } else {
                    url = NetworkConstants.getInstance().getHost() + "/login/weibo";
                }
                break;
        }

        // These four params are added for every type, an unmatched one included.
        addParams("device_id", SystemInfoUtils.getCurrentUserId());
        addParams("device_name", SystemInfoUtils.getDeviceModel());
        addParams("device_system", SystemInfoUtils.getSdkVersion());
        addParams("app_version", SystemInfoUtils.getAppVersionName());
    }
}
