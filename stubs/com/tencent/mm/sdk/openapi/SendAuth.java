// Stand-in for the WeChat SDK's SendAuth (com.tencent.mm.sdk.openapi, not served by any registry).
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

/** WeChat sign-in: the app sends a Req and receives a Resp carrying the one-time code. */
public class SendAuth {

    public static class Req extends BaseReq {
        public String scope;
        /** Echoed back in Resp.state. */
        public String state;
    }

    public static class Resp extends BaseResp {
        static final String EXTRA_STATE = "wx_resp_state";
        static final String EXTRA_TOKEN = "wx_resp_token";

        /** The state of the Req this answers. */
        public String state;
        /** The one-time code, exchanged for an access token. */
        public String token;

        static final String TYPE = "auth";

        @Override
        void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            state = bundle.getString(EXTRA_STATE);
            token = bundle.getString(EXTRA_TOKEN);
        }
    }
}
