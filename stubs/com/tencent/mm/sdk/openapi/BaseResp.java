// Stand-in for the WeChat SDK's BaseResp (com.tencent.mm.sdk.openapi, not served by any registry).
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

/**
 * A response WeChat sends back to the app's WXEntryActivity. In the stand-in it travels as intent
 * extras (the keys below); IWXAPI.handleIntent rebuilds it from them.
 */
public abstract class BaseResp {

    static final String EXTRA_TYPE = "wx_resp_type";
    static final String EXTRA_ERR_CODE = "wx_resp_errcode";

    /** 0 means success. */
    public int errCode;

    /**
     * Reads only errCode; the SDK's responses also carry errStr and transaction.
     */
    void fromBundle(Bundle bundle) {
        errCode = bundle.getInt(EXTRA_ERR_CODE);
    }
}
