// Stand-in for the WeChat SDK's BaseResp (com.tencent.mm.sdk.openapi, not served by any registry).
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

/**
 * A response WeChat sends back to the app's WXEntryActivity. In the stand-in it travels as the
 * intent extras that toBundle writes; IWXAPI.handleIntent rebuilds it from them.
 */
public abstract class BaseResp {

    static final String EXTRA_TYPE = "wx_resp_type";
    static final String EXTRA_ERR_CODE = "wx_resp_errcode";
    static final String EXTRA_ERR_STR = "wx_resp_errstr";

    /** 0 means success. */
    public int errCode;
    public String errStr;

    /** Writes this response into the extras of an intent for WXEntryActivity. */
    public void toBundle(Bundle bundle) {
        bundle.putString(EXTRA_TYPE, type());
        bundle.putInt(EXTRA_ERR_CODE, errCode);
        bundle.putString(EXTRA_ERR_STR, errStr);
    }

    /** Names the kind of response in the extras; IWXAPI.handleIntent builds the matching class. */
    abstract String type();

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt(EXTRA_ERR_CODE);
        errStr = bundle.getString(EXTRA_ERR_STR);
    }
}
