// Stand-in for the WeChat SDK's IWXAPI (com.tencent.mm.sdk.openapi, not served by any registry).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

/** The app's handle on WeChat; see WXAPIFactory for the stand-in's behaviour. */
public interface IWXAPI {

    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);

    /** Hands the response carried by the intent's extras to handler.onResp; false when it carries none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
