// Stand-in for the WeChat SDK's BaseReq (com.tencent.mm.sdk.openapi, not served by any registry).
package com.tencent.mm.sdk.openapi;

/** A request the app sends to WeChat. */
public abstract class BaseReq {
}
