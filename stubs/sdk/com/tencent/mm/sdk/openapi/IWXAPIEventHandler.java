// Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): callbacks for what WeChat sends to the app.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Implemented by the app's WXEntryActivity; called from IWXAPI.handleIntent.
 */
public interface IWXAPIEventHandler {

    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
