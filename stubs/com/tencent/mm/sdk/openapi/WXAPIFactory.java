// Stand-in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk.openapi, not served by any registry).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Makes the stand-in IWXAPI: WeChat is reported as not installed, so sendReq reaches nothing and
 * answers false; registerApp answers true; handleIntent hands the handler the response carried
 * in the intent's extras (a SendAuth.Resp, keys in BaseResp and SendAuth.Resp; intents without one are left alone).
 */
public class WXAPIFactory {

    /**
     * Ignores context and appId; the SDK's handle is bound to the app id it is made for.
     */
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return false;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                return false;
            }

            // Never calls handler.onReq, while the SDK hands requests coming from WeChat to onReq.
            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                Bundle extras = intent == null ? null : intent.getExtras();
                if (extras == null || !SendAuth.Resp.TYPE.equals(extras.getString(BaseResp.EXTRA_TYPE))) {
                    return false;
                }
                BaseResp resp = new SendAuth.Resp();
                resp.fromBundle(extras);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
